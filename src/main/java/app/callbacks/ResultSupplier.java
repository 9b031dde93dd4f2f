/*
 * Supplier that runs one of two reflected mesh backend calls for a device key and returns the
 * follow-up Runnable carrying the result. The constructor overload fixes the kind. The EntryList
 * form selects a relay and yields a ReconnectTask with the relay pool read afterwards. The String
 * form unblocks the key and yields a ResultDispatcher with the blocked list and mesh state read
 * afterwards.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.EntryList;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

public final class ResultSupplier implements Supplier {
    public final MainViewModel owner;
    public final long key;
    /**
     * Holds the message String for kind 0 or the EntryList for kind 1; get casts it back according
     * to kind.
     */
    public final Object extra;
    public final String tag;
    public final int kind;
    public ResultSupplier(MainViewModel o, long k, EntryList e, String t) {
        kind=1;
        owner=o;
        key=k;
        extra=e;
        tag=t;
    }
    public ResultSupplier(MainViewModel o, long k, String t, String m) {
        kind=0;
        owner=o;
        key=k;
        tag=t;
        extra=m;
    }
    @Override
    public Object get() {
        return switch (kind){
            case 0-> {
                // -100: backend method unavailable, -5: call failed or returned no Integer
                int code=-100;
                Method method=owner.settingsStore.unblockMeshDeviceMethod;
                if(method!=null){
                    try{
                        Object value=method.invoke(null,owner.settingsStore.getMeshDeviceName(),key);
                        // Any non-Integer return, null included, becomes -5; an Integer return
                        // such as 0 is passed through as the code.
                        code=(value instanceof Integer number)?number:-5;
                    }catch (IllegalAccessException|InvocationTargetException ignored){
                        code=-5;
                    }
                }
                // These snapshots are read after the call whether it succeeded or not, so the
                // dispatcher carries the store's state after the attempt.
                List itemsSnapshot=owner.settingsStore.listBlockedMeshDevices();
                DownloadState statusSnapshot=owner.settingsStore.refreshMesh();
                yield new ResultDispatcher(owner,statusSnapshot,itemsSnapshot,code,tag,(String)extra);
            }
            default -> {
                int code2=-100;
                Method method2=owner.settingsStore.selectMeshRelayMethod;
                if(method2!=null){
                    try{
                        Object value2=method2.invoke(null,owner.settingsStore.getMeshDeviceName(),key);
                        // Same mapping as the unblock branch: an Integer is kept, anything else
                        // becomes -5, and -100 remains when the method is missing.
                        code2=(value2 instanceof Integer number2)?number2:-5;
                    }catch (IllegalAccessException|InvocationTargetException ignored){
                        code2=-5;
                    }
                }
                EntryList selectionSnapshot=owner.settingsStore.meshRelayPool();
                yield new ReconnectTask(owner,selectionSnapshot,code2,(EntryList)extra,key,tag);
            }
        };
    }
}
