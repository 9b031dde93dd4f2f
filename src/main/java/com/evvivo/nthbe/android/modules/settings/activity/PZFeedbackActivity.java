/*
 * Collects free-text feedback and sends it through NthbeDataManager with a ResultCallback, showing
 * a loading wheel while the request runs. Views and click handlers are bound by the FindView
 * annotations, and back returns to settings.
 */
package com.evvivo.nthbe.android.modules.settings.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.lib.framework.activity.PuzzActivity;
import com.calrito.lib.framework.annotation.ContentView;
import com.calrito.lib.framework.annotation.FindView;
import com.calrito.lib.util.StringUtil;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.modules.plans.activity.ResultCallback;

@ContentView(id = R.layout.setting_feedback)
public class PZFeedbackActivity extends PuzzActivity {

	/**
	 * The feedback and clickBack handlers are bound by their method names as strings, so those
	 * names must stay in step with the methods below.
	 */
	@FindView(id = R.id.feedback_btn, click = "feedback")
	private Button loginBtn;
	@FindView(id = R.id.feedback_textarea)
	private EditText feedbackTextarea;
	@FindView(id = R.id.ab_title)
	protected TextView ab_title;
	@FindView(id = R.id.ab_back, click = "clickBack")
    private ImageView ab_back;
	
	@Override
	public void onPuzzCreate(Bundle savedInstanceState) {
		ab_title.setText(PZLang.forKey("FEEDBACK"));
	}
	
	public void clickBack(View view) {
		Navigator.INSTANCE.toSetting(this);
	}
	
	public void feedback(View view) {
		String feedbackStr = feedbackTextarea.getText().toString();
		// Null or empty text shows a localized error and returns before any spinner is shown or
		// any request is made.
		if (StringUtil.isNullOrEmpty(feedbackStr)) {
			Navigator.INSTANCE.showError(PZLang.forKey("INPUT_CAN_NOT_NULL"));
			return ;
		}

		if(!StringUtil.isNullOrEmpty(feedbackStr)) {
			showLoaddingWheel();
			NthbeDataManager.instance(this).sendFeedback(feedbackStr, new ResultCallback(1, this));
		} 
	}
}
