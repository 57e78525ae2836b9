package com.jalvedex.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.ref.Reference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LangUtils {

	/** String.format with fixed US digits, as the text goes to scripts and URLs. */
	public static String format(String fmt, Object... args) {
		return String.format(Locale.US, fmt, args);
	}

	public static int intValue(Object o) {
		return intValue(o, 0);
	}

	/** A Number's int value, or a String parsed as an int; def for anything else. */
	public static int intValue(Object o, int def) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o instanceof String) {
			try {
				return Integer.parseInt(((String) o).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	/** -1 when s is not an int. */
	public static int parseInt(String s) {
		return intValue(s, -1);
	}

	public static String stringValue(Object o) {
		return o == null ? null : o.toString();
	}

	/** l.get(i), or null when i is out of range. */
	public static Object sget(List l, int i) {
		return i >= 0 && i < l.size() ? l.get(i) : null;
	}

	public static int sgetInt(List l, int i) {
		return sgetInt(l, i, 0);
	}

	public static int sgetInt(List l, int i, int def) {
		return intValue(sget(l, i), def);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String nonNullString(String s, String def) {
		return s != null ? s : def;
	}

	public static String toString(Object[] a) {
		return Arrays.deepToString(a);
	}

	/** The UTF-8 text of data, or def when data is null. */
	public static String utf8String(byte[] data, String def) {
		return data == null ? def : new String(data, StandardCharsets.UTF_8);
	}

	/** Drops the entries whose referent is gone. */
	public static <K> void clearReferences(Map<K, ? extends Reference<?>> map) {
		for (Iterator<? extends Reference<?>> it = map.values().iterator(); it.hasNext();) {
			if (it.next().get() == null) {
				it.remove();
			}
		}
	}

	public static String getDeviceID(Context c) {
		return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Fills info (a new object when null) with the device: model, brand, manufacturer, device,
	 * product, sdk, release, width, height (pixels), density, locale.
	 */
	public static JSONObject getSystemInfo(JSONObject info, Context c) {
		if (info == null) {
			info = new JSONObject();
		}
		try {
			DisplayMetrics dm = c.getResources().getDisplayMetrics();
			info.put("model", Build.MODEL);
			info.put("brand", Build.BRAND);
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("device", Build.DEVICE);
			info.put("product", Build.PRODUCT);
			info.put("sdk", Build.VERSION.SDK_INT);
			info.put("release", Build.VERSION.RELEASE);
			info.put("width", dm.widthPixels);
			info.put("height", dm.heightPixels);
			info.put("density", (double) dm.density);
			info.put("locale", Locale.getDefault().toString());
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get system info");
		}
		return info;
	}

	/**
	 * Fills info (a new object when null) with the phone network: phone_type, network_operator,
	 * network_operator_name, network_country, sim_operator, sim_operator_name, sim_country.
	 */
	public static JSONObject getTelephonyInfo(JSONObject info, Context c) {
		if (info == null) {
			info = new JSONObject();
		}
		try {
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			info.put("phone_type", tm.getPhoneType());
			info.put("network_operator", tm.getNetworkOperator());
			info.put("network_operator_name", tm.getNetworkOperatorName());
			info.put("network_country", tm.getNetworkCountryIso());
			info.put("sim_operator", tm.getSimOperator());
			info.put("sim_operator_name", tm.getSimOperatorName());
			info.put("sim_country", tm.getSimCountryIso());
		} catch (Exception e) {
			LogUtils.w(e, "Failed to get telephony info");
		}
		return info;
	}
}
