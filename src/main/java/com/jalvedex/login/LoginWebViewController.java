/*
 * Login web view: built without requiring a sid, with reload support switched on before the base
 * setupViews builds the views.
 */
package com.jalvedex.login;

import android.widget.RelativeLayout;

import com.jalvedex.web.PPYWebViewController;

public class LoginWebViewController extends PPYWebViewController{
  public LoginWebViewController(RelativeLayout _container, String _initUrl) {
    super(_container, _initUrl);
    setRequireSid(false);
  }
  @Override
  protected void setupViews() {
    setSupportReload(true);
    super.setupViews();
  }
}
