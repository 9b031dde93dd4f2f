/*
 * Runs the email login screen. login checks the input, then sends the email and password through
 * NthbeDataManager while a loading wheel is shown. On a 200 reply it shows a success message and
 * opens the resident-choice screen half a second later. The close button returns to the welcome
 * screen.
 */
package com.evvivo.nthbe.android.modules.start.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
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
import com.evvivo.nthbe.android.modules.start.model.LoginDto;
import com.evvivo.nthbe.android.ui.view.editText.PZEditText;

@ContentView(id = R.layout.activity_pz_login)
public class PZLoginActivity extends PuzzActivity {

    @FindView(id = R.id.login_email, click = "login")
    private Button loginBtn;

    @FindView(id = R.id.et_email)
    private PZEditText emailTextInput;

    @FindView(id = R.id.et_password)
    private PZEditText passwordTextInput;

    @FindView(id = R.id.forget_password)
    private TextView forget_password;

    @FindView(id = R.id.close, click = "close")
    private ImageView closeBtn;

    public void close(View v) {
        Navigator.INSTANCE.toWelcome(this);
    }

    public void login(View v) {
        String email = emailTextInput.getText().toString();

        // A null, empty or badly formed email shows the localized EMAIL_NOLEGAL error and stops
        // before any request is sent.
        if (StringUtil.isNullOrEmpty(email) || !StringUtil.isEmail(email)) {
            Navigator.INSTANCE.showError(PZLang.forKey("EMAIL_NOLEGAL"));
            return;
        }
        String password = passwordTextInput.getText().toString();
        // An empty password stops here with no message shown.
        if (StringUtil.isNullOrEmpty(password)) {
            return;
        }
        LoginDto dto = new LoginDto();
        dto.setEmail(email);
        dto.setPassword(password);
        this.showLoaddingWheel();
        NthbeDataManager.instance(this).login(dto, (int code, final LoginDto dtoResp) -> {
            // The wheel is hidden for every reply code, but only 200 leads on; any other code
            // leaves the user on this screen.
            hideLoaddingWheel();
            if (code == 200) {
                Navigator.INSTANCE.showSuccess(PZLang.forKey("LOGIN_SUCCESS"));
                // new Handler() uses the looper of the thread running this callback, and
                // navigation waits 500 ms after the success message appears.
                Handler handler = new Handler();
                handler.postDelayed(() -> Navigator.INSTANCE.toChooseResident(this), 500);
            }
        });

    }

    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        forget_password.setText(PZLang.forKey("FORGOT_PASSWD"));
    }
}
