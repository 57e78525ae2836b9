/*
 * Web view controller shown inside a Dialog. It keeps a link to the controller that opened it and
 * to the dialog itself; both are plain fields that stay null until whoever creates the controller
 * sets them.
 */
package com.jalvedex.web;

import android.app.Dialog;
import android.widget.RelativeLayout;

public class PPYWebDialogViewController extends PPYWebViewController  {
    private PPYWebViewController _parentController;
    private Dialog _dialog;

    public PPYWebDialogViewController(RelativeLayout parent, String initTitle) {
        super(parent, initTitle);
    }

    public PPYWebViewController getParentController() {
        return _parentController;
    }

    public void setParentController(PPYWebViewController parentController) {
        _parentController = parentController;
    }

    public Dialog getDialog() {
        return _dialog;
    }

    public void setDialog(Dialog dialog) {
        _dialog = dialog;
    }
}
