package com.evvivo.nthbe.android.nthbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import app.ui.ClickAction;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.StartRunner;
import com.evvivo.nthbe.android.nthbe.domain.Screen;
import com.evvivo.nthbekit.service.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ui.ConnectionsActivity;

/** The SETTINGS page of a signed-in account: appearance, language and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void appearanceIsKeptAndAppliedAtStart() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("look@service.example");
        activity.rootView.dispatcher.selectServer(Screen.SETTINGS);
        StartRunner.settle();
        CatalogPagesTest.click(activity, activity.getString(R.string.settings_module_title));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 2, 2);
        StartRunner.settle();
        assertEquals(2, activity.getSharedPreferences("nthbe_ui", 0).getInt("appearance", -1));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        StartRunner.launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void languageGoesToTheLocalesAndIsKept() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("lang@service.example");
        new ClickAction(activity.rootView, 5).run();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 2, 2);
        StartRunner.settle();
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("zh-CN", activity.getSharedPreferences("nthbe_ui", 0).getString("language_tag", ""));
    }

    /** The feedback box holds at most 300 characters: a longer text is cut there and sent; an empty one is not sent. */
    @Test
    public void feedbackIsSentWithinItsLimitAndEmptyIsNot() throws Exception {
        NthbeActivity activity = CatalogPagesTest.signedIn("talk@service.example");
        ConnectionsActivity root = activity.rootView;
        int before = ServiceStandIn.get().feedback.size();
        new ClickAction(root, 7).run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText box = first(dialog.getWindow().getDecorView(), EditText.class);
        first(dialog.getWindow().getDecorView(), Button.class).performClick();
        StartRunner.settle();
        assertTrue(dialog.isShowing());
        assertEquals(before, ServiceStandIn.get().feedback.size());

        StringBuilder tooLong = new StringBuilder();
        for (int i = 0; i < 301; i++) tooLong.append('x');
        box.setText(tooLong);
        assertEquals(300, box.getText().length());
        first(dialog.getWindow().getDecorView(), Button.class).performClick();
        StartRunner.settle();
        assertFalse(dialog.isShowing());
        assertEquals(before + 1, ServiceStandIn.get().feedback.size());
        assertEquals(300, ServiceStandIn.get().feedback.get(before).text.length());
    }
}
