/*
 * Forwards a string result to the main view model, with the handling chosen by the discriminator.
 */
package app.ui;

import app.callbacks.DomainAction;
import app.callbacks.MainViewModel;
import app.dispatch.TaggedDispatcher;

import com.evvivo.nthbe.android.nthbe.NthbeActivity;

import java.util.Objects;

public final class ErrorCallback implements ResultCallback {
    public final int discriminator;
    public final TaggedDispatcher owner;

    public ErrorCallback(TaggedDispatcher dispatcher, int kind) {
        this.discriminator = kind;
        this.owner = dispatcher;
    }

    @Override
    public void accept(String str) {
        switch (discriminator) {
            case 1:
                MainViewModel mainViewModel2 = ((NthbeActivity) owner.target).viewModel;
                // Kind 1 always posts the string as domain action 3.
                mainViewModel2.postToMain(new DomainAction(str, 3));
                return;
            default:
                MainViewModel mainViewModel = ((NthbeActivity) owner.target).viewModel;
                // Any other kind acts only when the string differs from the current state's query.
                // It then posts action 2 and schedules a refresh with 250 as its delay; an
                // unchanged query posts and schedules nothing.
                if (!Objects.equals(mainViewModel.currentState().query, str)) {
                    mainViewModel.postToMain(new DomainAction(str, 2));
                    mainViewModel.scheduleRefresh(250L);
                    return;
                }
                return;
        }
    }
}
