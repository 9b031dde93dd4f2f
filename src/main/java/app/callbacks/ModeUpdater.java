/*
 * Consumer that applies a status change to an AppState. It optionally refreshes the profile from
 * the backend's current account, sets the current and previous status, clears traffic data unless
 * running, and optionally raises the no-backend dialog.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.R;
import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;
import com.evvivo.nthbe.android.nthbe.domain.RateSample;

import java.util.function.Consumer;

public final class ModeUpdater implements Consumer {

    public final MainViewModel controller;
    public final boolean notify;
    public final ConnectionState mode;
    public final boolean active;
    public final ConnectionState fallbackMode;
    public final boolean showError;
    public ModeUpdater(MainViewModel c, boolean m, ConnectionState b, boolean a, ConnectionState f, boolean e) {
        controller=c;
        notify=m;
        mode=b;
        active=a;
        fallbackMode=f;
        showError=e;
    }
    @Override
    public void accept(Object o) {
        AppState state=(AppState)o;
        if(notify){
            state.setProfile(controller.backendHolder.currentAccount());
        }
        state.status=mode;
        // lastStatus takes fallbackMode only when active; with active false it is STOPPED whatever
        // fallbackMode holds.
        state.lastStatus=active?fallbackMode:ConnectionState.STOPPED;
        // Checked after the assignment, so the new mode decides: any mode other than RUNNING drops
        // traffic and resets rate to ZERO.
        if(state.status!=ConnectionState.RUNNING){
            state.traffic=null;
            state.rate=RateSample.ZERO;
        }
        if(showError){
            state.setAccount(
                    controller.getApplication().getString(R.string.dialog_no_backend_title),
                    controller.getApplication().getString(R.string.dialog_no_backend_message),
                    null
            );
        }
    }
}
