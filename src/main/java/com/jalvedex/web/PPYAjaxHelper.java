/*
 * Runs ajax requests on behalf of page script and reports back into the page. startRequest builds
 * a request tagged with the caller's id, records it in _requestMap and hands it to the shared web
 * cache, which calls this helper as its delegate. When a connection finishes, the UTF-8 body is
 * stored in _contentMap under that id, and ppy_onAjaxFinished is called in the page if a callback
 * was asked for. The page then takes the body with newRemoveContent. Map updates happen inside
 * runInHandlerThread tasks, or directly in clear when already on the main thread.
 */
package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.Clearable;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PPYAjaxHelper implements PapayaUrlConnection.Delegate, Clearable {
    private PPYWebScript _script;
    /**
     * Response bodies keyed by ajax id, kept until the page takes them.
     */
    private HashMap<String, String> _contentMap = new HashMap<String, String>();
    /**
     * Requests in flight keyed by ajax id. An entry is removed when its connection ends, when it
     * is cancelled or when clear runs.
     */
    private HashMap<String, PPYAjaxRequest> _requestMap = new HashMap<String, PPYAjaxRequest>();

    public PPYAjaxHelper(PPYWebScript script) {
        _script = script;
    }

    public void startRequest(final String id, final String urlString, final boolean shouldCallback,
                             final String db, final int scope, final String key, final int life) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                // A null id becomes "" so it still works as a map key and as the first callback
                // argument.
                String ajaxId = id == null ? "" : id;
                // Any earlier request under the same id is cancelled before the new one is built.
                cancelRequest(ajaxId);

                String actualUrl = urlString;
                // When both db and key are given, a __db_cache parameter holding the URI-encoded
                // JSON {name, scope, key, life} is added. It is joined with '&' if the URL already
                // has a query and with '?' otherwise; for example "/a?x=1" becomes
                // "/a?x=1&__db_cache=<encoded JSON>". If building the JSON throws, the parameter
                // is left with an empty value.
                if (db != null && key != null) {
                    StringBuilder builder = new StringBuilder(urlString);
                    if (urlString.contains("?")) builder.append('&');
                    else builder.append('?');
                    builder.append("__db_cache=");
                    try {
                        String json = new JSONObject().put("name",  db).put("scope", scope).put("key", key)
                                .put("life", life).toString();
                        builder.append(WebUtils.encodeUriComponent(json));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    actualUrl = builder.toString();
                }

                // Relative URLs resolve against the web view's current papaya URL. If that gives
                // null, the failure is only logged and no page callback ever fires for this id.
                URL ajaxURI = WebUtils.createURL(actualUrl, _script.getWebView().getPapayaURL());
                if (ajaxURI != null) {
                    PPYAjaxRequest request = new PPYAjaxRequest();
                    request.setUrl(ajaxURI);
                    request.setConnectionType(WebConstants.CONNECTION_TCP);
                    request.setDelegate(PPYAjaxHelper.this);
                    request.setCacheable(false);
                    request.setAjaxId(ajaxId);
                    request.setShouldCallback(shouldCallback);
                    // The URL as the page passed it, without the cache parameter, is kept so the
                    // callback reports the page's own string.
                    request.setOriginalUrlString(urlString);
                    request.setRequireSid(_script.getWebView().isRequireSid());
                    _requestMap.put(ajaxId, request);
                    EntryActivity.instance.getWebCache().appendRequest(request);
                } else {
                    LogUtils.e("Ajax URL is null, %s, %s", ajaxId, urlString);
                }
            }
        });


    }

    public void cancelRequest(final String ajaxId) {
        ViewUtils.runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // With the delegate cleared, the cache has no helper left to notify if the
                // connection still completes.
                PPYAjaxRequest request = _requestMap.remove(ajaxId);
                if (request != null) {
                    request.setDelegate(null);
                    EntryActivity.instance.getWebCache().removeRequest(request);
                }
            }
        });
    }

    /**
     * Detaches and drops every pending request and discards bodies the page has not yet taken. It
     * is reached only through clear, which runs it on the main thread.
     */
    private void clearOMT() {
        for (PPYAjaxRequest request : _requestMap.values()) {
            request.setDelegate(null);
            EntryActivity.instance.getWebCache().removeRequest(request);
        }
        _requestMap.clear();
        _contentMap.clear();
    }
    
    public void clear() {
        if (ViewUtils.isMainThread()) {
            clearOMT();
        } else {
            ViewUtils.runInHandlerThread(new Runnable() {
                public void run() {
                    clearOMT();
                }
            });
        }
    }

    public String newRemoveContent(String ajaxId) {
        // Each body can be taken once: a second call for the same id, or a call before the request
        // finishes, returns null.
        return _contentMap.remove(ajaxId);
    }

    /**
     * The id is found by scanning for the entry that holds this exact request object. The callback
     * reports status 0, and no body is stored.
     */
    public synchronized void connectionFailed(final PapayaUrlConnection connection, int statusCode) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                String ajaxId = null;
                Set<Map.Entry<String,PPYAjaxRequest>> entries = _requestMap.entrySet();
                for (Map.Entry<String, PPYAjaxRequest> entry : entries) {
                    PPYAjaxRequest request = entry.getValue();
                    if (request != connection.getRequest()) continue;

                    ajaxId = entry.getKey();
                    if (request.isShouldCallback() && _script.getWebView() != null) {
                        if (_script.getWebView() != null) {
                            _script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", ajaxId, 0, WebUtils.escapeJS(request.getOriginalUrlString()));
                        }
                    }
                    break;
                }
                if (ajaxId != null) {
                    _requestMap.remove(ajaxId);
                }
            }});
    }

    /**
     * The body is stored before ppy_onAjaxFinished is called, so the page's handler can fetch it
     * at once. "" is passed to utf8String as the fallback.
     */
    public void connectionFinished(final PapayaUrlConnection connection) {
        ViewUtils.runInHandlerThread(new Runnable() {
            public void run() {
                String ajaxId = null;
                Set<Map.Entry<String, PPYAjaxRequest>> entries = _requestMap.entrySet();
                for (Map.Entry<String, PPYAjaxRequest> entry : entries) {
                    PPYAjaxRequest request = entry.getValue();
                    if (request != connection.getRequest()) continue;

                    ajaxId = entry.getKey();
                    _contentMap.put(ajaxId, LangUtils.utf8String(connection.getData(), ""));
                    if (request.isShouldCallback() && _script.getWebView() != null) {
                        if (_script.getWebView() != null) {
                            _script.getWebView().callJSFunc("ppy_onAjaxFinished('%s', %d, '%s')", ajaxId, 1, WebUtils.escapeJS(request.getOriginalUrlString()));
                        }
                    }
                    break;
                }
                // The entry is removed after the loop ends, so the map is not changed while its
                // entry set is being iterated.
                if (ajaxId != null) {
                    _requestMap.remove(ajaxId);
                }
            }
        });
    }


}
