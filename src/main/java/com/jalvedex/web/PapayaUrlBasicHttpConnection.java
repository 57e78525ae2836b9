package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A plain HTTP GET of the request URL, run on the web cache's thread pool. The session id goes in
 * the "papaya-sid" header when the request needs it. Redirects are followed; the final URL is kept
 * as the redirect URL.
 */
public class PapayaUrlBasicHttpConnection extends PapayaUrlConnection implements Runnable {

    public PapayaUrlBasicHttpConnection(PPYUrlRequest request, Delegate delegate) {
        super(request, delegate);
    }

    public PapayaUrlBasicHttpConnection(PPYUrlRequest request) {
        super(request, null);
    }

    public void run() {
        URL url = _request.getUrl();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(WebConstants.K_HTTP_CONNECTION_TIMEOUT);
            con.setReadTimeout(WebConstants.K_HTTP_CONNECTION_TIMEOUT);
            // The header is sent only when the request asks for it and a session id exists.
            if (_request.isRequireSid() && EntryActivity.papaya != null && EntryActivity.papaya.sessionid != null) {
                con.setRequestProperty("papaya-sid", EntryActivity.papaya.sessionid);
            }
            int status = con.getResponseCode();
            // Any status other than 200 fails the request, and that status is passed on.
            if (status != HttpURLConnection.HTTP_OK) {
                LogUtils.w("http status %d for %s", status, url);
                fireConnectionFailed(status);
                return;
            }
            byte[] data = IOUtils.dataFromStream(con.getInputStream());
            if (data == null) {
                // -1 stands for failure with no HTTP status.
                fireConnectionFailed(-1);
                return;
            }
            // HttpURLConnection follows redirects by default; getURL() is the final address, kept
            // only when it differs.
            if (!url.toString().equals(con.getURL().toString())) {
                setRedirectUrl(con.getURL());
            }
            setData(data);
        } catch (Exception e) {
            LogUtils.w(e, "failed to fetch %s", url);
            fireConnectionFailed(-1);
            // This return skips fireConnectionFinished; the finally block still disconnects.
            return;
        } finally {
            if (con != null) con.disconnect();
        }
        // Fired outside the try, so an exception thrown by a delegate is not reported as a failed
        // fetch as well.
        fireConnectionFinished();
    }
}
