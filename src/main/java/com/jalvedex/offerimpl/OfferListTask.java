/*
 * Background task that downloads an XML offer list from its URL and parses it with a SAX handler
 * built from the owner config. It returns the resulting page stamped with the requested page
 * index, or null on any failure.
 */
package com.jalvedex.offerimpl;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class OfferListTask extends OfferTask {
  private int page = 0;
  private OfferParseConfig owner;

  public OfferListTask(OfferParseConfig owner, ResultCallback callback, String url, int page) {
    super(callback, url);
    this.owner = owner;
    this.page = page;
  }

  private OfferPage parseOffers() {
    OfferPage page = null;
    InputStream in = null;
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Namespace awareness is set before the parser is created, because the factory applies
      // settings only to parsers made afterwards.
      factory.setNamespaceAware(true);
      SAXParser parser = factory.newSAXParser();
      OffersXmlHandler handler = new OffersXmlHandler(owner);
      in = OfferWebUtils.openStream(new URL(url));
      parser.parse(in, handler);
      handler.result.index = this.page;
      page = handler.result;
    } catch (Exception e) {
      NotificationHandler.warn("Failed to parse offer list from superrewards: " + e);
    } finally {
      PbeCipher.closeQuietly(in);
    }
    return page;
  }

  @Override
  protected final Object runInBackground() {
    return parseOffers();
  }
}
