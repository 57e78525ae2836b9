/*
 * Shows a dialog with a multi-line text field whose contents are reported back to a web page. The
 * constructor inflates the layout and adds a cancel button. configureWithJson must be called
 * before the dialog is used: it sets the hint, the submit button, an optional attach button and
 * the title, and stores the JSON that both click handlers read. Submitting calls the JavaScript
 * function named by "callback" with the escaped "id" and the typed text.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import org.json.JSONObject;

public class PapayaWebMultipleInputView extends CustomDialog implements DialogInterface.OnClickListener {

  Button attachbtn;
  private EditText       _text;
  private PPYWebView     _webView;
  private JSONObject     _ctx;

  public PPYWebView getWebView() {
    return _webView;
  }

  public void setWebView(PPYWebView webView) {
    _webView = webView;
  }

  public PapayaWebMultipleInputView(Context context) {
    super(context);

    View view = LayoutInflater.from(context).inflate(RR.layout("multilayout"), null);
    setView(view);
    attachbtn = (Button) view.findViewById(RR.id("lbspic"));
    _text = (EditText) view.findViewById(RR.id("multitext"));

    // The positive slot carries the cancel label. Its click only dismisses, because onClick acts
    // on the negative button alone.
    setButton(DialogInterface.BUTTON_POSITIVE, EntryActivity.instance.getString(RR.string("base_cancel")), this);
  }

  public void configureWithJson(JSONObject ctx) {
    _ctx = ctx;
    if (WebUtils.getJsonString(ctx, "initValue") != null)
      _text.setHint(WebUtils.getJsonString(ctx, "initValue"));

    // The label comes from "actionbtn" with "done" as the default. The null check covers a null
    // return from that lookup as well.
    String updateButton = WebUtils.getJsonString(ctx, "actionbtn", EntryActivity.instance.getString(RR.string("done")));
    if (updateButton == null)
      updateButton = EntryActivity.instance.getString(RR.string("done"));

    setButton(DialogInterface.BUTTON_NEGATIVE, updateButton, this);

    // The attach button is shown only when "attach" is exactly "1".
    if (WebUtils.getJsonString(ctx, "attach") != null && WebUtils.getJsonString(ctx, "attach", "0").equals("1")) {
      attachbtn.setVisibility(View.VISIBLE);
      attachbtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          dismiss();
          // Calls the "action" function with the escaped "lcid" value as its single argument.
          _webView.callJS(LangUtils.format("%s('%s')", WebUtils.getJsonString(_ctx, "action"), WebUtils.escapeJS(WebUtils.getJsonString(_ctx, "lcid"))));

        }
      });

    }

    String title = WebUtils.getJsonString(ctx, "title");

    setTitle(title);
    setTitleBgRes(RR.drawable("dialog_title_bg"));
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dismiss();
    switch (which) {
    case DialogInterface.BUTTON_NEGATIVE:
      // Produces callback('id','text'), with both arguments escaped for a single-quoted JavaScript
      // string.
      _webView.callJS(LangUtils.format("%s('%s','%s')", WebUtils.getJsonString(_ctx, "callback"), WebUtils.escapeJS(WebUtils.getJsonString(_ctx, "id")), WebUtils.escapeJS(_text.getText().toString())));
      break;
    }
  }
}
