// Stand-in for PayPal's mobile payments library (com.paypal.android.MEP). Billing is not
// rebuilt: this hands out a plain payment button, and PayPalActivity answers that nothing was
// paid.
package com.paypal.android.MEP;

import android.content.Context;
import android.util.Log;
import android.widget.Button;

public class PayPal {

    private static final String TAG = "PayPal";

    private PayPal() {
    }

    public static PayPal initWithAppID(Context context, String appId, int environment) {
        Log.d(TAG, "init " + appId + ", environment " + environment);
        return new PayPal();
    }

    public void setShippingEnabled(boolean enabled) {
        Log.d(TAG, "shipping " + enabled);
    }

    /**
     * A plain button saying "PayPal"; the app sets what a click does.
     */
    public Button getPaymentButton(int style, Context context, int type) {
        Button button = new Button(context);
        button.setText("PayPal");
        return button;
    }
}
