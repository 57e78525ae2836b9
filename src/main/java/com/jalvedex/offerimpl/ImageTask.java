package com.jalvedex.offerimpl;

import android.graphics.Bitmap;

public final class ImageTask extends OfferTask {
  public ImageTask(ResultCallback callback, String url) {
    super(callback, url);
  }

  @Override
  protected final Object runInBackground() {
    Bitmap bitmap = OfferWebUtils.fetchBitmap(OfferWebUtils.resolveUrl(url, OfferUrls.offerUrl));
    ResourceManager manager = ResourceManager.getInstance();
    // Cached under the url as given, not the resolved one; a null bitmap is passed too. The lock
    // guards against tasks finishing at once.
    synchronized (manager) {
      manager.cacheBitmap(url, bitmap);
    }
    return bitmap;
  }
}
