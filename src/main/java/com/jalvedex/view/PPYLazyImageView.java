package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYUrlRequest;
import com.jalvedex.web.PapayaUrlConnection;
import com.jalvedex.web.PapayaWebCache;

import java.net.URL;

/**
 * An ImageView whose image comes from a page-style URL (papaya_cache_file://, papaya_cache_bundle://,
 * http:// or relative to a base URL) through the web cache: a cached or bundled copy is shown at
 * once, otherwise a request is queued and the image is set when the reply arrives.
 */
public class PPYLazyImageView extends ImageView implements PapayaUrlConnection.Delegate {
  private String _imageUrl;
  private PPYUrlRequest _request;
  // How many more times a fetched image fades in when it arrives; 0 shows it at once.
  private int _maxAnimationCount = 1;

  public PPYLazyImageView(Context context) {
    super(context);
  }

  public void setMaxAnimationCount(int count) {
    _maxAnimationCount = count;
  }

  /**
   * Relative URLs are taken against the default web host, where the pages live.
   */
  public void setImageUrl(String url) {
    setImageUrl(url, PapayaConfig.DEFAULT_WEB_URI);
  }

  public void setImageUrl(String url, URL baseUrl) {
    // The same URL, still loading or already shown, is not fetched again.
    if (url != null && url.equals(_imageUrl) && (_request != null || getDrawable() != null))
      return;

    if (_request != null) {
      _request.cancel();
      _request = null;
    }
    _imageUrl = url;
    setImageDrawable(null);

    if (url != null) {
      PapayaWebCache webCache = EntryActivity.instance.getWebCache();
      PPYUrlRequest request = new PPYUrlRequest();
      PPYFileDescriptor fd = webCache.fdFromPapayaUri(url, baseUrl, request);
      if (fd != null) {
        Bitmap bitmap = ViewUtils.bitmapFromFD(fd, getContext().getAssets());
        setImageDrawable(bitmap != null ? new BitmapDrawable(getResources(), bitmap) : null);
      } else if (request.getUrl() != null) {
        request.setCacheable(true);
        request.setDelegate(this);
        _request = request;
        webCache.insertRequest(request);
      }
    }
  }

  @Override
  public void connectionFailed(final PapayaUrlConnection connection, int statusCode) {
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        if (connection.getRequest() == _request)
          _request = null;
      }
    });
  }

  @Override
  public void connectionFinished(final PapayaUrlConnection connection) {
    // The web cache reports an empty reply as finished too, with no data.
    byte[] data = connection.getData();
    final Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    ViewUtils.runInHandlerThread(new Runnable() {
      public void run() {
        // A reply for a URL replaced in the meantime is dropped.
        if (connection.getRequest() == _request) {
          _request = null;
          if (bitmap != null) {
            setImageDrawable(new BitmapDrawable(getResources(), bitmap));
            if (_maxAnimationCount > 0) {
              _maxAnimationCount--;
              AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
              fadeIn.setDuration(300);
              startAnimation(fadeIn);
            }
          }
        }
      }
    });
  }
}
