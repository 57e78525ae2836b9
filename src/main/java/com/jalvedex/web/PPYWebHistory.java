/*
 * Records one navigation entry, a URL and a title, and lends it a web view from the shared
 * PapayaWebViewManager while the entry is on screen. openWebView either uses the attached view or
 * gets one from the manager. It then shows a page that needs no reload, or hides the view and
 * loads the entry's URL or a rewritten replacement. setWebView keeps a two-way link: the view
 * points back at this entry through setHistory, and detaching clears that link and hands the view
 * back to the manager.
 */
package com.jalvedex.web;

import android.view.View;

import com.jalvedex.utils.Holder;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;

import org.json.JSONObject;

public class PPYWebHistory {

    private URL _uri;
    private String _title;
    private PPYWebView _webView;
    private JSONObject _titleCtx;

    public JSONObject getTitleCtx() {
        return _titleCtx;
    }

    public void setTitleCtx(JSONObject _titleCtx) {
        this._titleCtx = _titleCtx;
        // The "title" entry of the context replaces _title, with the current title passed as the
        // fallback.
        this._title = LangUtils.nonNullString(WebUtils.getJsonString(_titleCtx, "title"), _title);
    }

    public PPYWebHistory(URL uri, String title) {
        this._uri = uri;
        this._title = title;
    }

    public URL getUri() {
        return _uri;
    }

    public void setUri(URL uri) {
        this._uri = uri;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public PPYWebView getWebView() {
        return _webView;
    }

    /**
     * Attaches only into an empty slot, and null detaches and frees the current view; a second
     * non-null view while one is attached is only logged, and the old view stays.
     */
    public void setWebView(PPYWebView webView) {
        if (this._webView != null) {
            if (webView != null) {
                LogUtils.e("_webView is not null!");
            } else {
                // Page scripts are told before the view returns to the pool; the call does nothing
                // on pages where webdisappeared is undefined.
                _webView.noWarnCallJS("webdisappeared", "webdisappeared()");
                _webView.setHistory(null);
                PapayaWebViewManager.getInstance().freeWebView(_webView);
                this._webView = null;
            }
        } else {
            this._webView = webView;
            if (this._webView != null) {
                this._webView.setHistory(this);
            }
        }
    }

    /**
     * Returns true only when a page already in the view is shown as is; false means a load was
     * started into a hidden view, or the call was refused.
     */
    public boolean openWebView(PPYWebViewController ctrl, URL open_uri, boolean reuse_ok) {
        if (ctrl == null) {
            LogUtils.e("nil controller ?!");
            return false;
        }

        if(open_uri == null && _uri == null){
            LogUtils.e("both uris are null!!!");
            return false;
        }
        
        URL rewritedUri = WebUtils.rewriteURI(open_uri);
        
        if (_webView == null) {
            Holder<Boolean> notReset = new Holder<Boolean>(false);
            // The rewritten URI is offered for reuse only when reuse_ok; when the manager sets
            // notReset, the view is shown without reloading.
            PPYWebView webView = PapayaWebViewManager.getInstance().getWebView(ctrl, reuse_ok ? rewritedUri : null,
                    notReset);
            this.setWebView(webView);

            if (notReset.value) {
                _webView.setVisibility(View.VISIBLE);
                return true;
            }
            _webView.setVisibility(View.INVISIBLE);
            webView.loadPapayaUri(rewritedUri == null ? _uri : rewritedUri);
        } else {
            if (_webView.getController() != ctrl) {
                LogUtils.w("Inconsistent controller of webview !!!");
                ctrl.configWebView(_webView);
            }

            // With no new URI and reuse allowed, the current page is kept unless the view is not
            // reusable or its content came from a string, in which case _uri is reloaded.
            if (rewritedUri == null && reuse_ok) {
                if (_webView.isReusable() && !_webView.isLoadFromString()) {
                    _webView.setVisibility(View.VISIBLE);
                    return true;
                } else {
                    _webView.setVisibility(View.INVISIBLE);
                    _webView.loadPapayaUri(_uri);
                }
            } else {
                _webView.setVisibility(View.INVISIBLE);
                _webView.loadPapayaUri(rewritedUri == null ? _uri : rewritedUri);
            }

        }

        return false;
    }

    public void freeWebView() {
        setWebView(null);
    }
    
    public void hideWebView(){
        if(_webView != null){
            _webView.setVisibility(View.INVISIBLE);
            _webView.noWarnCallJS("webdisappeared", "webdisappeared()");
        }
    }
}
