// Stand-in for the carrier-billing engine (com.telnerix.android.engine): the payment request the
// app fills and hands to ZongWebView in the intent. Billing is not rebuilt; the stand-in engine
// charges nothing, so a request is always in simulation mode.
package com.telnerix.android.engine.activities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZgPaymentRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String transactionRef;
    private String appName;
    private String lang;
    private String phoneNumber;
    private String url;
    private final List<String> pricePoints = new ArrayList<String>();

    public void setTransactionRef(String transactionRef) {
        this.transactionRef = transactionRef;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public boolean getSimulationMode() {
        return true;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addPricePoint(String purchaseKey, float price, int amount, String details, String buyText) {
        pricePoints.add(purchaseKey + " " + price + " x" + amount + " (" + details + ", " + buyText + ")");
    }

    @Override
    public String toString() {
        return transactionRef + " for " + appName + " (" + lang + "), phone " + phoneNumber + ", " + url + ", "
                + pricePoints;
    }
}
