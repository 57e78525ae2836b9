/*
 * Process-wide static state for the offers SDK. initWithConfig must run first: it stores the
 * config, screen density and device ID, builds authQuery and defaultParams, then sends a logon
 * request. Flags live in a static map where an enabled flag maps to Boolean.TRUE. The query
 * helpers build user_credit queries, pass them to ResourceManager and return the same query
 * object.
 */
package com.jalvedex.offerimpl;

import android.content.Context;

import com.jalvedex.offer.PPYOfferQuery;
import com.jalvedex.offer.PPYOffers;

import java.util.HashMap;
import java.util.Map;

public final class OffersSdk {
    public static PPYOffers.Config config;
    public static String authQuery;
    public static float density;
    public static final Map defaultParams; 
    
    static {
        authQuery = null;
        defaultParams = new HashMap(4);
        density = 1.0F;
    }
	public static final HashMap enabledFlags = new HashMap(3);
    
	public static boolean isFlagEnabled(int flag) {
		// The identity comparison holds because enableFlag stores only the Boolean.TRUE constant;
		// a missing flag yields null and so reads as false.
		return enabledFlags.get(flag) == Boolean.TRUE;
	}
	
    public static void enableFlag(int flag) {
    	enabledFlags.put(flag, Boolean.TRUE);
    }
    
    public static void disableFlag(int flag) {
    	enabledFlags.remove(flag);
    }
    
    public static void initWithConfig(Context ctx, PPYOffers.Config config) {
        try {
        	// Bad arguments are thrown and caught at once so they share the error report, and
        	// initialization stops before any state is set.
        	if (ctx == null || config == null || config.getApiKey() == null) {
        		throw new IllegalArgumentException("ctx and config should NOT be null");
        	}
        } catch (Exception e) {
        	NotificationHandler.error("Illegal arguments for initWithConfig: %s", e);
        	return;
        }
        // Any failure here, including the logon request, is reported and swallowed, so
        // initialization can end partway with some static fields already set.
        try {
        	OffersSdk.config = config;
        	density = ctx.getResources().getDisplayMetrics().density;
        	PPYOffers.DUID = OfferUtils.loadDuid(ctx);
            authQuery = "device=" + PPYOffers.DUID + "&api_version=0.8&api_key=" + OfferWebUtils.urlEncode(config.getApiKey()) + "&app_id=" + ctx.getApplicationContext().getPackageName();
            defaultParams.put("device", PPYOffers.DUID);
            defaultParams.put("api_key", config.getApiKey());
            defaultParams.put("api_version", "0.8");
            defaultParams.put("app_id", ctx.getApplicationContext().getPackageName());
            // support_market is sent as the string 1 or 0.
            defaultParams.put("support_market", String.valueOf(OfferUtils.isMarketAvailable(ctx) ? 1 : 0));
            defaultParams.put("support_sr", "1");
            ResourceManager.getInstance().requestJson(null, OfferWebUtils.buildUrl("logon", null));
        } catch (Throwable e) {
        	NotificationHandler.error("failed to init Papaya Offers: %s", e);
        }
    }

    public static PPYOfferQuery queryUserCredit(String userID, PPYOfferQuery.UserCreditDelegate delegate) {
    	PPYOfferQuery query = new PPYOfferQuery("user_credit").setQueryDelegate(delegate).put("user_id", userID);
        return execute(query);
    }    
    
    public static PPYOfferQuery queryUserCreditAllApps(String userID, PPYOfferQuery.UserCreditDelegate delegate) {
    	PPYOfferQuery query = new PPYOfferQuery("user_credit").setQueryDelegate(delegate).put("user_id", userID).put("allapps", 1);
        return execute(query);
    }
    
    public static PPYOfferQuery execute(PPYOfferQuery query) {
    	ResourceManager.getInstance().queryOffers(query);
        return query;
    }    
}
