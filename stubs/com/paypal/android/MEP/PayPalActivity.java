// Stand-in for PayPal's mobile payments library (com.paypal.android.MEP): the checkout screen.
// Billing is not rebuilt: it finishes at once with RESULT_CANCELED (nothing paid). Only a test
// may make it answer RESULT_OK, through setPaidForTests.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PayPalActivity extends Activity {

    private static volatile boolean paidForTests;

    /**
     * For tests only: true makes the checkout answer paid.
     */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object payment = getIntent().getSerializableExtra("com.paypal.android.PAYPAL_PAYMENT");
        boolean paid = paidForTests;
        Log.d("PayPal", "payment " + payment + (paid ? ": paid (test)" : ": not paid"));
        setResult(paid ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
