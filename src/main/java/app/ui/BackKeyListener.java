/*
 * Dialog key listener that runs the stored action once, when the back key is released. It returns
 * true for every back-key event, down or up, so the dialog never handles back itself; other keys
 * return false.
 */
package app.ui;

import android.content.DialogInterface;

import app.callbacks.DialogActionRunnable;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    public final Runnable onBack;

    public BackKeyListener(DialogActionRunnable onBack) {
        this.onBack = onBack;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
        boolean isBack = keyCode == android.view.KeyEvent.KEYCODE_BACK;
        if (isBack) {
            if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                onBack.run();
            }
        }
        return isBack;
    }
}
