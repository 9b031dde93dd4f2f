/*
 * Runs one of two reflective mesh calls, chosen by which constructor was used. Kind 0 invokes
 * unblockMeshDeviceMethod and kind 1 invokes selectMeshRelayMethod. Both pass the gateway's native
 * handle and time, and turn the result into an int code. Both then re-read gateway state and post
 * a follow-up task carrying that code and tag to the main handler.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.EntryList;

import runtime.NthbeBridgeGateway;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Kind 0 reads the blocked list before refreshMesh and sends both to ResultDispatchTask, with
 * payload cast to String as the message. Kind 1 reads the relay pool and hands it, the code, time,
 * tag and the payload cast to EntryList to SaveRunnable. Each cast relies on the constructor that
 * set kind, so payload type and kind must stay paired.
 */
public final class NativeQueryTask implements Runnable { public final int kind; public final HomeViewModel controller; public final long time; public final Object payload; public final String tag; public NativeQueryTask(HomeViewModel controller, long time, String tag, String line) { kind = 0; this.controller = controller; this.time = time; this.tag = tag; payload = line; } public NativeQueryTask(HomeViewModel controller, long time, EntryList localContacts, String tag) { kind = 1; this.controller = controller; this.time = time; payload = localContacts; this.tag = tag; } @Override public void run() { switch (kind) { case 0: { final HomeViewModel self = controller; final NthbeBridgeGateway gateway = self.deviceSettings; final Method method = gateway.unblockMeshDeviceMethod; int rc; /* -100: entry point missing; -5: call failed or returned no Integer */ if (method == null) { rc = -100; } else { rc = -5; try { Object result = method.invoke(null, gateway.nativeHandle(), time); if (result instanceof Integer) rc = (Integer) result; } catch (IllegalAccessException | InvocationTargetException e) { } } final List<String> denied = gateway.listBlockedMeshDevices(); final DownloadState data = gateway.refreshMesh(); self.mainHandler.post(new ResultDispatchTask(self, data, denied, rc, tag, (String) payload)); break; } default: { final HomeViewModel controller = this.controller; final NthbeBridgeGateway gateway = controller.deviceSettings; final Method method = gateway.selectMeshRelayMethod; int rc; if (method == null) { rc = -100; } else { rc = -5; try { Object result = method.invoke(null, gateway.nativeHandle(), time); if (result instanceof Integer) rc = (Integer) result; } catch (IllegalAccessException | InvocationTargetException e) { } } final EntryList data = gateway.meshRelayPool(); controller.mainHandler.post(new SaveRunnable(controller, data, rc, (EntryList) payload, time, tag)); break; } } }
}
