// Stand-in for the Flurry SDK's AppCircle (com.flurry.android): hands each call on to the app's
// ad controller n (see FlurryAgent). With the stand-in ad manager s there are no ads, so
// getHook answers n's "no ads" view.
package com.flurry.android;

import android.content.Context;
import android.view.View;

public final class AppCircle {

    AppCircle() {
    }

    public void setDefaultNoAdsMessage(String message) {
        n.b = message;
    }

    public View getHook(Context context, String hook, int orientation) {
        return FlurryAgent.a().a(context, hook, orientation);
    }

    public void clearUserCookies() {
        FlurryAgent.a().j();
    }

    public void addUserCookie(String key, String value) {
        FlurryAgent.a().a(key, value);
    }

    public void launchCanvasOnBannerClicked(boolean launch) {
        FlurryAgent.a().a(launch);
    }
}
