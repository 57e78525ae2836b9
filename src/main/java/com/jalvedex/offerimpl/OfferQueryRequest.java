/*
 * Sends a PPYOfferQuery to the query endpoint as a JSON task that is its own result callback, then
 * routes the reply to the query's delegate. prepareUrl puts the query's payload string into a
 * single payload parameter. onResult checks the success flag and either reports failure or hands
 * over the result object.
 */
package com.jalvedex.offerimpl;

import com.jalvedex.offer.PPYOfferQuery;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class OfferQueryRequest extends JsonTask implements OfferTask.ResultCallback {
    private PPYOfferQuery query;
    
    public OfferQueryRequest(PPYOfferQuery query) {
        super(null, null);
        this.query = query;
        // Set after super(null, null) because this cannot be passed inside the super constructor
        // call; the task holds its callback only weakly.
        super.callbackRef = new WeakReference(this);
    }
    
    @Override
    protected final void prepareUrl() {
        Map params = new HashMap(1);
        params.put("payload", query.getPayloadString());
        super.setUrl(OfferWebUtils.buildUrl("query", params));
    }
    
    @Override
    public final void onResult(OfferTask sender, Object result) {
        JSONObject jsonObj = (JSONObject)result;
        PPYOfferQuery.QueryDelegate delegate = query.getQueryDelegate();
        // With no delegate on the query, the response is dropped.
        if(null != delegate){
            if(!OfferWebUtils.isSuccess(jsonObj)){
                delegate.onQueryFailed(this.query);
                return;
            }else{
                JSONObject jo = OfferWebUtils.getJsonObject(jsonObj, "result");
                String api = query.getAPI();
                // A user_credit reply for a UserCreditDelegate is unpacked into the user ID and a
                // credit read through optJsonIntOrMinusOne.
                if ("user_credit".equals(api) && delegate instanceof PPYOfferQuery.UserCreditDelegate) {
                    String userID = OfferWebUtils.getJsonString(jo, "user_id");
                    int credit = OfferWebUtils.optJsonIntOrMinusOne(jo, "credit");
                    ((PPYOfferQuery.UserCreditDelegate) delegate).onUserCreditResponse(this.query, userID, credit);
                }
                // Not an else branch: a delegate that implements both interfaces receives the
                // credit callback and then the raw result object.
                if (delegate instanceof PPYOfferQuery.QueryJSONDelegate) {
                    ((PPYOfferQuery.QueryJSONDelegate) delegate).onJsonResponse(this.query, jo);
                }
            }
        }
    }
}
