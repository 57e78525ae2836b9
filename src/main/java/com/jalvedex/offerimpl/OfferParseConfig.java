/*
 * Options read by OffersXmlHandler: includeNonEmpty lets offers that carry prices through, and
 * source is stamped on each kept offer.
 */
package com.jalvedex.offerimpl;

public final class OfferParseConfig {
    public boolean includeFree = false;
    public boolean includeNonEmpty = false;
    public boolean sortByPayout = false;
    public String separator = "_";
    public String source;
    public String prefix;
    public String key;
}
