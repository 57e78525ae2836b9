/*
 * SAX handler that turns an offers XML feed into the OfferPage in result. startDocument resets all
 * state, so the handler can parse another document. startElement opens an Offer for each offer
 * element, reads the page count and problems page from offers, and collects price children. Text
 * of each other element inside an offer gathers in sb and is stored in fields under its tag name.
 * The closing offer tag filters the offer and copies fields onto it.
 */
package com.jalvedex.offerimpl;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class OffersXmlHandler extends DefaultHandler {
    private OfferParseConfig config;
    private Offer currentOffer;
    private HashMap fields;
    public OfferPage result;
    private StringBuilder sb;
    
    public OffersXmlHandler(OfferParseConfig config) {
        this.config = config;
    }
    
    @Override
    public final void characters(char[] buf, int offset, int len){
        // SAX may deliver one element's text in several chunks, so they are appended and read only
        // in endElement.
        sb.append(buf, offset, len);
    }
    
    @Override
    public final void endElement(String namespaceURI, String localName, String qName){
        if("offer".equalsIgnoreCase(localName)){
            try{
                int points = OfferUtils.toInt(fields.get("payout"), 0);
                // An offer is dropped when its payout is 1 or less and it has no prices, when it
                // lacks a url, or when it has prices and includeNonEmpty is off. Example: payout 5
                // with a url and no prices is kept; payout 0 with two prices and a url is kept
                // only when includeNonEmpty is set.
                if(points <= 1 && currentOffer.getPrices().isEmpty() || !fields.containsKey("url") || !this.config.includeNonEmpty && !currentOffer.getPrices().isEmpty()){
                    currentOffer = null;
                    fields.clear();
                }else{
                    currentOffer.points = points;
                    currentOffer.pointsText = String.valueOf(points);
                    currentOffer.source = this.config.source;
                    currentOffer.url = (String)fields.get("url");
                    currentOffer.id = (String)fields.get("id");
                    currentOffer.name = (String)fields.get("name");
                    currentOffer.description = (String)fields.get("description");
                    // long_description, when present, replaces description, and a missing
                    // short_description falls back to that final description.
                    if(fields.containsKey("long_description"))
                        currentOffer.description = (String)fields.get("long_description");
                    currentOffer.iconUrl = (String)fields.get("icon");
                    currentOffer.shortDescription = (String)fields.get("short_description");
                    if(null == currentOffer.shortDescription) currentOffer.shortDescription = currentOffer.description;
                    fields.clear();
                }
                if(currentOffer != null) result.offers.add(currentOffer);
            }catch(Exception ex){
                NotificationHandler.warn("Failed to parse offers: " + String.valueOf(ex));
            }
            currentOffer = null;
        }else if(null != currentOffer){
            String value = sb.toString().trim();
            // Empty or whitespace-only text is not stored, so a tag with no content leaves no key.
            if(value.length() > 0)
                fields.put(localName, value);
        }
        // Clearing sb after every closing tag keeps one element's text, and text between tags, out
        // of the next value.
        sb.setLength(0);
    }
    
    @Override
    public final void startDocument(){
        result = new OfferPage();
        sb = new StringBuilder(512);
        currentOffer = null;
        fields = new HashMap(20);
    }
    
    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        if("offer".equalsIgnoreCase(localName)){
            currentOffer = new Offer();
        }else if("offers".equalsIgnoreCase(localName)){
            // toInt is given 0 as its fallback for n_pages.
            result.totalPages = OfferUtils.toInt(atts.getValue("n_pages"), 0);
            result.problemsPage = atts.getValue("problems_page");
        }else if ("price".equals(localName)) {
            Offer.Price price = new Offer.Price();
            price.amount = atts.getValue("amount");
            price.points = OfferUtils.toInt(atts.getValue("points"), -1);
            
            // Only prices with positive points are kept (missing points fall back to -1), and the
            // list is created on the first kept price.
            if (price.points > 0) {
                price.pointsText = String.valueOf(price.points);
                price.text = atts.getValue("text");
                if (currentOffer.prices == null) {
                    currentOffer.prices = new ArrayList(4);
                }
                currentOffer.prices.add(price);
            }
        }
    }

}
