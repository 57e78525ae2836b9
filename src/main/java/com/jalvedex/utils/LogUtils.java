package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.PapayaConfig;

/**
 * Logging with printf-style messages under the app's tag. A message without arguments is logged
 * as it is, so text holding '%' may be passed on its own.
 */
public class LogUtils {

	private static String msg(String fmt, Object... args) {
		if (args == null || args.length == 0) {
			return fmt;
		}
		try {
			return String.format(fmt, args);
		} catch (Exception e) {
			return fmt + " " + LangUtils.toString(args);
		}
	}

	public static void d(String fmt, Object... args) {
		Log.d(PapayaConfig.TAG, msg(fmt, args));
	}

	public static void i(String fmt, Object... args) {
		Log.i(PapayaConfig.TAG, msg(fmt, args));
	}

	public static void w(String fmt, Object... args) {
		Log.w(PapayaConfig.TAG, msg(fmt, args));
	}

	public static void w(Throwable t, String fmt, Object... args) {
		Log.w(PapayaConfig.TAG, msg(fmt, args), t);
	}

	public static void e(String fmt, Object... args) {
		Log.e(PapayaConfig.TAG, msg(fmt, args));
	}

	public static void e(Throwable t, String fmt, Object... args) {
		Log.e(PapayaConfig.TAG, msg(fmt, args), t);
	}

	/** Logs that the calling method is not implemented. */
	public static void warnIncomplete() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		Log.w(PapayaConfig.TAG, "incomplete: " + caller.getClassName() + "." + caller.getMethodName());
	}
}
