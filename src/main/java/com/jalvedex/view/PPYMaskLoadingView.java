package com.jalvedex.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;

/**
 * A translucent mask that swallows taps on what lies beneath, holding a box with a spinner and a
 * message. style picks the spinner: 0 large, 2 small, any other the normal one. position places
 * the box: 1 at the top, 2 at the bottom, any other in the centre.
 */
public class PPYMaskLoadingView extends FrameLayout {

  public static class LoadingView extends LinearLayout {
    private TextView _textView;

    public LoadingView(Context context, int style) {
      super(context);
      setOrientation(LinearLayout.HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setBackgroundResource(android.R.drawable.alert_dark_frame);

      int progressStyle = style == 0 ? android.R.attr.progressBarStyleLarge
          : (style == 2 ? android.R.attr.progressBarStyleSmall : android.R.attr.progressBarStyle);
      addView(new ProgressBar(context, null, progressStyle));

      _textView = new TextView(context);
      _textView.setTextColor(Color.WHITE);
      _textView.setPadding(ViewUtils.rp(8), 0, ViewUtils.rp(4), 0);
      _textView.setText(context.getString(RR.string("web_loading")));
      addView(_textView);
    }

    public TextView getTextView() {
      return _textView;
    }
  }

  private LoadingView _loadingView;

  public PPYMaskLoadingView(Context context, int style, int position) {
    super(context);
    setBackgroundColor(0x80000000);
    setClickable(true);

    int gravity = position == 1 ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL)
        : (position == 2 ? (Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL) : Gravity.CENTER);
    _loadingView = new LoadingView(context, style);
    addView(_loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
  }

  public LoadingView getLoadingView() {
    return _loadingView;
  }
}
