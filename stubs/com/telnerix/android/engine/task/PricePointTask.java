// Stand-in for the carrier-billing engine (com.telnerix.android.engine): the price-point lookup.
// Billing is not rebuilt: no server is asked and no price points are offered.
package com.telnerix.android.engine.task;

import android.content.Context;
import android.util.Log;

import com.telnerix.android.engine.xml.pojo.lookup.ZgPricePoint;

public class PricePointTask {

    public ZgPricePoint getPricePoints(Context context, String url, String customerKey, String country,
            String currency) {
        Log.d("PricePointTask", "no price points in the stand-in (" + country + ", " + currency + ")");
        return new ZgPricePoint();
    }
}
