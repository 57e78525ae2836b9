package com.jalvedex.offerimpl;

public class JsonTask extends OfferTask {
  public JsonTask(ResultCallback callback, String url) {
    super(callback, url);
  }

  // lets a subclass build its url on the worker thread, just before the request
  protected void prepareUrl() {
  }

  protected final void setUrl(String url) {
    this.url = url;
  }

  @Override
  protected final Object runInBackground() {
    // Runs first, so a url set through setUrl is the one fetched.
    prepareUrl();
    String content = OfferWebUtils.fetchFromServer(url);
    // Null when the fetch fails. Unparsable content gives an empty JSONObject instead.
    return content == null ? null : OfferWebUtils.parseJsonObject(content);
  }
}
