/*
 * UI helpers for the offer SDK: density conversion, toasts, alert dialogs, URL intents and
 * drawables loaded from bundled assets. Each alert shown is recorded as a weak reference in
 * openDialogs, which DialogCancelListener, dismissDialogs and dismissAll prune. Asset bitmaps are
 * cached by file name as soft references in a CapacityMap, so the garbage collector can reclaim
 * them under memory pressure.
 */
package com.jalvedex.offerimpl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.offer.PPYOffers;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class UiUtils {
  /**
   * Holds WeakReference entries, so tracking a dialog never stops it from being collected.
   */
  public static ArrayList openDialogs = new ArrayList();
  private static final CapacityMap bitmapCache = new CapacityMap(4);
  /**
   * A single listener instance is shared by every alert dialog.
   */
  private static DialogInterface.OnCancelListener cancelListener = new DialogCancelListener();

  static final class ScaledBitmapDrawable extends BitmapDrawable {
    private float densityScale = OffersSdk.density;

    public ScaledBitmapDrawable(Bitmap bitmap) {
      super(bitmap);
    }

    @Override
    public final int getIntrinsicHeight() {
      return (int) (super.getIntrinsicHeight() * OffersSdk.density * densityScale + 0.5f);
    }

    @Override
    public final int getIntrinsicWidth() {
      return (int) (super.getIntrinsicWidth() * OffersSdk.density * densityScale + 0.5f);
    }
  }

  public static int dipToPx(int dip) {
    // Rounds to the nearest pixel: at density 1.5, dipToPx(3) gives (int)(4.5 + 0.5) = 5. Zero and
    // negative values are returned unscaled, so dipToPx(-1) stays -1.
    if (dip > 0) {
      return (int) (OffersSdk.density * dip + 0.5f);
    }
    return dip;
  }

  public static void showAlertDialog(Context context, int icon, String title, String msg) {
    AlertDialog dialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title).setMessage(msg)
        .create();
    // The dialog is tracked before it is shown so dismissDialogs and dismissAll can reach it;
    // setCanceledOnTouchOutside makes a tap outside the dialog trigger the cancel listener.
    openDialogs.add(new WeakReference(dialog));
    dialog.setCanceledOnTouchOutside(true);
    dialog.setOnCancelListener(cancelListener);
    dialog.show();
  }

  public static void showToast(Context context, CharSequence text, boolean longer) {
    try {
      if (context != null) {
        Toast.makeText(context, text, longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void openUrl(Context context, String url) {
    if (OfferUtils.isNullOrEmpty(url)) {
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      context.startActivity(intent);
    } catch (Exception e) {
    }
  }

  public static void hideView(View view, int id) {
    if (view == null) {
      return;
    }
    view.setVisibility(View.GONE);
  }

  public static void dismissDialogs(Context context) {
    Iterator iter = null;
    try {
      iter = openDialogs.iterator();
      while (iter.hasNext()) {
        Dialog dialog = (Dialog) ((WeakReference) iter.next()).get();
        // Only dialogs created with this context are dismissed and removed; entries whose dialog
        // was collected stay in the list.
        if (dialog != null && dialog.getContext() == context) {
          dialog.dismiss();
          iter.remove();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static Drawable loadDrawable(String filename) {
    Bitmap bmp = loadBitmap(filename);
    return bmp != null ? new ScaledBitmapDrawable(bmp) : null;
  }

  private static Bitmap loadBitmap(String filename) {
    Bitmap bitmap = null;
    final CapacityMap pool = bitmapCache;
    SoftReference ref = (SoftReference) pool.entries.get(filename);
    if (ref != null) {
      bitmap = (Bitmap) ref.get();
      // drop entries whose bitmap was collected or recycled
      if (bitmap == null || bitmap.isRecycled()) {
        pool.entries.remove(filename);
        bitmap = null;
      }
    }
    // On a miss or a stale entry, the bitmap is decoded from the class path under
    // /assets/drawables/ and cached for later calls.
    if (bitmap == null) {
      InputStream is = null;
      try {
        is = PPYOffers.class.getResourceAsStream("/assets/drawables/" + filename);
        bitmap = BitmapFactory.decodeStream(is);
        // A decode that yields null is not cached, so the next call tries the load again.
        if (filename != null && bitmap != null) {
          pool.entries.put(filename, new SoftReference(bitmap));
        }
      } catch (Exception e) {
        NotificationHandler.warn("Failed to load bitmap %s: %s", new Object[] { filename, e });
      } finally {
        PbeCipher.closeQuietly(is);
      }
    }
    return bitmap;
  }

  public static void loadNotification(Context context) {
    try {
      // Runs the notification request directly rather than through ResourceManager's queues; any
      // failure to build or start it is ignored.
      new JsonTask(new NotificationHandler(context), OfferWebUtils.buildUrl("notification", null)).execute(new Void[] {});
    } catch (Exception e) {
    }
  }

  public static void dismissAll() {
    try {
      Iterator iter = openDialogs.iterator();
      while (iter.hasNext()) {
        Dialog dialog = (Dialog) ((WeakReference) iter.next()).get();
        if (dialog != null) {
          // Every tracked dialog is dismissed, whatever its context, and the list is cleared in
          // one step afterwards rather than entry by entry.
          dialog.dismiss();
        }
      }
      openDialogs.clear();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
