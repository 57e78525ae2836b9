package com.jalvedex.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.WebConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An alert for a page, from {"title", "text", "icon" (WebConstants.AlertIcon), "buttons": [label, ...]
 * (the first three are used), "action"}. Tapping button i calls action(i) in the page; with no "buttons" the
 * alert has a single OK button.
 */
public class PPYWebAlertDialog extends CustomDialog implements JsonConfigurable, DialogInterface.OnClickListener {
  // Button i of the JSON goes to the dialog button BUTTONS[i].
  private static final int[] BUTTONS = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
      DialogInterface.BUTTON_NEUTRAL };

  private PPYWebView _webView;
  private String     _viewId;
  private JSONObject _ctx;
  private TextView   _text;

  public PPYWebAlertDialog(Activity activity) {
    super(activity);

    _text = new TextView(activity);
    _text.setGravity(Gravity.CENTER_VERTICAL);
    _text.setCompoundDrawablePadding(ViewUtils.rp(10));
    _text.setPadding(ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10), ViewUtils.rp(10));
    setView(_text);
    setTitleBgRes(RR.drawable("dialog_title_bg"));
    setButton(BUTTONS[0], activity.getString(RR.string("alert_button_ok")), this);
  }

  public void setWebView(PPYWebView webView) {
    _webView = webView;
  }

  public void setViewId(String viewId) {
    _viewId = viewId;
  }

  public void setText(String text) {
    _text.setText(text);
  }

  /**
   * Takes a WebConstants.AlertIcon value; the icon is drawn left of the text, and None removes it.
   */
  @Override
  public void setIcon(int alertIcon) {
    int res = 0;
    switch (alertIcon) {
    case WebConstants.AlertIcon.Check:
      res = RR.drawable("alert_icon_check");
      break;
    case WebConstants.AlertIcon.Warn:
      res = RR.drawable("alert_icon_warning");
      break;
    case WebConstants.AlertIcon.Help:
      res = RR.drawable("alert_icon_help");
      break;
    }
    _text.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
  }

  @Override
  public void refreshWithCtx(JSONObject ctx) {
    _ctx = ctx;

    String title = WebUtils.getJsonString(ctx, "title");
    if (title != null)
      setTitle(title);
    setText(WebUtils.getJsonString(ctx, "text"));
    setIcon(WebUtils.getJsonInt(ctx, "icon", WebConstants.AlertIcon.None));

    JSONArray buttons = WebUtils.getJsonArray(ctx, "buttons");
    if (buttons != null) {
      // Labels missing from the array hide their buttons.
      for (int i = 0; i < BUTTONS.length; i++)
        setButton(BUTTONS[i], WebUtils.getJsonString(buttons, i), this);
    }
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dismiss();
    String action = WebUtils.getJsonString(_ctx, "action");
    // An info alert (PPYWebScript.info_type_) has no page to call back.
    if (action != null && _webView != null) {
      for (int i = 0; i < BUTTONS.length; i++) {
        if (BUTTONS[i] == which) {
          _webView.callJS(LangUtils.format("%s(%d)", action, i));
          break;
        }
      }
    }
  }
}
