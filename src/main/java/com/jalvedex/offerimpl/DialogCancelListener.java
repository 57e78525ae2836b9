/*
 * On cancel, removes the cancelled dialog and any entries whose dialog has been garbage collected
 * from UiUtils.openDialogs, then dismisses the dialog.
 */
package com.jalvedex.offerimpl;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
  @Override
  public final void onCancel(DialogInterface dialog) {
    try {
      Iterator iter = UiUtils.openDialogs.iterator();
      while (iter.hasNext()) {
        WeakReference ref = (WeakReference) iter.next();
        // Entries whose dialog was collected are pruned in the same pass.
        if (ref.get() == dialog || ref.get() == null) {
          iter.remove();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    dialog.dismiss();
  }
}
