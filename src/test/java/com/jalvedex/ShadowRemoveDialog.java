package com.jalvedex;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host setup: Activity.removeDialog dismisses the dialog as a device does (Robolectric's only forgets it). */
@Implements(Activity.class)
public class ShadowRemoveDialog extends ShadowActivity {
  @Implementation
  protected void removeDialog(int id) {
    Dialog d = getDialogById(id);
    if (d != null) d.dismiss();
    super.removeDialog(id);
  }

  /** The same for ActivityGroup, whose own getCurrentActivity (LocalActivityManager's) stays. */
  @Implements(ActivityGroup.class)
  public static class Group extends ShadowRemoveDialog {}
}
