/*
 * Writes a connection state change into AppState. It refreshes the profile from backendHolder only
 * when enabled, and calls setAccount with two application strings and null when alert is set.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.AppState;
import com.evvivo.nthbe.android.nthbe.domain.RateSample;
import com.evvivo.nthbe.android.nthbe.domain.ConnectionState;

import java.util.function.Consumer;

/**
 * Status becomes fallbackState only when active, otherwise STOPPED. Any vpnState other than
 * RUNNING also clears traffic and resets rate to RateSample.ZERO, so a STOPPED state with active
 * true still records fallbackState in status.
 */
public final class StateUpdateConsumer implements Consumer { public final HomeViewModel controller; public final boolean enabled; public final ConnectionState state; public final boolean active; public final ConnectionState fallbackState; public final boolean alert; public StateUpdateConsumer(HomeViewModel controller, boolean enabled, ConnectionState state, boolean active, ConnectionState fallbackState, boolean alert) { this.controller = controller; this.enabled = enabled; this.state = state; this.active = active; this.fallbackState = fallbackState; this.alert = alert; } @Override public void accept(Object obj) { AppState appState = (AppState) obj; if (enabled) { appState.setProfile(controller.backendHolder.currentProfile()); } appState.vpnState = state; appState.status = active ? fallbackState : ConnectionState.STOPPED; if (state != ConnectionState.RUNNING) { appState.traffic = null; appState.rate = RateSample.ZERO; } if (alert) appState.setAccount(controller.getApplication().getString(2131624408), controller.getApplication().getString(2131624407), null); }
}
