package com.jalvedex;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host setup: Activity.removeDialog dismisses the dialog as a device does (Robolectric's only forgets it);
 * showDialog creates a dialog (its onCreate) before onPrepareDialog, and prepares it each time, as a device does.
 */
@Implements(Activity.class)
public class ShadowRemoveDialog extends ShadowActivity {
  @RealObject Activity activity;

  @Implementation
  protected boolean showDialog(int id, Bundle args) {
    Dialog d = getDialogById(id);
    if (d == null) {
      // onCreateDialog is protected, so it is called through reflection.
      d = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog", ClassParameter.from(int.class, id));
      if (d == null) return false;
      // create() runs the dialog's onCreate, so its views exist before onPrepareDialog sees it.
      d.create();
      // Stored in ShadowActivity's own map, so the super call below reuses this dialog.
      ReflectionHelpers.<Map<Integer, Dialog>>getField(this, "dialogForId").put(id, d);
    }
    // Prepared on every show, not only when first created.
    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
        ClassParameter.from(Dialog.class, d));
    return super.showDialog(id, args);
  }

  @Implementation
  protected void removeDialog(int id) {
    Dialog d = getDialogById(id);
    // Dismissed before super forgets it; otherwise it would stay on screen after removal.
    if (d != null) d.dismiss();
    super.removeDialog(id);
  }

  /** The same for ActivityGroup, whose own getCurrentActivity (LocalActivityManager's) stays. */
  @Implements(ActivityGroup.class)
  public static class Group extends ShadowRemoveDialog {}
}
