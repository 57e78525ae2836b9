package com.jalvedex.web;

/**
 * A page's ajax call (PPYAjaxHelper): the id the page gave it, whether the page wants
 * ppy_onAjaxFinished, and the URL as the page wrote it (before __db_cache was added).
 */
public class PPYAjaxRequest extends PPYUrlRequest {
    private String _ajaxId;
    private boolean _shouldCallback;
    private String _originalUrlString;

    public PPYAjaxRequest() {
    }

    public void setAjaxId(String ajaxId) {
        _ajaxId = ajaxId;
    }

    public boolean isShouldCallback() {
        return _shouldCallback;
    }

    public void setShouldCallback(boolean shouldCallback) {
        _shouldCallback = shouldCallback;
    }

    public String getOriginalUrlString() {
        return _originalUrlString;
    }

    public void setOriginalUrlString(String originalUrlString) {
        _originalUrlString = originalUrlString;
    }
}
