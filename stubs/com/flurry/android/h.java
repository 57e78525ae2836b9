// Stand-in for a Flurry SDK part (com.flurry.android): helpers for urls and sizes.
package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class h {

    private h() {
    }

    /**
     * URL-encodes s as UTF-8.
     */
    static String b(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pixels for dip.
     */
    static int a(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Gives the view a size of w by h pixels.
     */
    static void a(Context context, View view, int w, int h) {
        view.setLayoutParams(new ViewGroup.LayoutParams(w, h));
    }
}
