// Stand-in for the Tapjoy SDK's TapjoyConnect (com.tapjoy). The ad service is not rebuilt: it
// only logs that the app connected and let go.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {

    private static final String TAG = "TapjoyConnect";
    private static TapjoyConnect instance;

    private TapjoyConnect(Context context) {
        Log.d(TAG, "connect " + context.getPackageName());
    }

    public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
        if (instance == null) {
            instance = new TapjoyConnect(context);
        }
        return instance;
    }

    /**
     * Called by the app itself when it closes.
     */
    @Override
    public void finalize() {
        Log.d(TAG, "finish");
    }
}
