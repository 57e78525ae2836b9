/*
 * Shows a single-choice list dialog built from a JSON description passed in by a web view, and
 * writes the chosen option back into the page through JavaScript. The constructor reads the title
 * and the "options" array and fills two index-aligned lists, _drawables and _requests, with one
 * slot per option. Each icon is either decoded at once from the web cache or queued as a download.
 * Download callbacks are re-posted through ViewUtils.post, find the option by its request's index,
 * store the decoded icon and refresh the adapter. A click sends value, text and action calls to
 * the page, dismisses the dialog, then cancels outstanding requests and empties both lists.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.base.CustomDialog;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYUrlRequest;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaWebCache;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PapayaWebListDialogWrapper implements PapayaUrlConnection.Delegate, AdapterView.OnItemClickListener {

  /**
   * Keeps a row's three child views on the row's tag, so recycled rows skip the findViewById
   * lookups.
   */
  private static class ViewHolder {
    ImageView header;
    TextView  text;
    ImageView accessory;
  }

  private class MyBaseAdapter extends BaseAdapter {
    LayoutInflater _inflater;

    private MyBaseAdapter(LayoutInflater inflater) {
      _inflater = inflater;
    }

    public int getCount() {
      // Zero rows when the JSON had no "options" array.
      return (_optionsCtx == null) ? 0 : _optionsCtx.length();
    }

    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        convertView = _inflater.inflate(RR.layout("list_item_3_part_inverse"), null);
        holder = new ViewHolder();

        holder.header = (ImageView) convertView.findViewById(RR.id("list_item_3_header"));
        holder.text = (TextView) convertView.findViewById(RR.id("list_item_3_content"));
        holder.accessory = (ImageView) convertView.findViewById(RR.id("list_item_3_accessory"));

        convertView.setTag(holder);
      } else
        holder = (ViewHolder) convertView.getTag();

      // A list position is used directly as the index into the options array and into _drawables,
      // which configure sized to match.
      JSONObject json = WebUtils.getJsonObject(_optionsCtx, position);

      holder.text.setText(WebUtils.getJsonString(json, "text"));

      // A null slot covers separators, options without an icon and icons still downloading.
      // INVISIBLE rather than GONE keeps the header's space, so the text stays aligned across
      // rows.
      Drawable headerImg = _drawables.get(position);
      if (headerImg != null) {
        holder.header.setImageDrawable(headerImg);
        holder.header.setVisibility(View.VISIBLE);
        holder.header.setBackgroundColor(0);
      } else
        holder.header.setVisibility(View.INVISIBLE);

      // "selected" arrives as a string and parses to -1 when missing or not a number. Only exactly
      // 1 shows the check mark. The else branch matters because a recycled row may still show a
      // mark from an earlier position.
      int selected = LangUtils.intValue(WebUtils.getJsonString(json, "selected"), -1);
      if (selected == 1) {
        holder.accessory.setVisibility(View.VISIBLE);
        holder.accessory.setImageDrawable(_inflater.getContext().getResources().getDrawable(RR.drawable("ic_check_mark_light")));
        holder.accessory.setBackgroundColor(0);
      } else {
        holder.accessory.setVisibility(View.INVISIBLE);
      }

      return convertView;
    }
  }

  private PPYWebView _webView;
  private JSONObject       _ctx;
  private JSONArray        _optionsCtx;
  private CustomDialog     _dialog;
  private ListView         _listView;
  private MyBaseAdapter    _adapter;

  /**
   * Parallel to the options array. A non-null request marks an icon whose download is still
   * pending.
   */
  private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>();
  private ArrayList<Drawable>      _drawables = new ArrayList<Drawable>();

  public PapayaWebListDialogWrapper(CustomDialog dialog, PPYWebView webView, JSONObject ctx) {
    _dialog = dialog;
    _webView = webView;
    _ctx = ctx;

    configure();
  }

  public PPYWebView getWebView() {
    return _webView;
  }

  public void setWebView(PPYWebView webView) {
    _webView = webView;
  }

  public CustomDialog getDialog() {
    return _dialog;
  }

  /**
   * Takes pending requests out of the cache and detaches this object as their delegate. The null
   * slots left by separators, cached icons and finished downloads are skipped.
   */
  private void clearResources() {
    PapayaWebCache webCache = EntryActivity.instance.getWebCache();
    for (PPYUrlRequest request : _requests)
      if (request != null) {
        webCache.removeRequest(request);
        request.setDelegate(null);
      }
    _requests.clear();
    _drawables.clear();
  }

  private void configure() {
    String title = WebUtils.getJsonString(_ctx, "title");
    if (title == null)
      title = _dialog.getContext().getString(RR.string("web_selector_title"));

    _dialog.setTitle(title);
    _dialog.setTitleBgRes(RR.drawable("dialog_title_bg"));
    _dialog.setIcon(RR.drawable("alert_icon_check"));

    LayoutInflater inflater = (LayoutInflater) _dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    _listView = (ListView) inflater.inflate(RR.layout("list_dialog"), null);

    _optionsCtx = WebUtils.getJsonArray(_ctx, "options");
    // Icon paths are resolved against the web view's current URL.
    URL baseUri = _webView.getPapayaURL();

    if (_optionsCtx != null) {
      PapayaWebCache webCache = EntryActivity.instance.getWebCache();
      for (int i = 0; i < _optionsCtx.length(); ++i) {
        // Both slots are added before the separator check, so every option, separators included,
        // keeps the same index in both lists.
        _drawables.add(null);
        _requests.add(null);

        JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, i);
        String type = WebUtils.getJsonString(ctx, "type");

        if ("separator".equals(type))
          continue;

        String icon = WebUtils.getJsonString(ctx, "icon");
        if (icon != null) {
          PPYUrlRequest request = new PPYUrlRequest();
          request.setDelegate(this);

          // A non-null descriptor means the cache can supply the icon now, so it is decoded
          // synchronously. Otherwise the request is kept only if the cache gave it a URL to fetch.
          PPYFileDescriptor fd = webCache.fdFromPapayaUri(icon, baseUri, request);
          if (fd != null) {
            Drawable drawable = ViewUtils.drawableFromFD(fd, _dialog.getContext().getAssets());
            _drawables.set(i, drawable);
          } else {
            if (request.getUrl() != null)
              _requests.set(i, request);
          }
        }
      }

      // The whole list is handed over, including its null slots.
      webCache.insertRequests(_requests);
    }

    _adapter = new MyBaseAdapter(inflater);
    _listView.setAdapter(_adapter);
    _listView.setBackgroundResource(android.R.color.background_light);
    _listView.setOnItemClickListener(this);

    _dialog.setView(_listView);
  }

  @Override
  public void connectionFailed(final PapayaUrlConnection connection, int statusCode) {
    ViewUtils.post(new Runnable() {
      @Override
      public void run() {
        PPYUrlRequest failedRequest = connection.getRequest();

        // -1 when the request was never stored or the lists were already cleared after a click.
        int index = _requests.indexOf(failedRequest);
        if (index != -1) {
          // The icon slot stays null, so the header stays invisible and no refresh is needed.
          _requests.set(index, null);
        }
      }
    });
  }

  @Override
  public void connectionFinished(final PapayaUrlConnection connection) {
    ViewUtils.post(new Runnable() {
      @Override
      public void run() {
        PPYUrlRequest finishedRequest = connection.getRequest();

        int index = _requests.indexOf(finishedRequest);
        if (index != -1) {
          _requests.set(index, null);
          ByteArrayInputStream ins = new ByteArrayInputStream(connection.getData());
          try {
            Drawable drawable = Drawable.createFromStream(ins, "icon");

            _drawables.set(index, drawable);
            // Refresh so the row shows the newly decoded header icon.
            _adapter.notifyDataSetChanged();
          } finally {
            IOUtils.close(ins);
          }
        }
      }
    });
  }

  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    JSONObject ctx = WebUtils.getJsonObject(_optionsCtx, position);
    if (_webView != null) {
      Object value = WebUtils.getJsonValue(ctx, "value");
      String text = WebUtils.getJsonString(ctx, "text");
      String icon = WebUtils.getJsonString(ctx, "icon");

      String valueId = WebUtils.getJsonString(_ctx, "valueid");
      String textId = WebUtils.getJsonString(_ctx, "textid");
      String action = WebUtils.getJsonString(_ctx, "action");

      // String values are quoted and escaped, and others are inserted as they format. For example,
      // valueid "f.v" with value 3 gives f.v=3, while value "a" gives f.v='a'.
      if (valueId != null && value != null) {
        if (value instanceof String)
          _webView.callJS(LangUtils.format("%s='%s'", valueId, WebUtils.escapeJS((String) value)));
        else
          _webView.callJS(LangUtils.format("%s=%s", valueId, value));
      }

      if (textId != null) {
        // The display text falls back to the option's icon path when the option has no text.
        if (text != null)
          _webView.callJS(LangUtils.format("%s='%s'", textId, WebUtils.escapeJS(text)));
        else
          _webView.callJS(LangUtils.format("%s='%s'", textId, WebUtils.escapeJS(icon)));
      }

      if (action != null && value != null) {
        if (value instanceof String)
          _webView.callJS(LangUtils.format("%s('%s')", action, WebUtils.escapeJS((String) value)));
        else
          _webView.callJS(LangUtils.format("%s(%s)", action, value));
      }
    }

    // Runs even when the web view is null, so a click always closes the dialog and releases
    // pending downloads.
    _dialog.dismiss();
    clearResources();
  }
}
