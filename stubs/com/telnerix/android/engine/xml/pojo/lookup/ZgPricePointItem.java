// Stand-in for the carrier-billing engine (com.telnerix.android.engine): one price point, the
// carriers it is offered on and where its purchase starts.
package com.telnerix.android.engine.xml.pojo.lookup;

import java.util.Map;

public class ZgPricePointItem {

    private final boolean supportedAllProviders;
    private final Map<String, String> providers;
    private final float exactPrice;
    private final String entrypointUrl;

    public ZgPricePointItem(boolean supportedAllProviders, Map<String, String> providers, float exactPrice,
            String entrypointUrl) {
        this.supportedAllProviders = supportedAllProviders;
        this.providers = providers;
        this.exactPrice = exactPrice;
        this.entrypointUrl = entrypointUrl;
    }

    public boolean isSupportedAllProviders() {
        return supportedAllProviders;
    }

    /**
     * The carriers offering it, keyed by SIM operator (MCC+MNC), each with its name.
     */
    public Map<String, String> getProviders() {
        return providers;
    }

    public float getExactPrice() {
        return exactPrice;
    }

    public String getEntrypointUrl() {
        return entrypointUrl;
    }
}
