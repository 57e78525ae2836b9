/*
 * Web activity for the "more" tab that opens "static_more"; it only fills in title, start page and
 * tab name, and instance() casts the web_activities entry held under this class.
 */
package com.jalvedex.more;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaMoreWebActivity extends PapayaWebActivity {
  public static PapayaMoreWebActivity instance() {
    return (PapayaMoreWebActivity)web_activities.get(PapayaMoreWebActivity.class);
  }
  @Override
  protected String title() {
    return this.getString(RR.string("base_menu_5"));
  }
  @Override
  protected String getInitUrl() {
    return "static_more";
  }
  @Override
  public String getTabName() {
    return "more";
  }
}
