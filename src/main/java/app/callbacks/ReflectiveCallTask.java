/*
 * Runnable that asks the backend for a traffic snapshot through a reflected static method. It
 * passes the three filters as ordinals plus the name and level. It then posts the snapshot, or
 * null, to the main handler in a PostTask tagged 4 with the callback id.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.ConnectionFilter;
import com.evvivo.nthbe.android.nthbe.domain.RouteAction;
import com.evvivo.nthbe.android.nthbe.domain.TrafficSnapshot;
import com.evvivo.nthbe.android.nthbe.domain.StatusFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveCallTask implements Runnable {
    public final MainViewModel controller;
    public final ConnectionFilter type;
    public final RouteAction status;
    public final StatusFilter mode;
    public final String name;
    public final int level;
    public final int callbackId;
    public ReflectiveCallTask(MainViewModel c, ConnectionFilter f, RouteAction s, StatusFilter m, String t, int l, int a) {
        controller=c;
        type=f;
        status=s;
        mode=m;
        name=t;
        level=l;
        callbackId=a;
    }
    @Override
    public void run() {
        TrafficSnapshot outcome=null;
        Method method=controller.settingsStore.snapshotMethod;
        if(method!=null){
            try{
                // Enums cross as ordinal ints, so reordering ConnectionFilter, RouteAction or
                // StatusFilter constants changes what the backend receives; a null filter throws
                // NullPointerException here, outside the catch.
                outcome=(TrafficSnapshot)method.invoke(null,type.ordinal(),status.ordinal(),mode.ordinal(),name,level);
            }catch (IllegalAccessException|InvocationTargetException|ClassCastException ignored){
                outcome=null;
            }
        }
        // Posted even when outcome is null, so the receiving PostTask sees a missing snapshot as
        // null.
        controller.mainHandler.post(new PostTask(controller,callbackId,outcome,4));
    }
}
