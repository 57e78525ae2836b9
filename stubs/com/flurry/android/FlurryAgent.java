// Stand-in for the Flurry SDK's FlurryAgent (com.flurry.android). Analytics are not sent
// anywhere: sessions, events and page views are only logged. There is no ad server either: the
// app's controller n, reached through getAppCircle(), runs over the stand-in ad manager
// s, which has no ads.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.Map;
import java.util.Random;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static final AppCircle appCircle = new AppCircle();
    private static n controller;

    private FlurryAgent() {
    }

    /**
     * Logs the start; the first session also builds the ad controller.
     */
    public static synchronized void onStartSession(Context context, String apiKey) {
        z.a(TAG, "session start, key " + apiKey);
        if (controller == null) {
            // The controller posts its canvas launches, which fetch a url first, to its own thread.
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            Context app = context.getApplicationContext();
            controller = new n(app, new a(apiKey, app.getPackageName(), new Random().nextLong(),
                    System.currentTimeMillis(), SystemClock.elapsedRealtime(), "", "",
                    new Handler(thread.getLooper())));
            controller.a();
        }
    }

    public static void onEndSession(Context context) {
        z.a(TAG, "session end");
    }

    public static void onEvent(String event, Map<String, String> parameters) {
        z.a(TAG, "event " + event + " " + parameters);
    }

    public static void onPageView() {
        z.a(TAG, "page view");
    }

    public static void noteActivity() {
        z.a(TAG, "activity");
    }

    /**
     * The app circle; its calls need a started session.
     */
    public static AppCircle getAppCircle() {
        return appCircle;
    }

    /**
     * Base of offer urls: empty, as there is no ad server.
     */
    static String c() {
        return "";
    }

    static synchronized n a() {
        return controller;
    }
}
