package com.jalvedex.view;

import android.app.Activity;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.web.PPYWebView;

import org.json.JSONObject;

/**
 * The selector a page creates as a view (type 7) and configures later: the same option list as
 * PPYWebScript.selectorShow_ ({title, options: [{type, icon, text, value, selected}], valueid,
 * textid, action}), so a tap sets valueid/textid and calls action(value) in the page.
 */
public class PPYWebSelectorDialog extends CustomDialog implements JsonConfigurable {
  private PPYWebView _webView;
  private String     _viewId;

  public PPYWebSelectorDialog(Activity activity) {
    super(activity);
  }

  public void setWebView(PPYWebView webView) {
    _webView = webView;
  }

  public void setViewId(String viewId) {
    _viewId = viewId;
  }

  @Override
  public void refreshWithCtx(JSONObject ctx) {
    // The wrapper fills this dialog (title, icon, the option list) and handles the taps.
    new PapayaWebListDialogWrapper(this, _webView, ctx);
  }
}
