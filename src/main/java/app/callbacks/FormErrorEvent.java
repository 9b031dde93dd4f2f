package app.callbacks;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

/**
 * A sign-in or registration form that cannot be sent: kind 2 the passwords do not match, any
 * other kind the email or password is blank. The text is shown as the error.
 */
public final class FormErrorEvent implements Consumer {
    public final MainViewModel model;
    public final int kind;

    public FormErrorEvent(MainViewModel model, int kind) {
        this.model = model;
        this.kind = kind;
    }

    @Override
    public void accept(Object o) {
        ((AppState) o).lastMessage = model.getApplication().getString(
                kind == 2 ? R.string.passwords_mismatch : R.string.credentials_required);
    }
}
