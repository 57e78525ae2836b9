package com.jalvedex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.LogUtils;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Receives com.android.vending.INSTALL_REFERRER when the market installs the app and keeps the
 * "referrer" extra (a query string such as "utm_source=x&utm_medium=y") in the app's preferences.
 * The referrer goes to the game server with every login (command 112, PapayaThread), to the pages
 * through PPYWebScript, and once to analytics (sendReferrerReport, called at start).
 */
public class PPYReferralReceiver extends BroadcastReceiver {
	/**
	 * Holds the raw query string; getReferralJSON parses it again on every call.
	 */
	private static final String KEY_REFERRER = "referrer";
	/**
	 * Set to false with each new referrer, and set to true once sendReferrerReport has sent it.
	 */
	private static final String KEY_REPORTED = "referrer_reported";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		LogUtils.i("install referrer: %s", referrer);
		if (referrer != null) {
			// A new referrer has not been reported yet.
			prefs(context).edit().putString(KEY_REFERRER, referrer).putBoolean(KEY_REPORTED, false).commit();
		}
	}

	/**
	 * The referrer as received, or "" when none has come.
	 */
	public static String getReferrer(Context context) {
		return prefs(context).getString(KEY_REFERRER, "");
	}

	/**
	 * The value of one parameter of the referrer, or defaultValue when it has none.
	 */
	public static String getReferrerValue(Context context, String key, String defaultValue) {
		JSONObject json = getReferralJSON(context);
		return json.has(key) ? json.optString(key) : defaultValue;
	}

	/**
	 * All parameters of the referrer as a JSON object of strings, decoded.
	 */
	public static JSONObject getReferralJSON(Context context) {
		JSONObject json = new JSONObject();
		String referrer = getReferrer(context);
		// A missing referrer is "", which splits into one empty piece that is skipped below, so
		// the result is an empty object.
		for (String pair : referrer.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			try {
				// A parameter with no "=" maps to "". A key seen twice keeps its last value. For
				// example, "utm_source=x&debug" gives {"utm_source":"x","debug":""}.
				if (eq < 0)
					json.put(URLDecoder.decode(pair, "UTF-8"), "");
				else
					json.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				// A parameter that fails to decode, such as one with a broken "%" escape, is
				// logged and left out. The others are kept.
				LogUtils.w(e, "Bad referrer parameter %s", pair);
			}
		}
		return json;
	}

	/**
	 * Reports a received referrer to analytics as an "install" event, once per referrer.
	 */
	public static void sendReferrerReport(Context context) {
		SharedPreferences prefs = prefs(context);
		// The default is null, not the "" that getReferrer uses, so an install that never got a
		// referrer reports nothing.
		String referrer = prefs.getString(KEY_REFERRER, null);
		if (referrer == null || prefs.getBoolean(KEY_REPORTED, false))
			return;
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.trackEvent("referrer", "install", referrer, 0);
		tracker.dispatch();
		// The flag is written after dispatch. If the process stops in between, the same referrer
		// is reported again at the next start.
		prefs.edit().putBoolean(KEY_REPORTED, true).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PapayaConfig.PPY_PREFERENCE, Context.MODE_PRIVATE);
	}
}
