// Stand-in for a Flurry SDK part (com.flurry.android): the job the app's n posts when a
// banner is clicked. It fetches the click url (n.c gives the market url it leads to) and opens it.
package com.flurry.android;

import android.content.Context;

final class ab implements Runnable {

    private final n a;
    private final String b;
    private final Context c;
    private final y d;

    ab(n controller, String url, Context context, y session) {
        this.a = controller;
        this.b = url;
        this.c = context;
        this.d = session;
    }

    @Override
    public void run() {
        z.a("FlurryAgent", "canvas for hook " + d.a + ": " + b);
        String marketUrl = n.c(b);
        if (marketUrl != null) {
            n.access$2400(a, c, marketUrl);
        }
    }
}
