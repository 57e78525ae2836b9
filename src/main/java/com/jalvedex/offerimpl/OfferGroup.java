/*
 * Plain holder for a list of offers plus type and source; rank and pageCount start at -1 rather
 * than zero.
 */
package com.jalvedex.offerimpl;

import java.util.ArrayList;

public final class OfferGroup {

    public OfferGroup(){
        this.offers = new ArrayList<Offer>();
        this.rank = -1;
        this.pageCount = -1;
    }
    
    public ArrayList offers;
    public int type;
    public String source;
    public int rank;
    public int pageCount;
}
