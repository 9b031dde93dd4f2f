/*
 * Fetches a TrafficSnapshot through a reflective static call that takes three filter enums plus a
 * name and port. It then posts a ResultDelivery built from the controller, timeout, snapshot and 5
 * to the main handler.
 */
package app.actions;

import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;

import results.ResultDelivery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The enums are passed by ordinal, so reordering constants in ConnectionFilter, RouteAction or
 * StatusFilter changes the integers the callee receives. A missing method, a failed invoke or a
 * result that is not a TrafficSnapshot all deliver a null snapshot, so the receiver has to accept
 * null.
 */
public final class ReflectiveCallTask implements Runnable { public final HomeViewModel controller; public final ConnectionFilter protocol; public final RouteAction security; public final StatusFilter direction; public final String name; public final int port; public final int timeout; public ReflectiveCallTask(HomeViewModel controller, ConnectionFilter protocol, RouteAction security, StatusFilter direction, String name, int port, int timeout) { this.controller = controller; this.protocol = protocol; this.security = security; this.direction = direction; this.name = name; this.port = port; this.timeout = timeout; } @Override public void run() { final ConnectionFilter protocol = this.protocol; final RouteAction security = this.security; final StatusFilter direction = this.direction; final String name = this.name; final int port = this.port; final HomeViewModel controller = this.controller; final Method method = controller.deviceSettings.snapshotMethod; TrafficSnapshot snapshot = null; /* stays null when the entry point is missing or fails */ if (method != null) { try { snapshot = (TrafficSnapshot) method.invoke(null, protocol.ordinal(), security.ordinal(), direction.ordinal(), name, port); } catch (IllegalAccessException | InvocationTargetException | ClassCastException e) { } } controller.mainHandler.post(new ResultDelivery(controller, timeout, snapshot, 5)); }
}
