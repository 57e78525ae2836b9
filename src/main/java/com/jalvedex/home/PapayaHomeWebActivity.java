/*
 * Home tab web activity: it supplies a title, the "static_home" start page and the tab name "home"
 * to PapayaWebActivity, and instance() casts the web_activities entry held under this class.
 */
package com.jalvedex.home;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaHomeWebActivity extends PapayaWebActivity {
  public static PapayaHomeWebActivity instance() {
    return (PapayaHomeWebActivity)web_activities.get(PapayaHomeWebActivity.class);
  }
  @Override
  protected String title() {
    return this.getString(RR.string("base_menu_0"));
  }
  @Override
  protected String getInitUrl() {
    return "static_home";
  }
  @Override
  public String getTabName() {
    return "home";
  }
}
