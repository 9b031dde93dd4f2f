/*
 * Runs the sign-up screen with the same checks as login: the email must be non-empty and well
 * formed, and the password non-empty. A RegisterDto then goes to NthbeDataManager while a loading
 * wheel is shown. A 200 reply shows a success message and opens the login screen 500 ms later,
 * while any other code only hides the wheel. The close button returns to the welcome screen, and
 * the sign-up tip comes from localized strings.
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
import com.evvivo.nthbe.android.modules.start.model.RegisterDto;
import com.evvivo.nthbe.android.ui.view.editText.PZEditText;

@ContentView(id = R.layout.activity_pz_register)
public class PZRegisterActivity extends PuzzActivity {

    /**
     * The click value names the register method below, which handles this button's clicks.
     */
    @FindView(id = R.id.register_btn, click = "register")
    private Button registerBtn;

    @FindView(id = R.id.et_email)
    private PZEditText emailTextInput;

    @FindView(id = R.id.sign_up_tip)
    private TextView signUpTip;

    @FindView(id = R.id.et_password)
    private PZEditText passwordTextInput;

    @FindView(id = R.id.close, click = "close")
    private ImageView closeBtn;

    public void close(View v) {
        Navigator.INSTANCE.toWelcome(this);
    }

    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
        signUpTip.setText(PZLang.forKey("SIGN_UP_TIP"));
    }

    public void register(View v) {
        String email = emailTextInput.getText().toString();
        // An invalid email shows the EMAIL_NOLEGAL error, and an empty password below returns
        // silently; neither case sends a request.
        if (StringUtil.isNullOrEmpty(email) || !StringUtil.isEmail(email)) {
            Navigator.INSTANCE.showError(PZLang.forKey("EMAIL_NOLEGAL"));
            return;
        }
        String password = passwordTextInput.getText().toString();
        if (StringUtil.isNullOrEmpty(password)) {
            return;
        }
        RegisterDto dto = new RegisterDto();
        dto.setEmail(email);
        dto.setPassword(password);
        this.showLoaddingWheel();
        NthbeDataManager.instance(this)
                .register(dto,
                        (int code, final RegisterDto dtoResp) -> {
                            hideLoaddingWheel();
                            if (code == 200) {
                                Navigator.INSTANCE.showSuccess(PZLang.forKey("REGISTER_SUCCESS"));
                                // new Handler() binds to the looper of the thread running this
                                // callback, so this callback needs a thread with a looper, such as
                                // the main thread.
                                Handler handler = new Handler();
                                handler.postDelayed(() -> Navigator.INSTANCE.toLogin(PZRegisterActivity.this), 500);
                            }
                        });

    }
}
