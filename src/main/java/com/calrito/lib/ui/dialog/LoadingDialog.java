package com.calrito.lib.ui.dialog;

import android.content.Context;

import com.calrito.lib.ui.progress.LoadingProgressDialog;

/** A loading wheel a screen hands on to the next one, which dismisses it. */
public class LoadingDialog extends LoadingProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
