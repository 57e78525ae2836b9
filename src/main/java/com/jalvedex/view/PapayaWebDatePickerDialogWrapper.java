package com.jalvedex.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * A date picker for a page, from {"title", "value": "yyyy-MM-dd" (today when missing), "valueid",
 * "action"}. The chosen date, as 'yyyy-MM-dd', is written to valueid and passed to action(date).
 */
public class PapayaWebDatePickerDialogWrapper implements DatePickerDialog.OnDateSetListener {
  private PPYWebView       _webView;
  private JSONObject       _ctx;
  private DatePickerDialog _dialog;

  public PapayaWebDatePickerDialogWrapper(PPYWebView webView, JSONObject ctx) {
    _webView = webView;
    _ctx = ctx;

    Calendar date = Calendar.getInstance();
    String value = WebUtils.getJsonString(ctx, "value");
    if (value != null) {
      try {
        date.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(value));
      } catch (ParseException e) {
        LogUtils.w("bad date %s", value);
      }
    }

    _dialog = new DatePickerDialog(webView.getActivity(), this, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
        date.get(Calendar.DAY_OF_MONTH));
    String title = WebUtils.getJsonString(ctx, "title");
    if (title != null)
      _dialog.setTitle(title);
  }

  public Dialog getDialog() {
    return _dialog;
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    // The picker counts months from 0.
    String value = LangUtils.format("%04d-%02d-%02d", year, month + 1, day);

    String valueId = WebUtils.getJsonString(_ctx, "valueid");
    if (valueId != null)
      _webView.callJS(LangUtils.format("%s='%s'", valueId, value));

    String action = WebUtils.getJsonString(_ctx, "action");
    if (action != null)
      _webView.callJS(LangUtils.format("%s('%s')", action, value));
  }
}
