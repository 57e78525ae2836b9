/*
 * Extends the platform WebView to load application pages by URL, either from a local page database
 * or through a request queued on the shared web cache, and talks to page scripts through a
 * JavaScript bridge named Papaya. loadPapayaUri cancels any pending request, tells the old page it
 * is going away, passes the parsed query to the bridge and starts the load. connectionFinished or
 * loadPapayaString then feeds the HTML, rewritten by the cache, into the view with the page URL as
 * base. Navigation and load events go to a weakly held Delegate, and the _closed flag set by close
 * stops later script calls and the handling of finished requests.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYWebPageManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PPYWebView extends WebView implements PapayaUrlConnection.Delegate {
    private PPYWebViewController _controller;
    private PPYWebScript _papayaScript;
    private String _defaultTitle;
    private URL _papayaURL;
    private long _startTime;
    /**
     * True after content was handed to the view as a string, from the page database, a finished
     * request or loadPapayaString; false while a network request is pending.
     */
    private boolean _loadFromString = false;
    /**
     * The request loading this view's page, or null when none is pending; connectionFailed ignores
     * any other request.
     */
    private PPYUrlRequest _contentRequest = null;
    /**
     * Held weakly, so the view does not keep its delegate alive; getDelegate returns null once the
     * delegate is collected.
     */
    private WeakReference<Delegate> _delegateRef;
    private boolean _closed = false;
    private WeakReference<PapayaWebActivity> _webActivityRef;
    /**
     * Both flags are reset to true at the start of every loadPapayaUri; PPYWebHistory.openWebView
     * reuses a shown page only while _reusable is true.
     */
    private boolean _reusable = true;
    private boolean _recyclable = true;

    private PPYWebHistory _history;

    private MyWebViewClient _webViewClient = new MyWebViewClient();

    /**
     * Chooses the transport for page requests (TCP when true, HTTP when false) and is passed to
     * the cache's HTML rewrite.
     */
    private boolean _requireSid = true;

    public PPYWebView(Context context) {
        super(context);
        setupHooks();
    }

    public PPYWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupHooks();
    }

    public PPYWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupHooks();
    }

    /**
     * Falls back to the view's own context, which must then be an Activity or the cast fails.
     */
    public Activity getActivity() {
        return _controller != null ? _controller.getActivityContext() : (Activity) getContext();
    }

    public PPYWebViewController getController() {
        return _controller;
    }

    public void setController(PPYWebViewController _controller) {
        this._controller = _controller;
    }

    /**
     * Run by every constructor. The WebView's own cache is turned off, script may run but may not
     * open windows, and the bridge object is exposed to pages as the global Papaya.
     */
    public void setupHooks() {
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        _defaultTitle = getContext().getString(RR.string("web_default_title"));

        WebSettings settings = getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setLoadsImagesAutomatically(true);

        setDownloadListener(new MyDownloadListener());
        setPictureListener(new MyPictureListener());
        setWebChromeClient(new MyWebChromeClient());
        setWebViewClient(_webViewClient);
        _papayaScript = new PPYWebScript(this);
        addJavascriptInterface(_papayaScript, "Papaya");
    }

    public MyWebViewClient getMyWebViewClient() {
        return _webViewClient;
    }

    public boolean isRequireSid() {
        return _requireSid;
    }

    public void setRequireSid(boolean requireSid) {
        _requireSid = requireSid;
    }

    /**
     * _closed is set first so that JS calls already posted to the handler thread are dropped;
     * cleanup errors are printed and destroy still runs.
     */
    public void close() {
        _closed = true;
        try {
            _papayaScript.close();
            setDelegate(null);
            stopLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        destroy();
    }

    public String getDefaultTitle() {
        return _defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this._defaultTitle = defaultTitle;
    }

    public URL getPapayaURL() {
        return _papayaURL;
    }

    /**
     * Also updates the owning history entry, so its URI follows the page.
     */
    public void setPapayaURL(URL papayaURI) {
        _papayaURL = papayaURI;
        if (_history != null) {
            _history.setUri(papayaURI);
        }
    }

    public void setDelegate(Delegate delegate) {
        _delegateRef = new WeakReference<Delegate>(delegate);
    }

    public Delegate getDelegate() {
        return _delegateRef != null ? _delegateRef.get() : null;
    }

    public boolean isLoadFromString() {
        return _loadFromString;
    }

    public void setLoadFromString(boolean loadFromString) {
        this._loadFromString = loadFromString;
    }

    public PPYWebScript getPapayaScript() {
        return _papayaScript;
    }

    public void setPapayaScript(PPYWebScript papayaScript) {
        this._papayaScript = papayaScript;
    }

    public boolean isClosed() {
        return _closed;
    }

    public void setClosed(boolean _closed) {
        this._closed = _closed;
    }

    public boolean isReusable() {
        return _reusable;
    }

    public void setReusable(boolean reusable) {
        this._reusable = reusable;
    }

    public boolean isRecyclable() {
        return _recyclable;
    }

    public void setRecyclable(boolean recyclable) {
        this._recyclable = recyclable;
    }

    public PPYWebHistory getHistory() {
        return _history;
    }

    public void setHistory(PPYWebHistory history) {
        this._history = history;
    }

    private JSONObject _papayaTitleJson;

    /**
     * Also shows or hides the views the bridge manages; when the view is made visible, it is
     * re-added to its controller's content view if its parent is a different view.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        _papayaScript.updateViewsVisibility(visibility);
        if (visibility == View.VISIBLE) {
            if (_controller == null) {
                LogUtils.w("contorller is null, parent %s", getParent());
            } else if (getParent() != _controller.getContentView()) {
                LogUtils.w("inconsistent parent views, %s, %s", getParent(), _controller.getContentView());
                ViewUtils.addView(_controller.getContentView(), this, true);
            }
        }
    }

    /**
     * Runs script by loading a javascript: URL. Off the main thread the call is posted to the
     * handler thread and _closed is checked again there, since the view may close before the
     * runnable runs.
     */
    public void callJS(final String js) {
        if (!_closed) {
            if (ViewUtils.isMainThread()) {
                loadUrl("javascript:" + js);
            } else {
                ViewUtils.runInHandlerThread(new Runnable() {
                    public void run() {
                        if (!_closed) {
                            loadUrl("javascript:" + js);
                        }
                    }
                });
            }
        }
    }

    public void callJSFunc(String func, Object... args) {
        String js = LangUtils.format(func, args);
        callJS(js);
    }

    /**
     * Guards the call so that pages lacking the function raise no error; for example,
     * "webdisappeared" with "webdisappeared()" gives "if (typeof webdisappeared != 'undefined')
     * webdisappeared();".
     */
    public void noWarnCallJS(String funcName, String js) {
        js = LangUtils.format("if (typeof %s != 'undefined') %s;", funcName, js);
        callJS(js);
    }

    public void openUriString(String uriString) {
        loadUrl(uriString);
    }

    /**
     * Empty input gives null. Once a page URL is set, every string is resolved against it. Before
     * that, strings containing "://" are taken as absolute and all others get
     * PapayaConfig.DEFAULT_WEB_HOST prefixed.
     */
    public URL newURI(String uriString) {
        URL uri = null;
        if (LangUtils.isEmpty(uriString))
            uri = null;
        else if (_papayaURL != null)
            uri = WebUtils.createURL(uriString, _papayaURL);
        else if (uriString.contains("://"))
            uri = WebUtils.createURL(uriString, null);
        else
            uri = WebUtils.createURL(PapayaConfig.DEFAULT_WEB_HOST + uriString, null);
        return uri;
    }

    public void loadPapayaUri(URL uri) {
        String content = null;

        final PapayaWebCache webCache = EntryActivity.instance.getWebCache();

        // The pending request is withdrawn from the cache and unhooked before the new load, so its
        // completion cannot replace the new page.
        if (_contentRequest != null) {
            webCache.removeRequest(_contentRequest);
            _contentRequest.setDelegate(null);
            _contentRequest = null;
        }

        // The old page is told it is going away before the bridge's request data is cleared.
        callJS("webdestroyed();");
        _papayaScript.setRequestJson(null);
        _reusable = true;
        _recyclable = true;

        try {
            String path = uri.getPath();
            if (!LangUtils.isEmpty(path)) {

                // Builds the request JSON for the bridge. Each key=value query token becomes an
                // entry with its value URL-decoded, and tokens without "=" or with an empty key or
                // value are skipped. __current__ and __page__ hold the path with and without the
                // query.
                String query = uri.getQuery();
                JSONObject dict = new JSONObject();
                if (!LangUtils.isEmpty(query)) {
                    String[] tokens = query.split("&");
                    for (int i = 0; i < tokens.length; i++) {
                        String token = tokens[i];
                        int idx = token.indexOf("=");
                        int idxAnchor = token.indexOf("#");
                        // For token "b=x%20y#top", idx is 1 and idxAnchor is 5, giving __anchor__
                        // "top" and b = "x y"; a later token with the same key replaces the
                        // earlier value.
                        if(idxAnchor != -1){
                            dict.put("__anchor__", token.substring(idxAnchor+1));
                        }
                        
                        if (idx != -1) {
                            String key = token.substring(0, idx);
                            
                            String value;
                            if(idxAnchor == -1){
                                value = token.substring(idx + 1);
                            } else {
                                value = token.substring(idx + 1, idxAnchor);
                            }
                            
                            if (!LangUtils.isEmpty(key) && !LangUtils.isEmpty(value)) {
                                dict.put(key, Uri.decode(value));
                            }
                        }
                    }
                    dict.put("__current__", path + "?" + query);
                } else {
                    dict.put("__current__", path);
                }

                dict.put("__page__", path);

                _papayaScript.setRequestJson(dict.toString());
                // pages whose path contains /static_ may come from the local page database
                if (PapayaConfig.ENABLE_LOCAL_PAGE_DB) {
                    // For path "/web/static_home", idx is 4 and urlPath is "static_home"; when the
                    // database has no such page, content stays null and the page is fetched from
                    // the network.
                    int idx = path.indexOf("/static_");
                    if (idx != -1) {
                        String urlPath = path.substring(idx + 1);
                        content = PPYWebPageManager.getInstance().newPageContent(urlPath);
                        if (content == null) {
                            LogUtils.w("not found in page database: %s", urlPath);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error leaves content null, so the load falls through to a network request.
            e.printStackTrace();
        }

        // Local content is rewritten and shown at once. Otherwise a request is queued and the
        // delegate is told the load started, with the HTML arriving later in connectionFinished.
        if (content != null) {
            loadPapayaString(content, WebUtils.rewriteURI(uri), true);
        } else {
            _contentRequest = new PPYUrlRequest(WebUtils.rewriteURI(uri), false);
            _contentRequest.setDelegate(this);

            _contentRequest.setRequireSid(isRequireSid());

            if (isRequireSid()) {
                _contentRequest.setConnectionType(WebConstants.CONNECTION_TCP);
            } else {
                _contentRequest.setConnectionType(WebConstants.CONNECTION_HTTP);
            }

            webCache.insertRequest(_contentRequest);
            _loadFromString = false;
            fireStartLoad(uri);
        }
    }

    /**
     * Marks the view as string-loaded and takes uri as the page URL and the base for relative
     * links; when update_path is true, the content first goes through the cache's rewrite.
     */
    public void loadPapayaString(String content, URL uri, boolean update_path) {
        PapayaWebCache webCache = EntryActivity.instance.getWebCache();

        _loadFromString = true;
        _papayaURL = uri;

        String data = update_path ? webCache.createLocalRefHtml(content, _papayaURL, true, _requireSid) : content;
        loadDataWithBaseURL(_papayaURL.toString(), data, "text/html", "UTF-8", null);
    }

    public void changeOrientation(int orientation) {
        callJS("changeorientation(" + orientation + ")");
    }

    public int getOrientation() {
        return ViewUtils.getOrientation(getActivity());
    }

    private static final class MyPictureListener implements PictureListener {
        public void onNewPicture(WebView view, Picture picture) {
        }
    }

    private static final class MyDownloadListener implements DownloadListener {
        public void onDownloadStart(final String urlStr, final String userAgent,
                                    final String contentDisposition, final String mimetype, final long contentLength) {
        }
    }

    /**
     * Sends page console messages to the platform log under the WebErrorLog tag, as source, line
     * and message.
     */
    private static final class MyWebChromeClient extends WebChromeClient {
        private String TAG = "WebErrorLog";

        public void addMessageToConsole(String message, int lineNumber, String sourceID) {
            Log.w(TAG, sourceID + ": Line " + Integer.toString(lineNumber) + " : " + message);
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            addMessageToConsole(message, lineNumber, sourceID);
        }
    }

    /**
     * Forwards page callbacks to the view's delegate and does nothing when none is set, except
     * that navigation is then blocked.
     */
    public static final class MyWebViewClient extends WebViewClient {
        public MyWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView not to load the URL itself, so with no delegate
            // every link is refused.
            PPYWebView webView = (PPYWebView) view;
            Delegate delegate = webView.getDelegate();
            return delegate != null ? delegate.shouldOverrideUrlLoading(webView, url) : true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            PPYWebView webView = (PPYWebView) view;
            Delegate delegate = webView.getDelegate();
            if (delegate != null) delegate.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            PPYWebView webView = (PPYWebView) view;
            Delegate delegate = webView.getDelegate();
            if (delegate != null) delegate.onPageFinished(webView, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            PPYWebView webView = (PPYWebView) view;
            Delegate delegate = webView.getDelegate();
            if (delegate != null)
                delegate.onReceivedError(webView, errorCode, description, failingUrl);
        }

    }

    /**
     * Reports the start of a queued load to the delegate with no favicon, before any content
     * reaches the WebView.
     */
    public void fireStartLoad(URL uri) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onPageStarted(this, uri.toString(), null);
    }

    public void fireLoadError(URL uri, int errorCode, String description) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onReceivedError(this, errorCode, description, uri.toString());
        }
    }

    public long getStartTime() {
        return _startTime;
    }

    public void setStartTime(long startTime) {
        this._startTime = startTime;
    }

    /**
     * Failures of requests other than the current one are ignored; the current one is cleared and
     * reported to the delegate with no description.
     */
    @Override
    public void connectionFailed(PapayaUrlConnection connection, int errorCode) {
        if (connection.getRequest() == _contentRequest) {
            _contentRequest = null;
            fireLoadError(connection.getRequest().getUrl(), errorCode, null);
        }
    }

    /**
     * Ignored after close. A redirect URL, when present, becomes the page URL, so relative links
     * resolve against the address that served the content; the start time is stamped just before
     * the HTML is loaded.
     */
    @Override
    public void connectionFinished(PapayaUrlConnection conn) {
        if(!_closed){
            PapayaWebCache webCache = EntryActivity.instance.getWebCache();
            String content = IOUtils.decodeData(conn.getData(), "UTF-8");
            _contentRequest = null;
            _loadFromString = true;
            URL redirectURL = conn.getRedirectUrl();
            if (redirectURL != null) {
                _papayaURL = redirectURL;
            } else {
                _papayaURL = conn.getRequest().getUrl();
            }

            _startTime = System.currentTimeMillis();
            String data = webCache.createLocalRefHtml(content, _papayaURL, true, _requireSid);
            loadDataWithBaseURL(_papayaURL.toString(), data, "text/html", "UTF-8", null);
        }
    }

    /**
     * shouldOverrideUrlLoading returns true to stop the WebView from following a link on its own.
     */
    public interface Delegate {
        void onWebLoaded(PPYWebView webView);
        boolean shouldOverrideUrlLoading(PPYWebView webView, String url);
        void onPageStarted(PPYWebView webView, String url, Bitmap favicon);
        void onPageFinished(PPYWebView webView, String url);
        void onReceivedError(PPYWebView webView, int errorCode, String description, String failingUrl);
    }
}
