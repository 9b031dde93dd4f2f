/*
 * One click listener serves two dialogs, and the constructor that was used fixes `mode` to pick
 * the branch. Each constructor packs that dialog's widgets and shared holders into the same
 * generic fields, which `onClick` casts back according to `mode`. In mode 0, the rule type, query
 * and picked value become a rule string. An empty string shows a type-specific error. Otherwise
 * the dialog closes and an add or rename edit is queued on the view model's background executor.
 * In mode 1, the trimmed text goes to the account backend while the dialog's controls stay locked,
 * and `SaveResultHandler` is given the outcome.
 */
package app.ui;

import ui.ConnectionsActivity;

import android.app.Dialog;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.account.AccountActionTask;
import app.account.AccountCore;
import app.callbacks.MainViewModel;
import app.callbacks.RuleEditByNameSupplier;
import app.callbacks.RuleEditSupplier;
import app.callbacks.ShowMessageTask;
import app.callbacks.StateApplier;
import app.callbacks.TunnelTask;
import app.dispatch.TaggedDispatcher;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;
import com.evvivo.nthbekit.NthbeKitHelper;

public final class ServerDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final ConnectionsActivity screen;
    public final EditText input;
    /**
     * The meaning of this field depends on `mode`. Mode 1 stores the `saving` flag array here, and
     * mode 0 stores the rule type holder.
     */
    public final Object state;
    public final Object control;
    public final TextView label;
    public final Dialog dialog;
    public final Object payload;

    /**
     * `saving` is a one-element array that is also handed to `SaveResultHandler`, so the click
     * path and the result path share the same in-flight flag.
     */
    public ServerDialogClickListener(ConnectionsActivity screen, EditText storeUrl, boolean[] saving, ImageButton close,
            Button save, Dialog dialog, SpannableString blurb) {
        mode = 1;
        this.screen = screen;
        input = storeUrl;
        state = saving;
        control = close;
        label = save;
        this.dialog = dialog;
        payload = blurb;
    }

    /**
     * `modeHolder` and `pickedType` are one-element arrays read at click time, so changes other
     * controls make after construction are seen. A null `sourceRule` means a new rule is added
     * rather than an existing one edited.
     */
    public ServerDialogClickListener(ConnectionsActivity screen, int[] modeHolder, EditText query, int[] pickedType,
            TextView errorText, Dialog dialog, RuleLine sourceRule) {
        mode = 0;
        this.screen = screen;
        state = modeHolder;
        input = query;
        control = pickedType;
        label = errorText;
        this.dialog = dialog;
        payload = sourceRule;
    }

    @Override
    public final void onClick(View view) {
        // Only mode 0 takes the rule branch; any other value falls to the send branch.
        switch (mode) {
            case 0: {
                ConnectionsActivity screen = this.screen;
                int[] modeHolder = (int[]) state;
                int type = modeHolder[0];
                EditText input = this.input;
                String query = input.getText().toString();
                int picked = ((int[]) control)[0];
                TaggedDispatcher dispatcher = screen.dispatcher;
                // The helper returns an empty string for input it rejects, and the next branch
                // treats that as a validation failure.
                String value = NthbeKitHelper.buildRule(type, query, picked, dispatcher::invokeStringHook);
                if (value.isEmpty()) {
                    int currentType = modeHolder[0];
                    // Type 0 maps to the IP error and 2 to the keyword error. Every other type,
                    // such as 1, gets the domain error.
                    int hint = currentType == 0 ? R.string.rule_error_ip : currentType == 2 ? R.string.rule_error_keyword : R.string.rule_error_domain;
                    TextView label = this.label;
                    label.setText(hint);
                    label.setVisibility(View.VISIBLE);
                    // The dialog stays open with focus back on the field so the user can correct
                    // the input.
                    input.requestFocus();
                } else {
                    dialog.dismiss();
                    RuleLine source = (RuleLine) payload;
                    NthbeActivity activity = (NthbeActivity) dispatcher.target;
                    // Without a source rule, the new value is added through `RuleEditSupplier`
                    // action 1. With one, `RuleEditByNameSupplier` replaces the rule identified by
                    // its raw text. Both results are applied by a `TunnelTask` on the same model.
                    if (source == null) {
                        MainViewModel model = activity.viewModel;
                        TunnelTask applier = new TunnelTask(model, 0);
                        RuleEditSupplier supplier = new RuleEditSupplier(1, model, value);
                        model.enqueue(model.backgroundExecutor, supplier, null, applier);
                    } else {
                        MainViewModel model = activity.viewModel;
                        TunnelTask applier = new TunnelTask(model, 0);
                        RuleEditByNameSupplier supplier = new RuleEditByNameSupplier(model, source.raw, value);
                        model.enqueue(model.backgroundExecutor, supplier, null, applier);
                    }
                }
                return;
            }
            default: {
                ConnectionsActivity screen = this.screen;
                EditText input = this.input;
                boolean[] saving = (boolean[]) state;
                ImageButton close = (ImageButton) control;
                Button save = (Button) label;
                Dialog dialog = this.dialog;
                CharSequence blurb = (CharSequence) payload;
                String value = input.getText().toString().trim();
                // Empty text, or a send already in flight, makes the click do nothing. Setting
                // `saving[0]` before any work blocks a second tap from sending twice.
                if (!value.isEmpty() && !saving[0]) {
                    saving[0] = true;
                    input.setEnabled(false);
                    close.setEnabled(false);
                    save.setEnabled(false);
                    save.setText(R.string.sending);
                    TaggedDispatcher dispatcher = screen.dispatcher;
                    SaveResultHandler handler = new SaveResultHandler(screen, dialog, saving, input, close, save, blurb);
                    MainViewModel model = ((NthbeActivity) dispatcher.target).viewModel;
                    SaveResultHandler resultSink = handler;
                    // The limit is 300 characters: 300 passes, while 301 goes to the else branch
                    // and gets the length message.
                    if (!value.trim().isEmpty() && value.length() <= 300) {
                        // The current `requestSeq` is captured and passed to the callback together
                        // with the result sink.
                        int generation = model.requestSeq;
                        TaggedDispatcher modelDispatcher = model.backendHolder;
                        androidx.appcompat.widget.AccountRequestCallback onDone =
                                new androidx.appcompat.widget.AccountRequestCallback(model, resultSink, generation);
                        NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) modelDispatcher.target;
                        AccountActionTask task = new AccountActionTask(backend, value, onDone, 2);
                        // The task runs on the backend's shared account core, with `onDone` passed
                        // both inside the task and to `execute`.
                        AccountCore.execute(backend.sharedAccount, task, onDone);
                    } else {
                        // A rejected message never reaches the backend. The warning is posted to
                        // the main thread, and the sink is handed `FALSE` directly.
                        String message = model.getApplication().getString(value.trim().isEmpty() ? R.string.support_message_size : R.string.support_message_length);
                        model.postToMain(new ShowMessageTask(3, model, message));
                        resultSink.accept(Boolean.FALSE);
                    }
                }
                return;
            }
        }
    }
}
