/*
 * Handles outbound mode in two kinds. Kind 0 clears controller.outboundMode only if it still
 * equals this mode. Other kinds save to routing whether mode is APP_RULES, apply the mode through
 * NativeBridgeGateway, then post a ModeSelectionUpdate with 3.
 */
package app.actions;

import bridge.NativeBridgeGateway;

import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;

public final class OutboundModeTask implements Runnable { public final int kind; public final HomeViewModel controller; public final OutboundMode mode; public OutboundModeTask(HomeViewModel controller, OutboundMode mode, int kind) { this.kind = kind; this.controller = controller; this.mode = mode; } @Override public void run() { switch (kind) { case 0: if (controller.outboundMode == mode) controller.outboundMode = null; break; default: controller.currentState().routing.save(controller.getApplication(), mode == OutboundMode.APP_RULES); NativeBridgeGateway.applyMode(mode); controller.postToMain(new ModeSelectionUpdate(3, mode)); break; } } }
