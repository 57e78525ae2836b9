package com.jalvedex.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.jalvedex.base.RR;
import com.jalvedex.web.PPYWebDialogViewController;

/**
 * A full-size dialog holding a web page controller; the caller shows it and then opens a URL in
 * getController(). Back goes back in the page history first; dismissing closes the controller.
 */
public class PapayaWebDialog extends Dialog {
  private PPYWebDialogViewController _controller;

  public PapayaWebDialog(Activity activity) {
    super(activity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(RR.layout("webdialog"));
    getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    // No init URL: the page is opened by the caller after show().
    _controller = new PPYWebDialogViewController((RelativeLayout) findViewById(RR.id("webbase")), null);
    // The dialog's own context wraps the activity, so the controller is given the activity itself,
    // for the widgets and dialogs its pages open.
    _controller.setActivityContext(activity);
    _controller.setDialog(this);
  }

  public PPYWebDialogViewController getController() {
    return _controller;
  }

  @Override
  public void onBackPressed() {
    if (!_controller.onBackClicked())
      super.onBackPressed();
  }

  @Override
  protected void onStop() {
    _controller.close();
    super.onStop();
  }
}
