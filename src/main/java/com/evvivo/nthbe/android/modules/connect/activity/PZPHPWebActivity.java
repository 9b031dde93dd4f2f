/*
 * Help screen that shows a page served on a local loopback port inside a WebView; the back button
 * returns to the connect screen.
 */
package com.evvivo.nthbe.android.modules.connect.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeServiceManager;
import com.evvivo.nthbe.android.constant.PZLang;

@ContentView(id = R.layout.activity_pz_web)
public class PZPHPWebActivity extends PuzzActivity {

    @FindView(click = "clickBack", id = R.id.ab_back)
    private ImageView ab_back;
    @FindView(id = R.id.ab_title)
    protected TextView ab_title;

    @FindView(id = R.id.webview)
    private WebView webview;
    public void clickBack(View v) {
        Navigator.INSTANCE.toConnect(this);
    }

    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        // Runs before getPort and getUa are read, so the local environment is set up before the
        // WebView is configured and the URL is built.
        NthbeServiceManager.instance(this).initPHPEnv();
        webview.getSettings().setUserAgentString(NthbeServiceManager.instance(this).getUa());
        // Fixes text zoom at 100 percent, so the system font-size setting does not rescale the
        // page.
        webview.getSettings().setTextZoom(100);
        //启动支持javascript
        webview.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach HelpPageJavascriptInterface through the global name "android".
        webview.addJavascriptInterface(new HelpPageJavascriptInterface(this), "android");
        //覆盖WebView默认通过第三方或系统浏览器打开网页的行为，使网页用WebView打开
        webview.setWebViewClient(new LinkWebViewClient(0));
        ab_title.setText(PZLang.forKey("SETTING_HELP"));
        webview.loadUrl("http://127.0.0.2:" + NthbeServiceManager.instance(this).getPort());
        webview.setWebViewClient(new LinkWebViewClient(1));
    }


}
