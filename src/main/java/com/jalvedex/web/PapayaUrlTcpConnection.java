package com.jalvedex.web;

import com.jalvedex.base.EntryActivity;

/**
 * A request carried over the game server link: sends [400, url] and waits. The reply
 * [400, url, redirectUrl, status, body] is matched to this connection by the web cache (its
 * handler for 400), which then sets the data and fires finished or failed; a request with no
 * reply is failed by the cache with 408 after a minute.
 */
public class PapayaUrlTcpConnection extends PapayaUrlConnection {
    private long _startTime;

    public PapayaUrlTcpConnection(PPYUrlRequest request, Delegate delegate) {
        super(request, delegate);
    }

    public PapayaUrlTcpConnection(PPYUrlRequest request) {
        super(request, null);
    }

    /** Sends (or, after a reconnect, resends) the request; the minute's wait counts from here. */
    public void sendRequest() {
        // The start time is set before sending, so a resend restarts the minute's wait.
        _startTime = System.currentTimeMillis();
        // Needs EntryActivity.papaya and a request URL; either being null throws here.
        EntryActivity.papaya.send(400, _request.getUrl().toString());
    }

    public long getStartTime() {
        return _startTime;
    }
}
