// Stand-in for the carrier-billing engine (com.telnerix.android.engine): the price points a
// lookup found (the stand-in lookup finds none).
package com.telnerix.android.engine.xml.pojo.lookup;

import java.util.ArrayList;
import java.util.List;

public class ZgPricePoint {

    private final List<ZgPricePointItem> items = new ArrayList<ZgPricePointItem>();

    public List<ZgPricePointItem> getItems() {
        return items;
    }
}
