/*
 * Validates and saves a rule editor dialog's contents when its save button is clicked. The
 * protocol and mode choices are read from one-element arrays at click time, joined with the input
 * text and normalized through the mode store. An empty result counts as invalid and shows an
 * error. Valid input dismisses the dialog and queues either an add or an in-place replace on the
 * view model's background executor.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.actions.HomeViewModel;
import app.actions.NamedRuleEditSupplier;
import app.actions.RuleEditSupplier;
import app.actions.TaskRunnable;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;
import com.evvivo.nthbe.android.nthbe.domain.RuleLine;
import com.evvivo.nthbekit.TextJoiner;

import java.util.Objects;

/**
 * Builds a rule from the editor's input. An invalid rule shows an error in the dialog; a valid one
 * closes the dialog and is added as a new rule or replaces the edited one in the background.
 */
public final class RuleSaveListener implements View.OnClickListener {
    public final MainScreen screen;
    /**
     * A one-element holder read only at click time, so values written into it after construction
     * are picked up.
     */
    public final int[] selectedProtocol;
    public final EditText inputField;
    public final int[] selectedMode;
    public final TextView errorView;
    public final Dialog dialog;
    public final RuleLine existingRule;

    public RuleSaveListener(
            MainScreen screen,
            int[] selectedProtocol,
            EditText inputField,
            int[] selectedMode,
            TextView errorView,
            Dialog dialog,
            RuleLine existingRule) {
        this.screen = screen;
        this.selectedProtocol = selectedProtocol;
        this.inputField = inputField;
        this.selectedMode = selectedMode;
        this.errorView = errorView;
        this.dialog = dialog;
        this.existingRule = existingRule;
    }

    @Override
    public final void onClick(View unused) {
        String rule =
                TextJoiner.join(
                        selectedProtocol[0],
                        inputField.getText().toString(),
                        selectedMode[0],
                        screen.modeStore::normalize);
        if (rule.isEmpty()) {
            // The error text depends on the protocol: 0 and 2 have their own messages, and every
            // other value shares one.
            int errorText =
                    selectedProtocol[0] == 0
                            ? 2131624395
                            : selectedProtocol[0] == 2
                                    ? 2131624396
                                    : 2131624394;
            errorView.setText(errorText);
            errorView.setVisibility(View.VISIBLE);
            // The dialog stays open and focus returns to the input so the entry can be corrected.
            inputField.requestFocus();
        } else {
            // The dialog is dismissed before the save is queued, so it closes before the work
            // runs.
            dialog.dismiss();
            // A null existing rule means a new rule is added; otherwise the edited rule's key
            // picks the rule to replace.
            if (existingRule == null) {
                NthbeActivity activity =
                        (NthbeActivity) screen.modeStore.activity;
                HomeViewModel viewModel = activity.viewModel;
                // Throws NullPointerException if the activity has no view model, by which point
                // the dialog has already closed.
                Objects.requireNonNull(viewModel);
                TaskRunnable onComplete = new TaskRunnable(viewModel, 0);
                RuleEditSupplier action = new RuleEditSupplier(1, viewModel, rule);
                viewModel.enqueue(
                        viewModel.backgroundExecutor, action, null, onComplete);
            } else {
                NthbeActivity activity =
                        (NthbeActivity) screen.modeStore.activity;
                HomeViewModel viewModel = activity.viewModel;
                Objects.requireNonNull(viewModel);
                // Both branches use the same kind of completion runnable, built with argument 0,
                // and pass null as the third enqueue argument.
                TaskRunnable onComplete = new TaskRunnable(viewModel, 0);
                NamedRuleEditSupplier action =
                        new NamedRuleEditSupplier(
                                viewModel, existingRule.key, rule);
                viewModel.enqueue(
                        viewModel.backgroundExecutor, action, null, onComplete);
            }
        }
    }
}
