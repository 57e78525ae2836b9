// Stand-in for AdSense for Mobile Apps' GoogleAdView (com.google.ads). The ad service is not
// rebuilt: a plain placeholder that shows "Ad" where the ad goes, and loads nothing.
package com.google.ads;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class GoogleAdView extends TextView {

    public GoogleAdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
    }

    /**
     * Only logs the spec: there is no ad to fetch.
     */
    public void showAds(AdSenseSpec spec) {
        Log.d("GoogleAdView", "no ads in the stand-in (" + spec + ")");
    }
}
