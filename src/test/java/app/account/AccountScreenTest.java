package app.account;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeFileLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The sign-in form's own checks and the sign-up as the screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    /** The application started the native file log; the next test class starts without it. */
    @After
    public void stopFileLog() {
        NativeFileLog.stop();
    }


    static String text(Activity activity, int id) {
        return activity.getString(id);
    }

    /** The shown view with this text (a field by its hint), clickable when asked. */
    static TextView find(View view, String text, boolean clickable) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && (!clickable || view.hasOnClickListeners())) {
            TextView shown = (TextView) view;
            CharSequence value = view instanceof EditText ? shown.getHint() : shown.getText();
            if (value != null && value.toString().equals(text)) return shown;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int id) {
        TextView view = find(activity.getWindow().getDecorView(), text(activity, id), true);
        assertTrue("shown: " + text(activity, id) + " in " + StartRunner.texts(activity), view != null);
        view.performClick();
        StartRunner.settle();
    }

    static void type(Activity activity, int hint, String value) {
        TextView field = find(activity.getWindow().getDecorView(), text(activity, hint), false);
        assertTrue("field: " + text(activity, hint), field instanceof EditText);
        field.setText(value);
    }

    static void assertShows(Activity activity, String text) {
        List<String> texts = StartRunner.texts(activity);
        assertTrue(text + " in " + texts, texts.contains(text));
    }

    @Test
    public void formChecksThenSignUpSignsIn() throws Exception {
        NthbeNativeAccountBackend.sharedBackend = null;
        Activity activity = StartRunner.launch();
        click(activity, R.string.screen_consent_accept);

        click(activity, R.string.screen_sign_in);
        assertShows(activity, text(activity, R.string.credentials_required));

        click(activity, R.string.screen_no_account);
        type(activity, R.string.screen_email, "form@mail.example");
        type(activity, R.string.screen_password, "secret-1");
        type(activity, R.string.screen_password_confirm, "secret-2");
        click(activity, R.string.screen_register);
        assertShows(activity, text(activity, R.string.passwords_mismatch));

        type(activity, R.string.screen_password_confirm, "secret-1");
        click(activity, R.string.screen_register);
        assertShows(activity, text(activity, R.string.screen_page_overview));
    }
}
