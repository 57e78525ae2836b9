package com.jalvedex.login;

import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.PPYWebViewController;
import com.jalvedex.web.PapayaWebActivity;

/**
 * The login screen, started by PapayaThread when there is no saved account or a login failed. Its
 * page logs in through PPYWebScript.login_pwd_md5_, which finishes this activity; a successful
 * login finishes it too.
 */
public class PapayaLoginWebActivity extends PapayaWebActivity {
  /**
   * Looks up the shared per-class map by this class; returns null when no login screen is open.
   */
  public static PapayaLoginWebActivity instance() {
    return (PapayaLoginWebActivity)web_activities.get(PapayaLoginWebActivity.class);
  }
  @Override
  protected String title() {
    return this.getString(RR.string("web_login_top_title"));
  }
  /**
   * The login page key; the reason of a failed login, given as extra "error", is passed on to the
   * page as its "error" parameter.
   */
  @Override
  protected String getInitUrl() {
    // Null when the screen was started without a failed login; the page then opens without
    // parameters.
    String error = getIntent().getStringExtra("error");
    if (error == null)
      return "static_login";
    // The reason goes through WebUtils.encodeUriComponent before it is appended as the only query
    // parameter.
    return "static_login?error=" + WebUtils.encodeUriComponent(error);
  }
  @Override
  protected PPYWebViewController prepareWebViewController() {
    // The login page needs no session id and offers a retry when it fails to load.
    return new LoginWebViewController((RelativeLayout)findViewById(RR.id("webbase")), getInitUrl());
  }
  @Override
  public String getTabName() {
    return "login";
  }
}
