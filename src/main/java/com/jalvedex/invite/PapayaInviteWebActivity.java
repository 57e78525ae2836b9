/*
 * Web activity for the "lbs" tab that opens "static_mylocation"; it only fills in title, start
 * page and tab name, and instance() casts the web_activities entry held under this class.
 */
package com.jalvedex.invite;

import com.jalvedex.base.RR;
import com.jalvedex.web.PapayaWebActivity;

public class PapayaInviteWebActivity extends PapayaWebActivity {
  public static PapayaInviteWebActivity instance() {
    return (PapayaInviteWebActivity)web_activities.get(PapayaInviteWebActivity.class);
  }
  @Override
  protected String title() {
    return this.getString(RR.string("base_menu_4"));
  }
  @Override
  protected String getInitUrl() {
    return "static_mylocation";
  }
  @Override
  public String getTabName() {
    return "lbs";
  }
}
