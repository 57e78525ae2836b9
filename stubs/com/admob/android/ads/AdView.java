// Stand-in for the AdMob SDK's AdView (com.admob.android.ads). The ad service is not rebuilt:
// this is a plain placeholder that shows "Ad" where the banner goes, and loads nothing.
package com.admob.android.ads;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
    }

    /**
     * The colour comes as plain RGB (the app passes 0xffffff for white), so it is made opaque.
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(0xff000000 | color);
    }

    /**
     * Only logged: there are no ads to ask for.
     */
    public void setKeywords(String keywords) {
        Log.d("AdView", "keywords " + keywords);
    }

    /**
     * Only logged: there are no ads to refresh.
     */
    public void setRequestInterval(int seconds) {
        Log.d("AdView", "request interval " + seconds + "s");
    }
}
