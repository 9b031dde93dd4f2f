/*
 * Supplier that removes a mesh device by address through one of two reflected backend methods and
 * returns an ErrorDispatcher with the outcome. useAltMode picks the scoped variant, which also
 * passes Boolean.TRUE and, on success, re-reads the blocked device list. A non-zero code becomes a
 * message formatted from one of two patterns.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public final class StatusSupplier implements Supplier {
    public final MainViewModel owner;
    public final boolean useAltMode;
    public final String address;
    public final String value;
    public final String messageWithCode;
    public final String messageDefault;
    public StatusSupplier(MainViewModel o, boolean alt, String a, String v, String m1, String m2) {
        owner=o;
        useAltMode=alt;
        address=a;
        value=v;
        messageWithCode=m1;
        messageDefault=m2;
    }
    @Override
    public Object get() {
        // -100: backend method unavailable, -5: call failed or returned no Integer
        int code=-5;
        try{
            // A missing method gives -100, and a failed call or non-Integer return gives -5; a
            // scoped call returning 0 keeps code 0.
            if(useAltMode){
                Method method=owner.settingsStore.removeMeshDeviceScopedMethod;
                if(method!=null){
                    Object value2=method.invoke(null,owner.settingsStore.getMeshDeviceName(),address,Boolean.TRUE);
                    code=(value2 instanceof Integer n)?n:-5;
                }else{
                    code=-100;
                }
            }else{
                Method method2=owner.settingsStore.removeMeshDeviceMethod;
                if(method2!=null){
                    Object result=method2.invoke(null,owner.settingsStore.getMeshDeviceName(),address);
                    code=(result instanceof Integer r)?r:-5;
                }else{
                    code=-100;
                }
            }
        }catch (IllegalAccessException|InvocationTargetException ignored){
            code=-5;
        }
        // Mesh state is re-read after every attempt, failures included.
        DownloadState connSnapshot=owner.settingsStore.refreshMesh();
        boolean itemsAvailable=useAltMode&&code==0;
        // items stays null unless the scoped call returned 0, so StateUpdater2 then leaves the
        // routed list as it was.
        List items=itemsAvailable?owner.settingsStore.listBlockedMeshDevices():null;
        String message=null;
        // Code 0 leaves message null, so no lastMessage is written.
        if(code!=0){
            boolean shouldFallback=(code==0)||(useAltMode&&code==-8);
            // A scoped -8 formats messageDefault with value alone; any other non-zero code, for
            // example -100, formats messageWithCode with value and code.
            if(shouldFallback){
                message=String.format(Locale.ROOT,messageDefault,value);
            }else{
                message=String.format(Locale.ROOT,messageWithCode,value,code);
            }
        }
        return new ErrorDispatcher(owner,connSnapshot,items,message,code);
    }
}
