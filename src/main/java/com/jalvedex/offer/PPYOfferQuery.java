package com.jalvedex.offer;

import com.jalvedex.offerimpl.NotificationHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query to the offers server: the api name and its parameters travel as one JSON payload.
 */
public final class PPYOfferQuery {
  public interface QueryDelegate {
    void onQueryFailed(PPYOfferQuery query);
  }

  public interface UserCreditDelegate extends QueryDelegate {
    void onUserCreditResponse(PPYOfferQuery query, String userId, int credit);
  }

  public interface QueryJSONDelegate extends QueryDelegate {
    void onJsonResponse(PPYOfferQuery query, JSONObject result);
  }

  private final String api;
  private final JSONObject payload = new JSONObject();
  private QueryDelegate delegate;

  public PPYOfferQuery(String api) {
    this.api = api;
    // The api name also sits in the payload under "api". A later put("api", ...) changes the
    // payload but not getAPI().
    put("api", api);
  }

  public PPYOfferQuery setQueryDelegate(QueryDelegate delegate) {
    this.delegate = delegate;
    return this;
  }

  public QueryDelegate getQueryDelegate() {
    return delegate;
  }

  public String getAPI() {
    return api;
  }

  public PPYOfferQuery put(String key, Object value) {
    // A rejected put, such as a NaN or infinite number, is logged and skipped. The query still
    // chains, without that key.
    try {
      payload.put(key, value);
    } catch (JSONException e) {
      NotificationHandler.warn("Failed to put %s into query: %s", key, e);
    }
    return this;
  }

  public String getPayloadString() {
    return payload.toString();
  }
}
