/*
 * Saves an image that a page refers to into the device gallery through MediaStore. saveToPictures
 * first asks the web cache for a local copy and inserts it at once. Otherwise it queues a download
 * and stores the request, base URI and photo id in three parallel lists at the same index. The
 * connection callbacks find that index by request, tell the delegate whether the save worked and
 * remove all three entries together.
 */
package com.jalvedex.web;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class PPYPhotoHelper implements PapayaUrlConnection.Delegate {

    public static interface Delegate {
        void onPhotoSaved(URL url, URL baseURI, String id, boolean success);
    }

    /**
     * Held weakly, so the helper does not keep its delegate alive; getDelegate returns null once
     * the delegate is collected.
     */
    private WeakReference<Delegate> _delegateRef;
    private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>(4);
    private ArrayList<URL> _baseUris = new ArrayList<URL>(4);
    private ArrayList<String> _ids = new ArrayList<String>(4);
    private Context _context;

    public PPYPhotoHelper(Context context) {
        _context = context;
    }

    public void setDelegate(Delegate delegate) {
        if (delegate == null) _delegateRef = null;
        else _delegateRef = new WeakReference<Delegate>(delegate);
    }

    public Delegate getDelegate() {
        return _delegateRef == null ? null : _delegateRef.get();
    }

    /**
     * Returns -1 for an empty URL, for a failed insert or when no URL could be resolved, and 1
     * when the image was saved from the cache. It returns 0 when a download was queued; the
     * outcome then arrives later through onPhotoSaved.
     */
    public int saveToPictures(String relativeUrlString, URL baseURI, String photoId) {
        int ret = -1;
        if(relativeUrlString == null || relativeUrlString.length() == 0){
            return ret;
        }

        PPYUrlRequest request = new PPYUrlRequest();
        request.setDelegate(this);
        PapayaWebCache cache = EntryActivity.instance.getWebCache();
        // When fd is null, the request is checked for a URL afterwards, and only a request that
        // has one is queued.
        PPYFileDescriptor fd = cache.fdFromPapayaUri(relativeUrlString, baseURI, request);
        if (fd != null) {
            ret = MediaStore.Images.Media.insertImage(
                _context.getContentResolver(),
                ViewUtils.bitmapFromFD(fd, EntryActivity.instance.getAssets()),
                "Title", "papaya") != null ? 1 : -1;
        } else {
            if (request.getUrl() != null) {
                // The lists are changed under this lock because the callbacks read and remove
                // entries from the handler thread.
                synchronized (this) {
                    _requests.add(request);
                    _baseUris.add(baseURI);
                    _ids.add(photoId);
                }
                // The request is handed to the cache only after the lists hold it, so a callback
                // can always find its index.
                cache.insertRequest(request);
                ret = 0;
            }
        }
        return ret;
    }

    public void connectionFailed(final PapayaUrlConnection connection, final int statusCode) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                synchronized (PPYPhotoHelper.this) {
                    PPYUrlRequest request = connection.getRequest();
                    int index = _requests.indexOf(request);
                    if (index >= 0) {
                        Delegate delegate = getDelegate();
                        if (delegate != null) {
                            delegate.onPhotoSaved(request.getUrl(), _baseUris.get(index),
                                    _ids.get(index), false);
                        }
                        // The same index is removed from all three lists so they stay aligned.
                        _requests.remove(index);
                        _baseUris.remove(index);
                        _ids.remove(index);
                    }
                }
            }
        });
    }

    public void connectionFinished(final PapayaUrlConnection connection) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                byte[] data = connection.getData();
                // Decoding and the gallery insert happen before the lock is taken; saved is false
                // when insertImage returns null.
                boolean saved = MediaStore.Images.Media.insertImage(
                        _context.getContentResolver(),
                        BitmapFactory.decodeByteArray(data, 0, data.length),
                        "Title",
                        "papaya") != null;
                synchronized (PPYPhotoHelper.this) {
                    PPYUrlRequest request = connection.getRequest();
                    int index = _requests.indexOf(request);
                    if (index >= 0) {
                        Delegate delegate = getDelegate();
                        if (delegate != null) {
                            delegate.onPhotoSaved(request.getUrl(), _baseUris.get(index),
                                    _ids.get(index), saved);
                        }
                        _requests.remove(index);
                        _baseUris.remove(index);
                        _ids.remove(index);
                    }
                }
            }
        });
    }
}
