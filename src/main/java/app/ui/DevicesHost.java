/*
 * Turns text typed into a query field into QueryAction updates handed to the view model's
 * postToMain. Mode 1 always posts with code 3; any other mode posts with code 2, and only when the
 * text differs from the current state's query, then schedules a refresh 250 ms later.
 */
package app.ui;

import app.actions.HomeViewModel;
import app.actions.QueryAction;
import app.wrapper.ModeStore;
import com.evvivo.nthbe.android.nthbe.NthbeActivity;

import java.util.Objects;

public final class DevicesHost implements TextConsumer {
    public final int mode;
    public final ModeStore activityHolder;

    public DevicesHost(ModeStore activityHolder, int mode) {
        this.mode = mode;
        this.activityHolder = activityHolder;
    }

    @Override
    public void accept(String query) {
        switch (mode) {
            case 1:
                {
                    HomeViewModel viewModel = ((NthbeActivity) activityHolder.target).viewModel;
                    viewModel.postToMain(new QueryAction(query, 3));
                    return;
                }
            default:
                {
                    HomeViewModel viewModel = ((NthbeActivity) activityHolder.target).viewModel;
                    // Objects.equals also copes with a null query on either side; unchanged text
                    // skips both the post and the scheduled refresh, so repeated callbacks with
                    // the same text do no work.
                    if (!Objects.equals(viewModel.currentState().query, query)) {
                        viewModel.postToMain(new QueryAction(query, 2));
                        viewModel.scheduleRefresh(250L);
                    }
                    return;
                }
        }
    }
}
