/*
 * One page of parsed offers, built by OffersXmlHandler; index starts at -1 and offers is presized
 * to 30.
 */
package com.jalvedex.offerimpl;

import java.util.ArrayList;

public final class OfferPage {
    public ArrayList offers;
    public int totalPages;
    public String problemsPage;
    public int index;
    
    public OfferPage(){
        this.offers = new ArrayList(30);
        this.index = -1;
    }
    
}
