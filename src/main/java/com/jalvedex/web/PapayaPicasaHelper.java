package com.jalvedex.web;

import android.content.Context;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.PPYFileDescriptor;
import com.jalvedex.utils.ViewUtils;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Uploads a page's photo to the photo service: the picture is taken from the web cache (or
 * fetched into it first), then POSTed as image/jpeg to the service's default album. The result
 * goes to the delegate on the UI thread.
 */
public class PapayaPicasaHelper implements PapayaUrlConnection.Delegate {

    public static interface Delegate {
        void onPhotoPicasa(URL url, URL baseURI, String id, boolean success);
    }

    static final String UPLOAD_URL = "http://picasaweb.google.com/data/feed/api/user/default/albumid/default";

    /**
     * The delegate is held weakly, so this helper never keeps it alive; once it is collected,
     * results are dropped.
     */
    private WeakReference<Delegate> _delegateRef;
    /**
     * These three lists run in parallel: one index holds a pending request, its base URI and its
     * photo id. They are only changed while holding this helper's lock.
     */
    private ArrayList<PPYUrlRequest> _requests = new ArrayList<PPYUrlRequest>(4);
    private ArrayList<URL> _baseUris = new ArrayList<URL>(4);
    private ArrayList<String> _ids = new ArrayList<String>(4);
    private Context _context;

    public PapayaPicasaHelper(Context context) {
        _context = context;
    }

    public void setDelegate(Delegate delegate) {
        if (delegate == null) _delegateRef = null;
        else _delegateRef = new WeakReference<Delegate>(delegate);
    }

    private Delegate getDelegate() {
        return _delegateRef == null ? null : _delegateRef.get();
    }

    /**
     * Returns 0 when the upload has started (the delegate hears the result later) and -1 when the
     * picture can't be found at all.
     */
    public int uploadToPicasa(String relativeUrlString, URL baseURI, String photoId) {
        // Stays -1 for an empty URL, for a cached file whose stream yields no data, and for a
        // picture that is neither cached nor fetchable.
        int ret = -1;
        if (relativeUrlString == null || relativeUrlString.length() == 0) {
            return ret;
        }

        PPYUrlRequest request = new PPYUrlRequest();
        request.setDelegate(this);
        PapayaWebCache cache = EntryActivity.instance.getWebCache();
        // A non-null descriptor means the picture is already cached. Otherwise the request's URL
        // decides whether it can be fetched into the cache.
        PPYFileDescriptor fd = cache.fdFromPapayaUri(relativeUrlString, baseURI, request);
        if (fd != null) {
            byte[] data = IOUtils.dataFromStream(fd.openInput(_context.getAssets()));
            if (data != null) {
                // The upload runs on its own thread, so 0 means started, not succeeded.
                upload(data, request.getUrl(), baseURI, photoId);
                ret = 0;
            }
        } else if (request.getUrl() != null) {
            // The entry is recorded before the cache gets the request, so a fetch that finishes at
            // once still finds it in removePending.
            synchronized (this) {
                _requests.add(request);
                _baseUris.add(baseURI);
                _ids.add(photoId);
            }
            cache.insertRequest(request);
            ret = 0;
        }
        return ret;
    }

    private void upload(final byte[] data, final URL photoUri, final URL baseUri, final String photoId) {
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
                    con.setConnectTimeout(WebConstants.K_HTTP_CONNECTION_TIMEOUT);
                    con.setReadTimeout(WebConstants.K_HTTP_CONNECTION_TIMEOUT);
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "image/jpeg");
                    con.setRequestProperty("Slug", photoId + ".jpg");
                    // Sends a Content-Length of exactly data.length instead of buffering the body.
                    con.setFixedLengthStreamingMode(data.length);
                    OutputStream os = con.getOutputStream();
                    os.write(data);
                    os.close();
                    int status = con.getResponseCode();
                    // Both 200 and 201 count as a successful upload.
                    ok = status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED;
                    if (!ok) LogUtils.w("photo upload status %d", status);
                } catch (Exception e) {
                    LogUtils.w(e, "failed to upload photo %s", photoId);
                } finally {
                    if (con != null) con.disconnect();
                }
                // Runs after disconnect on every path, so the delegate hears exactly once per
                // upload.
                notifyDelegate(photoUri, baseUri, photoId, ok);
            }
        }).start();
    }

    private void notifyDelegate(final URL photoUri, final URL baseUri, final String photoId, final boolean result) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                // The delegate is read on the handler thread, so one cleared in the meantime is
                // not called.
                Delegate delegate = getDelegate();
                if (delegate != null) {
                    delegate.onPhotoPicasa(photoUri, baseUri, photoId, result);
                }
            }
        });
    }

    /** Takes the request out of the pending lists; its index in them, or -1. */
    private synchronized int removePending(PPYUrlRequest request, URL[] baseUri, String[] photoId) {
        // All three lists lose the same index together, keeping them aligned. A second callback
        // for the same request finds nothing and is ignored.
        int index = _requests.indexOf(request);
        if (index >= 0) {
            baseUri[0] = _baseUris.remove(index);
            photoId[0] = _ids.remove(index);
            _requests.remove(index);
        }
        return index;
    }

    public void connectionFailed(PapayaUrlConnection connection, int statusCode) {
        URL[] baseUri = new URL[1];
        String[] photoId = new String[1];
        PPYUrlRequest request = connection.getRequest();
        // Only requests this helper queued are reported; other connections' callbacks fall
        // through.
        if (removePending(request, baseUri, photoId) >= 0) {
            notifyDelegate(request.getUrl(), baseUri[0], photoId[0], false);
        }
    }

    public void connectionFinished(PapayaUrlConnection connection) {
        URL[] baseUri = new URL[1];
        String[] photoId = new String[1];
        PPYUrlRequest request = connection.getRequest();
        if (removePending(request, baseUri, photoId) >= 0) {
            upload(connection.getData(), request.getUrl(), baseUri[0], photoId[0]);
        }
    }
}
