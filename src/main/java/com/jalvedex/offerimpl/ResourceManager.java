/*
 * Singleton that runs JSON, image and offer-query tasks on three TaskQueues with concurrency
 * limits of 1, 3 and 3. It also keeps an in-memory bitmap cache bounded by total pixel count.
 * loadImage answers from the cache when it can, and dispose recycles cached bitmaps, empties the
 * cache and cancels the image and JSON queues.
 */
package com.jalvedex.offerimpl;

import android.graphics.Bitmap;

import com.jalvedex.offer.PPYOfferQuery;

import java.util.Iterator;
import java.util.TreeMap;

public final class ResourceManager {
  private static final ResourceManager INSTANCE = new ResourceManager();
  private final TaskQueue jsonQueue = new TaskQueue(1);
  private final TaskQueue imageQueue = new TaskQueue(3);
  private final TaskQueue queryQueue = new TaskQueue(3);
  private final TreeMap bitmapCache = new TreeMap();
  /**
   * Sum of width times height over all cached bitmaps; cacheBitmap and dispose keep it in step
   * with bitmapCache.
   */
  private int cachedPixels = 0;

  private ResourceManager() {

  }

  public static ResourceManager getInstance() {
    return INSTANCE;
  }

  public final synchronized JsonTask requestJson(OfferTask.ResultCallback callback, String url) {
    JsonTask task = new JsonTask(callback, url);
    this.jsonQueue.enqueue(task);
    return task;
  }

  public final synchronized OfferQueryRequest queryOffers(PPYOfferQuery query) {
    OfferQueryRequest queryRequest = new OfferQueryRequest(query);
    queryQueue.enqueue(queryRequest);
    return queryRequest;
  }

  public final void cacheBitmap(String key, Bitmap value) {
    if (key == null || value == null) {
      return;
    }
    Bitmap old = (Bitmap) bitmapCache.put(key, value);
    // Replacing a key subtracts the old bitmap's pixels, so caching the same 100x100 image again
    // leaves the total unchanged.
    cachedPixels += value.getWidth() * value.getHeight() - (old == null ? 0 : old.getWidth() * old.getHeight());
    // evict entries in key order until the pixel budget is met
    while (cachedPixels > 46080) {
      // A bitmap larger than 46080 pixels, such as 240x200 (48000), ends up evicting every entry,
      // itself included, leaving the total at 0.
      Bitmap topBitmap = (Bitmap) this.bitmapCache.remove(this.bitmapCache.firstKey());
      cachedPixels -= topBitmap.getWidth() * topBitmap.getHeight();
    }
  }

  public final synchronized ImageTask loadImage(OfferTask.ResultCallback callback, String url) {
    Bitmap bitmap = (Bitmap) bitmapCache.get(url);
    ImageTask task = null;
    if (bitmap != null) {
      // On a cache hit, the callback runs synchronously with a null task and the method returns
      // null.
      callback.onResult(task, bitmap);
    } else {
      task = new ImageTask(callback, url);
      imageQueue.enqueue(task);
    }
    return task;
  }

  public final void cancelQueries() {
    try {
      queryQueue.cancelAll(true);
    } catch (Exception e) {
      NotificationHandler.warn("Failed to clear queries, %s", e);
    }
  }

  public final void dispose() {
    try {
      Iterator iterator = bitmapCache.values().iterator();
      while (iterator.hasNext()) {
        Bitmap bitmap = (Bitmap) iterator.next();
        try {
          bitmap.recycle();
        } catch (Exception e) {
          NotificationHandler.warn("failed to recycle cached bitmaps, %s", e);
        }
      }
    } catch (Exception e) {
    }
    bitmapCache.clear();
    cachedPixels = 0;
    try {
      imageQueue.cancelAll(true);
    } catch (Exception e) {
      NotificationHandler.error("Failed to dispose image task queue, %s", e);
    }
    try {
      // JSON tasks that are already running are left to finish; only the queue's tracking lists
      // are dropped.
      jsonQueue.cancelAll(false);
    } catch (Exception e) {
      NotificationHandler.error("Failed to dispose json task queue, %s", e);
    }
  }
}
