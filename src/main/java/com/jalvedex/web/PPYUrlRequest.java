/*
 * Holds the settings of one fetch handed to the web cache: the URL, request and connection types,
 * whether the result may be cached, whether a session id is required, and an optional file to save
 * into. By default it is a file request over HTTP that is not cacheable and requires a session id.
 * The delegate that receives completion is held weakly.
 */
package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

public class PPYUrlRequest {
    protected URL _url;
    protected int _requestType = WebConstants.REQUEST_FILE;
    protected int _connectionType = WebConstants.CONNECTION_HTTP;
    protected boolean _cacheable = false;
    protected boolean _requireSid = true;
    protected File _saveFile;

    /**
     * Weak, so a queued request never keeps its listener alive. getDelegate returns null once the
     * listener is collected or after it is cleared.
     */
    protected WeakReference<PapayaUrlConnection.Delegate> _delegateRef;

    public PPYUrlRequest() {
    }

    public PPYUrlRequest(URL url, boolean cacheable) {
        _url = url;
        _cacheable = cacheable;
    }

    public URL getUrl() {
        return _url;
    }

    public void setUrl(URL _url) {
        this._url = _url;
    }

    public int getRequestType() {
        return _requestType;
    }

    public void setRequestType(int requestType) {
        this._requestType = requestType;
    }

    public int getConnectionType() {
        return _connectionType;
    }

    public void setConnectionType(int connectionType) {
        _connectionType = connectionType;
    }

    public boolean isCacheable() {
        return _cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this._cacheable = cacheable;
    }

    public boolean isRequireSid() {
        return _requireSid;
    }

    public void setRequireSid(boolean requireSid) {
        _requireSid = requireSid;
    }

    public void setDelegate(PapayaUrlConnection.Delegate delegate) {
        // Passing null clears the reference rather than wrapping null.
        if (delegate == null) _delegateRef = null;
        else _delegateRef = new WeakReference<PapayaUrlConnection.Delegate>(delegate);
    }

    public File getSaveFile() {
        return _saveFile;
    }

    public void setSaveFile(File saveFile) {
        _saveFile = saveFile;
    }

    public PapayaUrlConnection.Delegate getDelegate() {
        return _delegateRef == null ? null : _delegateRef.get();
    }

    @Override
    public String toString() {
        // _saveFile is not included in this text.
        return "PPYUrlRequest{" +
                "_url=" + _url +
                ", _requestType=" + _requestType +
                ", _connectionType=" + _connectionType +
                ", _cacheable=" + _cacheable +
                ", _requireSid=" + _requireSid +
                ", _delegateRef=" + _delegateRef +
                '}';
    }
    
    /**
     * Detaches the delegate and removes this request from the web cache.
     */
    public void cancel(){
        // The delegate is cleared first, so no callback arrives after cancel. Errors from the
        // removal, including a null EntryActivity.instance, are swallowed.
        setDelegate(null);
        try {
            EntryActivity.instance.getWebCache().removeRequest(this);
        } catch (Exception e) {}
    }
}
