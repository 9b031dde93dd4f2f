package app.ui;

import java.util.function.Consumer;

import app.callbacks.MainViewModel;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.AppState;

/**
 * A sign-in form error put into the state's error message (AppState.lastMessage), which the form
 * shows: kind 2 is a password confirmation that does not match, any other kind missing fields.
 */
public final class FormErrorEvent implements Consumer {
    public final MainViewModel model;
    public final int kind;

    public FormErrorEvent(MainViewModel model, int kind) {
        this.model = model;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        ((AppState) value).lastMessage = model.getApplication().getString(
                kind == 2 ? R.string.passwords_mismatch : R.string.credentials_required);
    }
}
