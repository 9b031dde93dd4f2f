/*
 * Consumer that edits an AppState according to a kind fixed at construction. Kinds 0 to 6 write a
 * localized string from app resources into lastMessage or lastError, or set a title and message
 * pair through setAccount. Any other kind copies a freshly built state, marked running, into the
 * target.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.R;
import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

public final class MessageUpdater implements Consumer {
    public final int kind;
    public final MainViewModel controller;
    public MessageUpdater(MainViewModel c, int a) {
        kind=a;
        controller=c;
    }
    @Override
    public void accept(Object o) {
        int kind2=kind;
        // The argument must be an AppState; anything else throws ClassCastException.
        AppState state=(AppState)o;
        switch (kind2){
            case 0 -> state.lastMessage=controller.getApplication().getString(R.string.message_mode_failed);
            case 1 -> state.lastError=controller.getApplication().getString(R.string.status_connected);
            case 2 -> state.lastError=controller.getApplication().getString(R.string.status_disconnected);
            case 3 -> state.lastError=controller.getApplication().getString(R.string.status_connected);
            // setAccount gets a title, a message and a null third argument here, as in case 6.
            case 4 -> state.setAccount(
                    controller.getApplication().getString(R.string.dialog_vpn_permission_title),
                    controller.getApplication().getString(R.string.dialog_vpn_permission_message),
                    null
            );
            case 5 -> state.lastError=controller.getApplication().getString(R.string.status_reconnecting);
            case 6 -> state.setAccount(
                    controller.getApplication().getString(R.string.dialog_disconnect_title),
                    controller.getApplication().getString(R.string.dialog_disconnect_message),
                    null
            );
            // Any kind outside 0 to 6, for example 7 or -1, lands here.
            default -> {
                AppState build=controller.buildState();
                // running is set on the new state before copyState is called with the target and
                // the new state.
                build.running=true;
                MainViewModel.copyState(state,build);
            }
        }
    }
}
