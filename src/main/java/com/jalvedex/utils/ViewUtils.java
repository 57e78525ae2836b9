package com.jalvedex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import com.jalvedex.web.PapayaWebCameraActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Main-thread and view helpers. Work is handed to the main thread through the handler that
 * EntryActivity prepares in onCreate and destroys in onDestroy; with no handler nothing is posted.
 */
public class ViewUtils {
	private static Handler handler;

	public static void prepareHandler() {
		handler = new Handler(Looper.getMainLooper());
	}

	/** The app is quitting: what it posted and has not run yet is dropped with the handler. */
	public static void destroyHandler() {
		if (handler != null) handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	public static boolean post(Runnable r) {
		Handler h = handler;
		if (h == null) {
			LogUtils.w("no handler to post %s", r);
			return false;
		}
		return h.post(r);
	}

	public static boolean postDelayed(Runnable r, long delayMillis) {
		Handler h = handler;
		if (h == null) {
			LogUtils.w("no handler to post %s", r);
			return false;
		}
		return h.postDelayed(r, delayMillis);
	}

	/** Runs r now when on the main thread, else posts it there. */
	public static void runInHandlerThread(Runnable r) {
		if (isMainThread()) {
			r.run();
		} else {
			post(r);
		}
	}

	/**
	 * Runs c on the main thread and waits for its result; def when it throws or cannot be posted.
	 */
	public static <T> T callInHandlerThread(Callable<T> c, T def) {
		try {
			if (isMainThread()) {
				return c.call();
			}
			FutureTask<T> task = new FutureTask<T>(c);
			if (!post(task)) {
				return def;
			}
			return task.get();
		} catch (Exception e) {
			LogUtils.w(e, "Failed to call %s in handler thread", c);
			return def;
		}
	}

	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public static void assertMainThread() {
		if (!isMainThread()) {
			LogUtils.e(new IllegalStateException("not in main thread"), "assertMainThread failed");
		}
	}

	public static boolean isEmulator(Context c) {
		return Build.FINGERPRINT.startsWith("generic") || "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT)
				|| LangUtils.getDeviceID(c) == null;
	}

	/** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
	public static int getOrientation(Context c) {
		return c.getResources().getConfiguration().orientation;
	}

	/** Starts the camera screen; its result carries the JPEG in the extra "bytes". */
	public static void startCameraActivity(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, PapayaWebCameraActivity.class), requestCode);
	}

	/** The picture returned by the camera screen, scaled as scale() does. */
	public static Bitmap getCameraBitmap(Activity activity, Intent data, int w, int h, boolean keepAspect) {
		byte[] bytes = data.getByteArrayExtra("bytes");
		if (bytes == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		opts.inSampleSize = sampleSize(opts, w, h);
		opts.inJustDecodeBounds = false;
		return scale(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts), w, h, keepAspect);
	}

	/** The image at uri, scaled as scale() does. */
	public static Bitmap createScaledBitmap(ContentResolver cr, Uri uri, int w, int h, boolean keepAspect) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream is = cr.openInputStream(uri);
		try {
			BitmapFactory.decodeStream(is, null, opts);
		} finally {
			IOUtils.close(is);
		}
		opts.inSampleSize = sampleSize(opts, w, h);
		opts.inJustDecodeBounds = false;
		is = cr.openInputStream(uri);
		try {
			return scale(BitmapFactory.decodeStream(is, null, opts), w, h, keepAspect);
		} finally {
			IOUtils.close(is);
		}
	}

	/** The largest power of two that keeps the decoded image at least w x h. */
	private static int sampleSize(BitmapFactory.Options opts, int w, int h) {
		int s = 1;
		while (opts.outWidth / (s * 2) >= w && opts.outHeight / (s * 2) >= h) {
			s *= 2;
		}
		return s;
	}

	/**
	 * bm scaled to w x h; with keepAspect, scaled down to fit inside w x h keeping its shape (a
	 * smaller picture is kept as it is).
	 */
	private static Bitmap scale(Bitmap bm, int w, int h, boolean keepAspect) {
		if (bm == null) {
			return null;
		}
		int bw = bm.getWidth(), bh = bm.getHeight();
		if (keepAspect) {
			float r = Math.min((float) w / bw, (float) h / bh);
			if (r >= 1) {
				return bm;
			}
			w = Math.max(1, Math.round(bw * r));
			h = Math.max(1, Math.round(bh * r));
		}
		Bitmap ret = Bitmap.createScaledBitmap(bm, w, h, true);
		if (ret != bm) {
			bm.recycle();
		}
		return ret;
	}

	public static Bitmap bitmapFromFD(PPYFileDescriptor fd, AssetManager am) {
		InputStream is = fd.openInput(am);
		if (is == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			IOUtils.close(is);
		}
	}

	public static Drawable drawableFromFD(PPYFileDescriptor fd, AssetManager am) {
		InputStream is = fd.openInput(am);
		if (is == null) {
			return null;
		}
		try {
			return Drawable.createFromStream(is, null);
		} finally {
			IOUtils.close(is);
		}
	}

	/** Density-independent pixels to screen pixels. */
	public static int rp(int dip) {
		return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
	}

	/** Layout params for a frame given in page (density-independent) pixels. */
	public static AbsoluteLayout.LayoutParams rawAbsoluteLayoutParams(Context c, int w, int h, int x, int y) {
		float d = c.getResources().getDisplayMetrics().density;
		return new AbsoluteLayout.LayoutParams(Math.round(w * d), Math.round(h * d), Math.round(x * d), Math.round(y * d));
	}

	public static void setViewFrame(Object o, int x, int y, int w, int h) {
		if (o instanceof View) {
			View v = (View) o;
			v.setLayoutParams(rawAbsoluteLayoutParams(v.getContext(), w, h, x, y));
		}
	}

	public static void addView(ViewGroup parent, View child) {
		addView(parent, child, false);
	}

	/**
	 * Makes child a child of parent, moving it from any other parent; toFront also brings it to
	 * the top when it already was parent's child.
	 */
	public static void addView(ViewGroup parent, View child, boolean toFront) {
		if (child.getParent() != parent) {
			removeFromSuperView(child);
			parent.addView(child);
		} else if (toFront) {
			child.bringToFront();
		}
	}

	public static void removeFromSuperView(Object o) {
		if (o instanceof View) {
			ViewParent p = ((View) o).getParent();
			if (p instanceof ViewGroup) {
				((ViewGroup) p).removeView((View) o);
			}
		}
	}

	public static void setVisibility(Object o, int visibility) {
		if (o instanceof View) {
			((View) o).setVisibility(visibility);
		}
	}

	/** Shows a dialog, or adds a view to parent (fading in when animated). */
	public static void showInView(Object o, ViewGroup parent, boolean animated) {
		if (o instanceof Dialog) {
			((Dialog) o).show();
		} else if (o instanceof View) {
			View v = (View) o;
			if (parent != null) {
				addView(parent, v, true);
			}
			if (animated) {
				Animation a = new AlphaAnimation(0f, 1f);
				a.setDuration(300);
				v.startAnimation(a);
			}
		}
	}

	/** Dismisses a dialog, or takes a view out of its parent (after fading out when animated). */
	public static void hide(Object o, boolean animated) {
		if (o instanceof Dialog) {
			((Dialog) o).dismiss();
		} else if (o instanceof View) {
			final View v = (View) o;
			if (animated && v.getParent() != null) {
				Animation a = new AlphaAnimation(1f, 0f);
				a.setDuration(300);
				a.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// removing a view inside its own animation callback is not allowed
						post(new Runnable() {
							public void run() {
								removeFromSuperView(v);
							}
						});
					}
				});
				v.startAnimation(a);
			} else {
				removeFromSuperView(v);
			}
		}
	}

	/** Slides in from the bottom for bottom gravity, else from the top. */
	public static Animation makeSlideAnimation(int gravity) {
		float from = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? 1f : -1f;
		return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 0f);
	}
}
