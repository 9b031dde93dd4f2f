/*
 * Removes a mesh device through a reflectively invoked static entry point on the gateway, then
 * refreshes mesh state and posts the outcome to the main handler as an ErrorDispatchTask. When
 * enabled, the if-down variant is called with an extra TRUE argument, and the blocked-device list
 * is re-read only if it returns 0. Otherwise the plain removal is called and the list sent on is
 * null.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import runtime.NthbeBridgeGateway;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * The failure text is null when rc is 0. When enabled and rc is -8, it uses plainFormat with only
 * the label; in every other case it uses codeFormat with the label and rc, so rc -5 becomes
 * codeFormat filled with label and -5. Exceptions from invoke are swallowed, which leaves rc at
 * -5.
 */
public final class NativeCheckTask implements Runnable { public final HomeViewModel controller; public final boolean enabled; public final String address; public final String label; public final String codeFormat; public final String plainFormat; public NativeCheckTask(HomeViewModel controller, boolean enabled, String address, String label, String codeFormat, String plainFormat) { this.controller = controller; this.enabled = enabled; this.address = address; this.label = label; this.codeFormat = codeFormat; this.plainFormat = plainFormat; } @Override public void run() { final HomeViewModel self = controller; final NthbeBridgeGateway gateway = self.deviceSettings; /* -100: entry point missing; -5: call failed or returned no Integer */ int rc = -5; if (enabled) { final Method method = gateway.removeMeshDeviceIfDownMethod; if (method != null) { try { Object result = method.invoke(null, gateway.nativeHandle(), address, Boolean.TRUE); if (result instanceof Integer) rc = (Integer) result; } catch (IllegalAccessException | InvocationTargetException e) { } } else { rc = -100; } } else { final Method method = gateway.removeMeshDeviceMethod; if (method != null) { try { Object result = method.invoke(null, gateway.nativeHandle(), address); if (result instanceof Integer) rc = (Integer) result; } catch (IllegalAccessException | InvocationTargetException e) { } } else { rc = -100; } } final DownloadState data = gateway.refreshMesh(); final List<String> denied = (enabled && rc == 0) ? gateway.listBlockedMeshDevices() : null; final String failure = (rc == 0) ? null : ((enabled && rc == -8) ? String.format(Locale.ROOT, plainFormat, label) : String.format(Locale.ROOT, codeFormat, label, rc)); self.mainHandler.post(new ErrorDispatchTask(self, data, denied, failure, rc)); }
}
