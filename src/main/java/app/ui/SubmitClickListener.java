/*
 * Submits text typed into a dialog through the account backend. It ignores empty input, locks the
 * input, clear button and submit button behind a shared busy flag, and hands the outcome to a
 * SubmitFinisher through a StateConsumer. Text over 300 characters is not sent; an error event is
 * posted and the consumer receives FALSE.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.actions.ErrorEvent;
import app.actions.HomeViewModel;
import app.actions.StateConsumer;
import app.icons.AccountTask;
import app.icons.AccountHolder;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;

public final class SubmitClickListener implements View.OnClickListener {
    public final MainScreen owner;
    public final EditText input;
    /**
     * A one-element array, so the flag set here is the same one SubmitFinisher receives.
     */
    public final boolean[] busy;
    public final ImageButton clearButton;
    public final Button submitButton;
    public final Dialog dialog;

    public SubmitClickListener(
            Dialog dialog,
            Button submitButton,
            EditText input,
            ImageButton clearButton,
            MainScreen owner,
            boolean[] busy
    ) {
        this.owner = owner;
        this.input = input;
        this.busy = busy;
        this.clearButton = clearButton;
        this.submitButton = submitButton;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainScreen ownerMain = owner;
        EditText editText = input;
        String captchaText = editText.getText().toString().trim();
        if (captchaText.isEmpty()) {
            return;
        }
        boolean[] isBusy = busy;
        // A click while busy[0] is true is ignored, so repeated taps enqueue no further requests
        // while the flag stays set.
        if (isBusy[0]) {
            return;
        }

        // The flag and the disabled controls are set before any request is made, so they are
        // locked on the error path too.
        isBusy[0] = true;
        EditText inputField = editText;
        inputField.setEnabled(false);
        ImageButton clear = clearButton;
        clear.setEnabled(false);
        Button submit = submitButton;
        submit.setEnabled(false);
        submit.setText(2131624416);

        SubmitFinisher finisher = new SubmitFinisher(dialog, submit, editText, clear, ownerMain, isBusy);

        HomeViewModel homeVm = ((NthbeActivity) ownerMain.modeStore.activity).viewModel;
        StateConsumer resultConsumer = new StateConsumer(2, finisher);
        if (!captchaText.trim().isEmpty() && captchaText.length() <= 300) {
            int requestId = homeVm.requestId;
            // The callback keeps the view model's requestId as it was at submit time.
            androidx.appcompat.widget.AccountRequestCallback callback = new androidx.appcompat.widget.AccountRequestCallback(homeVm, resultConsumer, requestId);
            NthbeNativeAccountBackend backend = (NthbeNativeAccountBackend) homeVm.accountBackend.value;
            AccountTask task = new AccountTask(backend, captchaText, callback, 2);
            AccountHolder.enqueue(backend.accountHolder, task, callback);
        } else {
            String message = homeVm.context().getString(captchaText.trim().isEmpty() ? R.string.support_message_size : R.string.support_message_length);
            homeVm.postToMain(new ErrorEvent(3, homeVm, message));
            // On this path the consumer is called at once with FALSE instead of through the
            // backend.
            resultConsumer.accept(Boolean.FALSE);
        }
    }
}
