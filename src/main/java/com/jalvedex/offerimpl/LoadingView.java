/*
 * Builds a loading indicator in code, a dark framed LinearLayout with a small spinner and a
 * localized loading message beside it, sized in dp through UiUtils.dipToPx.
 */
package com.jalvedex.offerimpl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class LoadingView extends LinearLayout {
    private TextView messageView;
    private ProgressBar progressBar;
    
    public LoadingView(Context context) {
        super(context);
        this.setBackgroundResource(android.R.drawable.alert_dark_frame);
        this.progressBar = new ProgressBar(context);
        this.messageView = new TextView(context, null, android.R.attr.textAppearanceMedium);
        this.messageView.setBackgroundColor(Color.TRANSPARENT);
        this.messageView.setText(Strings.getString("LoadingView.loading"));
        this.messageView.setGravity(Gravity.CENTER);
        
        // The spinner gets a fixed 28dp square with a 5dp margin on every side, so its size does
        // not depend on the message.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiUtils.dipToPx(28), UiUtils.dipToPx(28));
        lp.setMargins(UiUtils.dipToPx(5),UiUtils.dipToPx(5),UiUtils.dipToPx(5),UiUtils.dipToPx(5));
        this.addView(progressBar,lp);
        
        // The message is as wide as its text but fills the row's height, which lets Gravity.CENTER
        // center it vertically next to the spinner; the 5dp right margin pads it from the frame.
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
        lp.rightMargin = UiUtils.dipToPx(5);
        this.addView(this.messageView,lp);
    }
}
