package com.jalvedex.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalvedex.utils.BitmapCache;
import com.jalvedex.utils.IOUtils;

import java.io.File;
import java.net.URL;

/**
 * One fetch of a PPYUrlRequest. The connection reports to its own delegate (the web cache)
 * through fireConnectionFinished/fireConnectionFailed; the cache then hands the result on to the
 * request's delegate through the ...ToRequest variants. Callbacks run on the thread that finished
 * the fetch.
 */
public abstract class PapayaUrlConnection {

    public interface Delegate {
        void connectionFailed(PapayaUrlConnection connection, int statusCode);
        void connectionFinished(PapayaUrlConnection connection);
    }

    /** Bitmaps decoded by getBitmap, keyed by the request URL. */
    private static final BitmapCache _bitmapCache = new BitmapCache();

    public static Bitmap getCachedBitmap(URL url) {
        if (url == null) return null;
        synchronized (_bitmapCache) {
            return _bitmapCache.get(url.toString());
        }
    }

    protected PPYUrlRequest _request;
    protected Delegate _delegate;
    protected byte[] _data;
    protected URL _redirectUrl;

    protected PapayaUrlConnection(PPYUrlRequest request, Delegate delegate) {
        _request = request;
        _delegate = delegate;
    }

    public PPYUrlRequest getRequest() {
        return _request;
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
    }

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] data) {
        _data = data;
    }

    public int getDataLength() {
        // 0 when nothing was fetched.
        return _data == null ? 0 : _data.length;
    }

    public URL getRedirectUrl() {
        return _redirectUrl;
    }

    public void setRedirectUrl(URL redirectUrl) {
        _redirectUrl = redirectUrl;
    }

    /**
     * Decodes the fetched data and keeps the bitmap for getCachedBitmap; null when the data is
     * not an image.
     */
    public Bitmap getBitmap() {
        if (_data == null) return null;
        Bitmap bm = BitmapFactory.decodeByteArray(_data, 0, _data.length);
        // A request with no URL has nothing to key the bitmap by, so it is not cached.
        if (bm != null && _request.getUrl() != null) {
            synchronized (_bitmapCache) {
                _bitmapCache.put(_request.getUrl().toString(), bm);
            }
        }
        return bm;
    }

    /**
     * A request with a save file gets its data written there before anyone is told: the web
     * cache only stores cacheable data that has no save file.
     */
    public void fireConnectionFinished() {
        File saveFile = _request.getSaveFile();
        // The file is written on the fetching thread before the delegate hears, so the delegate
        // can read it.
        if (saveFile != null && _data != null) {
            IOUtils.writeBytesToFile(saveFile, _data);
        }
        // Read once into a local, so a setDelegate(null) in between cannot cause a null call.
        Delegate delegate = _delegate;
        if (delegate != null) delegate.connectionFinished(this);
    }

    public void fireConnectionFailed(int statusCode) {
        Delegate delegate = _delegate;
        if (delegate != null) delegate.connectionFailed(this, statusCode);
    }

    /**
     * These go to the request's delegate, not to _delegate (the cache).
     */
    public void fireConnectionFinishedToRequest() {
        Delegate delegate = _request.getDelegate();
        if (delegate != null) delegate.connectionFinished(this);
    }

    public void fireConnectionFailedToRequest(int statusCode) {
        Delegate delegate = _request.getDelegate();
        if (delegate != null) delegate.connectionFailed(this, statusCode);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + _request + "}";
    }
}
