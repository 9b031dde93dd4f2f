/*
 * Shows the FAQ page in a WebView under a localized title, loading the URL stored under the
 * URL_FAQ language key, and returns to the settings screen on back.
 */
package com.evvivo.nthbe.android.modules.settings.activity;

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
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.modules.connect.activity.LinkWebViewClient;

@ContentView(id = R.layout.setting_help)
public class PZFaqActivity extends PuzzActivity {

	@FindView(id = R.id.faq_webview)
	private WebView webview;
	@FindView(id = R.id.ab_title)
	protected TextView ab_title;
	/**
	 * The click handler is named by a string, so renaming clickBack breaks the binding without a
	 * compile error.
	 */
	@FindView(id = R.id.ab_back, click = "clickBack")
    private ImageView ab_back;
	
	@Override
	public void onPuzzCreate(Bundle savedInstanceState) {
		ab_title.setText(PZLang.forKey("SETTING_HELP"));
		
		webview.loadUrl(PZLang.forKey("URL_FAQ"));
		webview.setWebViewClient(new LinkWebViewClient(2));
	}
	
	public void clickBack(View view) {
		Navigator.INSTANCE.toSetting(this);
	}

}
