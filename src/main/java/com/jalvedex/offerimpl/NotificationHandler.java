/*
 * Writes warnings and errors to the Android log under one fixed tag. As a task callback, it shows
 * the "notification" string from a JSON result as a short toast.
 */
package com.jalvedex.offerimpl;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class NotificationHandler implements OfferTask.ResultCallback {
  private Context context;

  private NotificationHandler() {

  }

  NotificationHandler(Context context) {
    this.context = context;
  }

  /**
   * The throwable's stack trace is appended directly to msg; warn and error pass null, which adds
   * nothing.
   */
  static void printLog(int priority, String msg, Throwable t) {
    try {
      Log.println(priority, "PPY Offers", msg + Log.getStackTraceString(t));
    } catch (Exception e) {
      Log.e("PPY Offers", "Failed to log: " + e.getMessage());
    }
  }

  public static void warn(String format, Object... args) {
    try {
      // Formatting runs only when args are given, so a message with a bare % and no args is logged
      // as written.
      if (args != null && args.length != 0) {
        printLog(Log.WARN, OfferUtils.format(format, args), null);
      } else {
        printLog(Log.WARN, format, null);
      }
    } catch (Exception e) {
      Log.e("PPY Offers", "Failed to w: " + e.getMessage());
    }
  }

  public static void error(String format, Object... args) {
    try {
      if (args != null && args.length != 0) {
        printLog(Log.ERROR, OfferUtils.format(format, args), null);
      } else {
        printLog(Log.ERROR, format, null);
      }
    } catch (Exception e) {
      Log.e("PPY Offers", "Failed to e: " + e.getMessage());
    }
  }

  @Override
  public final void onResult(OfferTask task, Object result) {
    JSONObject json = (JSONObject) result;
    if (json != null) {
      // A missing key yields null, and an empty string is skipped too.
      String notification = json.optString("notification", null);
      if (!OfferUtils.isNullOrEmpty(notification)) {
        UiUtils.showToast(context, notification, false);
      }
    }
  }
}
