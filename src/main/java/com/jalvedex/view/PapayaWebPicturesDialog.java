/*
 * Shows a grid dialog of icons listed in a JSON string, and picking one calls the page's action
 * function. The constructor parses the JSON, takes the cell size from "width" and "height", and
 * for each icon URL either decodes it from the web cache or queues a download. _drawables and
 * _requests stay index-aligned with the "icons" array. Download callbacks run through
 * ViewUtils.runInHandlerThread, fill the slot and refresh the grid. A cell shows a progress bar
 * while its download is pending and an image button tagged with its position otherwise. Dismissing
 * cancels all pending requests.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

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
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PapayaWebPicturesDialog extends CustomDialog implements PapayaUrlConnection.Delegate, View.OnClickListener {

  private class MyAdapter extends BaseAdapter {
    private Context _context;

    public MyAdapter(Context context) {
      _context = context;
    }

    public int getCount() {
      return _drawables.size();
    }

    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      Drawable img = _drawables.get(position);
      // A spinner only while a download is pending. After a failure the request slot is null, so
      // the cell becomes an empty button.
      if (img == null && _requests.get(position) != null) {
        // progress bar:
        if (convertView == null || !(convertView instanceof ProgressBar)) {
          ProgressBar pb = new ProgressBar(_context);
          pb.setLayoutParams(new GridView.LayoutParams(_width, _height));

          convertView = pb;
        }
      } else {
        // image button:
        if (convertView == null || !(convertView instanceof ImageButton)) {
          ImageButton ib = new ImageButton(_context);
          ib.setLayoutParams(new GridView.LayoutParams(_width, _height));
          ib.setAdjustViewBounds(false);
          ib.setScaleType(ImageView.ScaleType.CENTER_CROP);
          ib.setOnClickListener(PapayaWebPicturesDialog.this);

          convertView = ib;
        }
        // recycled buttons must carry the position they now show
        convertView.setTag(position);

        if (img != null)
          ((ImageButton) convertView).setImageDrawable(img);
      }

      return convertView;
    }
  }

  private PPYWebView _webView;
  private JSONObject _ctx;

  private GridView  _gridView;
  private MyAdapter _adapter;

  private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>();
  private ArrayList<Drawable>      _drawables = new ArrayList<Drawable>();

  /**
   * Cell size in pixels for the grid layout params. Both stay 0 when the JSON string fails to
   * parse.
   */
  private int _width, _height;

  public PapayaWebPicturesDialog(Context context, PPYWebView webView, String jsonString) {
    super(context);

    _webView = webView;
    _ctx = WebUtils.parseJsonObject(jsonString);

    if (_ctx != null) {
      // Defaults to a 120 by 60 cell when the keys are absent.
      _width = WebUtils.getJsonInt(_ctx, "width", 120);
      _height = WebUtils.getJsonInt(_ctx, "height", 60);

      JSONArray icons = WebUtils.getJsonArray(_ctx, "icons");
      PapayaWebCache webCache = EntryActivity.instance.getWebCache();
      if (icons != null) {
        for (int i = 0; i < icons.length(); ++i) {
          String url = WebUtils.getJsonString(icons, i);
          PPYUrlRequest request = new PPYUrlRequest();
          request.setDelegate(this);

          // A non-null descriptor means the cache holds the icon, so it is decoded synchronously
          // and no request is kept.
          PPYFileDescriptor fd = webCache.fdFromPapayaUri(url, _webView.getPapayaURL(), request);
          if (fd != null) {
            InputStream in = fd.openInput(context.getAssets());
            Drawable drawable = Drawable.createFromStream(in, "icon");
            IOUtils.close(in);
            _drawables.add(drawable);
            _requests.add(null);
          } else {
            _drawables.add(null);
            _requests.add(request);

            // Queued one request at a time, while the slot records it for matching in the
            // callbacks.
            webCache.appendRequest(request);
          }
        }
      }
    }

    _gridView = (GridView) LayoutInflater.from(context).inflate(RR.layout("picdlgview"), null);
    _gridView.setNumColumns(GridView.AUTO_FIT);
    // AUTO_FIT fits as many columns of this width as the grid allows, and STRETCH_COLUMN_WIDTH
    // spreads any leftover width across them.
    _gridView.setColumnWidth(_width);
    _gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    _adapter = new MyAdapter(context);
    _gridView.setAdapter(_adapter);
    setView(_gridView);

    setTitle("Select group icon");
    setTitleBgRes(RR.drawable("dialog_title_bg"));
  }

  @Override
  public void dismiss() {
    // Cancels and detaches every still-pending request before the dialog closes, then empties both
    // lists.
    PapayaWebCache webCache = EntryActivity.instance.getWebCache();
    for (PPYUrlRequest request : _requests)
      if (request != null) {
        webCache.removeRequest(request);
        request.setDelegate(null);
      }

    _requests.clear();
    _drawables.clear();

    super.dismiss();
  }

  @Override
  public void connectionFailed(final PapayaUrlConnection connection, int statusCode) {
    ViewUtils.runInHandlerThread(new Runnable() {
      @Override
      public void run() {
        // -1 once dismiss has cleared the lists, so late callbacks change nothing.
        int index = _requests.indexOf(connection.getRequest());
        if (index != -1) {
          _requests.set(index, null);
          // Refresh so the cell swaps its progress bar for a button.
          _adapter.notifyDataSetChanged();
        }
      }
    });
  }

  @Override
  public void connectionFinished(final PapayaUrlConnection connection) {
    ViewUtils.runInHandlerThread(new Runnable() {
      @Override
      public void run() {
        int index = _requests.indexOf(connection.getRequest());
        if (index != -1) {
          _requests.set(index, null);

          ByteArrayInputStream ins = new ByteArrayInputStream(connection.getData());
          try {
            Drawable drawable = Drawable.createFromStream(ins, "icon");
            _drawables.set(index, drawable);
            _adapter.notifyDataSetChanged();
          } finally {
            IOUtils.close(ins);
          }
        }
      }
    });
  }

  @Override
  public void onClick(View view) {
    String action = WebUtils.getJsonString(_ctx, "action");
    if (action != null) {
      JSONArray icons = WebUtils.getJsonArray(_ctx, "icons");
      // The tag set in getView is the grid position, which equals the index in "icons" because
      // each icon got exactly one slot.
      int index = (Integer) view.getTag();
      String iconUrl = WebUtils.getJsonString(icons, index);
      // When the cache maps the icon to a content URI, that is sent instead of the original URL.
      // For example, action "pick" and index 2 give pick(2, '<uri>').
      String contentUri = EntryActivity.instance.getWebCache().contentUriFromPapayaUri(iconUrl, _webView.getPapayaURL(), null);
      if (contentUri != null)
        iconUrl = contentUri;

      _webView.callJS(LangUtils.format("%s(%d, '%s')", action, index, WebUtils.escapeJS(iconUrl)));
    }

    dismiss();
  }
}
