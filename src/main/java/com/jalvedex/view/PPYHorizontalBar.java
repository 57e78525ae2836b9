package com.jalvedex.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A row of equal buttons over a page, from {"buttons": [{"text", "icon", "action"}], "active": index}.
 * A tap makes the button active and tells the delegate, with the button's own JSON.
 */
public class PPYHorizontalBar extends LinearLayout implements JsonConfigurable, View.OnClickListener {

  public interface Delegate {
    void barButtonClicked(PPYHorizontalBar bar, int index, JSONObject ctx);
  }

  private static final int BAR_COLOR = 0xFF2B2B2B;
  private static final int ACTIVE_COLOR = 0xFF5A5A5A;

  private Delegate  _delegate;
  private String    _viewId;
  private JSONArray _buttonsCtx;

  public PPYHorizontalBar(Activity activity, AbsoluteLayout.LayoutParams params) {
    super(activity);
    setOrientation(LinearLayout.HORIZONTAL);
    setBackgroundColor(BAR_COLOR);
    setLayoutParams(params);
  }

  public void setDelegate(Delegate delegate) {
    _delegate = delegate;
  }

  public String getViewId() {
    return _viewId;
  }

  public void setViewId(String viewId) {
    _viewId = viewId;
  }

  @Override
  public void refreshWithCtx(JSONObject ctx) {
    removeAllViews();
    _buttonsCtx = WebUtils.getJsonArray(ctx, "buttons");
    if (_buttonsCtx != null) {
      for (int i = 0; i < _buttonsCtx.length(); i++) {
        JSONObject buttonCtx = WebUtils.getJsonObject(_buttonsCtx, i);

        LinearLayout button = new LinearLayout(getContext());
        button.setOrientation(LinearLayout.VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setTag(i);
        button.setOnClickListener(this);

        String icon = WebUtils.getJsonString(buttonCtx, "icon");
        if (icon != null) {
          PPYLazyImageView iconView = new PPYLazyImageView(getContext());
          iconView.setImageUrl(icon);
          button.addView(iconView, new LinearLayout.LayoutParams(ViewUtils.rp(24), ViewUtils.rp(24)));
        }
        String text = WebUtils.getJsonString(buttonCtx, "text");
        if (text != null) {
          TextView textView = new TextView(getContext());
          textView.setText(text);
          textView.setTextColor(Color.WHITE);
          textView.setGravity(Gravity.CENTER);
          textView.setSingleLine(true);
          button.addView(textView);
        }

        addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1));
      }
    }
    setActiveButton(WebUtils.getJsonInt(ctx, "active", -1));
  }

  /**
   * -1, or any index past the buttons, leaves no button active.
   */
  public void setActiveButton(int index) {
    for (int i = 0; i < getChildCount(); i++)
      getChildAt(i).setBackgroundColor(i == index ? ACTIVE_COLOR : Color.TRANSPARENT);
  }

  @Override
  public void onClick(View view) {
    int index = (Integer) view.getTag();
    setActiveButton(index);
    if (_delegate != null)
      _delegate.barButtonClicked(this, index, WebUtils.getJsonObject(_buttonsCtx, index));
  }
}
