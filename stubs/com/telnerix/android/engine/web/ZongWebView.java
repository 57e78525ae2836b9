// Stand-in for the carrier-billing engine (com.telnerix.android.engine): the payment screen.
// Billing is not rebuilt: it finishes at once with RESULT_CANCELED (nothing paid). Only a test
// may make it answer RESULT_OK, through setPaidForTests.
package com.telnerix.android.engine.web;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ZongWebView extends Activity {

    private static volatile boolean paidForTests;

    /**
     * For tests only: true makes the payment screen answer paid.
     */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object request = getIntent().getSerializableExtra("request");
        boolean paid = paidForTests;
        Log.d("ZongWebView", "request " + request + (paid ? ": paid (test)" : ": not paid"));
        setResult(paid ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
