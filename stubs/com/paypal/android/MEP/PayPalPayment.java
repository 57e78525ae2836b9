// Stand-in for PayPal's mobile payments library (com.paypal.android.MEP): the payment the app
// hands to PayPalActivity in the intent. It is only shown in PayPalActivity's log.
package com.paypal.android.MEP;

import java.io.Serializable;

public class PayPalPayment implements Serializable {

    private static final long serialVersionUID = 1L;

    private float amount;
    private String currency;
    private String recipient;
    private String itemDescription;
    private String merchantName;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    @Override
    public String toString() {
        return amount + " " + currency + " to " + recipient + " (" + merchantName + ") for " + itemDescription;
    }
}
