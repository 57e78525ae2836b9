// Stand-in for the Google Analytics SDK's GoogleAnalyticsTracker
// (com.google.android.apps.analytics). Analytics are not sent anywhere: each call only logs.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Keeps no hits and ignores the context, unlike the library, which stores each hit until dispatch.
 */
public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
        Log.d(TAG, "start " + accountId + ", dispatch every " + dispatchPeriod + "s");
    }

    public void trackPageView(String page) {
        Log.d(TAG, "page view " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + " = " + value);
    }

    public void dispatch() {
        Log.d(TAG, "dispatch");
    }

    public void stop() {
        Log.d(TAG, "stop");
    }
}
