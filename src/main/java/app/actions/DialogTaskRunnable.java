/*
 * A Runnable with two behaviours, chosen by kind. Kind 0 posts a download result to the controller
 * and asks for an update check when no update list came back. Any other kind runs when an edit
 * dialog on the main screen is being closed: it dismisses the dialog at once if the text is blank,
 * and otherwise asks first through a discard prompt.
 */
package app.actions;

import android.app.Dialog;
import android.widget.EditText;

import androidx.appcompat.app.g;

import app.ui.MainScreen;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.List;

public final class DialogTaskRunnable implements Runnable {
    public final Object editText;
    public final Object dialog;
    public final Object target;
    public final Object flags;
    public final int kind;

    /**
     * The arguments are stored crosswise. The first becomes target, the second becomes flags, the
     * third becomes editText and the fourth becomes dialog, so the fields are read by position and
     * not by parameter name.
     */
    public DialogTaskRunnable(Object flags, Object target, Object dialog, Object editText, int kind) {
        this.kind = kind;
        this.target = flags;
        this.flags = target;
        this.editText = dialog;
        this.dialog = editText;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AppController controller = (AppController) this.target;
                controller.getClass();
                DownloadState result = (DownloadState) this.flags;
                List update = (List) this.editText;
                EntryList seeds = (EntryList) this.dialog;
                // The state update is posted to the main thread before the null check. The update
                // check therefore always follows the posting.
                controller.postToMain(new ConsumerStateUpdate(result, update, seeds, 1));
                if (update == null) {
                    // A null list stands for "no update data received", and that is what triggers
                    // checkForUpdate.
                    controller.checkForUpdate();
                }
                break;
            default:
                MainScreen screen = (MainScreen) this.target;
                screen.getClass();
                // The shared one-element boolean array acts as a guard. If its first element is
                // true, nothing happens at all.
                if (!((boolean[]) this.flags)[0]) {
                    // Whitespace-only input counts as empty, so the dialog is dismissed without
                    // the discard prompt.
                    if (((EditText) this.editText).getText().toString().trim().isEmpty()) {
                        ((Dialog) dialog).dismiss();
                    } else {
                        g alert = new g(screen.getContext());
                        alert.g(2131624111);
                        alert.d(2131624158);
                        alert.e(2131624199);
                        // The discard button gets a DialogClickAction of kind 2 that holds the
                        // dialog to be closed.
                        DialogClickAction action = new DialogClickAction(2, (Dialog) dialog);
                        alert.f(R.string.discard, action);
                        alert.h();
                    }
                }
                break;
        }
    }
}
