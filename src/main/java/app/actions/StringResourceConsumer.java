/*
 * Updates AppState from application string resources chosen by kind 0 to 6. Any other kind
 * replaces the state with one rebuilt by the controller.
 */
package app.actions;

import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.nthbe.domain.AppState;

import java.util.function.Consumer;

/**
 * Kind 0 writes lastMessage, kinds 1, 2, 3 and 5 write lastError, and kinds 4 and 6 call
 * setAccount with a title string, a body string and null. The default branch takes
 * controller.buildState(), sets running to true on it, and passes both it and the given appState
 * to HomeViewModel.copyState.
 */
public final class StringResourceConsumer implements Consumer { public final int kind; public final HomeViewModel controller; public StringResourceConsumer(HomeViewModel controller, int kind) { this.kind = kind; this.controller = controller; } @Override public void accept(Object obj) { AppState appState = (AppState) obj; switch (kind) { case 0: appState.lastMessage = controller.getApplication().getString(2131624333); break; case 1: appState.lastError = controller.getApplication().getString(2131624133); break; case 2: appState.lastError = controller.getApplication().getString(2131624135); break; case 3: appState.lastError = controller.getApplication().getString(2131624133); break; case 4: appState.setAccount(controller.getApplication().getString(R.string.delete_account_title), controller.getApplication().getString(2131624132), null); break; case 5: appState.lastError = controller.getApplication().getString(R.string.capture_share_failed); break; case 6: appState.setAccount(controller.getApplication().getString(R.string.diagnostics_share_failed_title), controller.getApplication().getString(R.string.diagnostics_share_failed_message), null); break; default: AppState builtState = controller.buildState(); builtState.running = true; HomeViewModel.copyState(appState, builtState); break; } }
}
