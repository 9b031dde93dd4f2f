package com.evvivo.nthbe.android.modules.connect.activity;

/** The local help page's link handling (LinkWebViewClient under the name that page uses). */
class d_2 extends LinkWebViewClient {

    d_2(int kind) {
        super(kind);
    }
}
