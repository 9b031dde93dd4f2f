package com.evvivo.nthbe.android.modules.connect.activity;

import android.webkit.JavascriptInterface;

/** What the local help page may call as window.android: close() goes back to the connect screen. */
class HelpPageJavascriptInterface {

    private final PZPHPWebActivity activity;

    HelpPageJavascriptInterface(PZPHPWebActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void close() {
        activity.runOnUiThread(() -> activity.clickBack(null));
    }
}
