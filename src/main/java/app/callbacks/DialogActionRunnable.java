/*
 * A Runnable with two jobs, chosen by kind. Kind 0 posts a StateUpdater2 carrying a download
 * state, a rules list and an entry list to the view model's main thread, and calls refreshFeatures
 * when the list is null. Kind 1 closes a custom-plugin dialog: it does nothing when a flag is set,
 * asks for confirmation when the input has text, and otherwise dismisses the dialog at once.
 */
package app.callbacks;

import android.app.Dialog;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.evvivo.nthbe.android.nthbe.R;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import app.actions.DialogClickAction;
import ui.ConnectionsActivity;

import java.util.List;

public final class DialogActionRunnable implements Runnable {
    /**
     * For kind 0 these are the view model, rules list, DownloadState and EntryList. For kind 1
     * they are the screen, EditText, one-element flag array and the Dialog.
     */
    public final Object source;
    public final Object input;
    public final Object owner;
    public final Object extra;
    public final int kind;

    public DialogActionRunnable(Object source, Object owner, Object input, Object extra, int kind) {
        this.kind=kind;
        this.source=source;
        this.owner=owner;
        this.input=input;
        this.extra=extra;
    }

    @Override
    public final void run() {
        switch(kind){
            case 0:{
                final MainViewModel model = (MainViewModel) source;
                final List originalRules = (List)input;

                model.getClass();
                model.postToMain(new StateUpdater2((DownloadState) this.owner,originalRules, (EntryList)extra,1));
                // refreshFeatures runs only when no rules list was given, after the update has
                // been posted.
                if (originalRules == null) {
                    model.refreshFeatures();
                }
                return;
            }
            default: {
                final ConnectionsActivity screen= (ConnectionsActivity) this.source;
                screen.getClass();
                // The first element is a mutable flag. When it is true the run does nothing.
                if (((boolean[]) this.owner)[0]) {
                    return;
                }
                // Input of only whitespace counts as empty, so the dialog is dismissed without a
                // prompt.
                if (!((EditText) this.input).getText().toString().trim().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(screen.getContext());
                    builder.setTitle(R.string.settings_diagnostics_custom_plugin_invalid_title);
                    builder.setMessage(R.string.settings_diagnostics_custom_plugin_invalid_body);
                    builder.setNegativeButton(R.string.settings_diagnostics_custom_plugin_discard, null);
                    builder.setPositiveButton(R.string.discard, new DialogClickAction(2, (Dialog)this.extra));
                    builder.show();
                } else {
                    ((Dialog)this.extra).dismiss();
                }
            }
        }

    }
}
