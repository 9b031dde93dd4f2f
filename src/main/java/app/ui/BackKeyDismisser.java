package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.actions.DialogTaskRunnable;

/**
 * Runs the action when the back key is released; every back key event is consumed.
 */
public final class BackKeyDismisser implements DialogInterface.OnKeyListener {
    public final Runnable dismissAction;

    public BackKeyDismisser(DialogTaskRunnable dismissAction) {
        this.dismissAction = dismissAction;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Other keys fall through to the dialog's default handling.
    if (keyCode != KeyEvent.KEYCODE_BACK) {
        return false;
    }
    // The action fires on release only, so one key press runs it once even though both down and up
    // are consumed.
    if (event.getAction() == KeyEvent.ACTION_UP) {
        dismissAction.run();
    }
    return true;
    }
}
