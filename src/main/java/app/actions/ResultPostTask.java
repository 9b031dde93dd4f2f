/*
 * Loads data from the device gateway and posts it to the main handler in a ResultDelivery carrying
 * code. Kind 0 sends the DownloadState from loadMesh with 4, and other kinds send the rule-hit
 * LongMap with 3.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;
import com.evvivo.nthbe.android.nthbe.domain.LongMap;

import results.ResultDelivery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * ruleHitsMethod is invoked as a static method with no arguments. A missing method, a thrown
 * invoke exception or a result that is not a LongMap all yield LongMap.EMPTY.
 */
public final class ResultPostTask implements Runnable { public final int kind; public final HomeViewModel controller; public final int code; public ResultPostTask(HomeViewModel controller, int code, int kind) { this.kind = kind; this.controller = controller; this.code = code; } @Override public void run() { switch (kind) { case 0: final HomeViewModel controller = this.controller; final DownloadState data = controller.deviceSettings.loadMesh(); controller.mainHandler.post(new ResultDelivery(controller, code, data, 4)); break; default: final HomeViewModel controller2 = this.controller; final Method method = controller2.deviceSettings.ruleHitsMethod; LongMap data2; /* falls back to the empty map when the entry point is missing or fails */ if (method == null) { data2 = LongMap.EMPTY; } else { try { data2 = (LongMap) method.invoke(null, (Object[]) null); } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) { data2 = LongMap.EMPTY; } } controller2.mainHandler.post(new ResultDelivery(controller2, code, data2, 3)); break; } }
}
