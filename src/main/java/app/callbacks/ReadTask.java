/*
 * Runnable whose kind selects one of two reads. Kind 0 loads mesh state from the settings store.
 * Any other kind calls a reflected static no-argument method for rule hit counts. Either result is
 * posted to the main handler in a PostTask carrying the caller's index and tag 3 or 5.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.LongMap;
import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReadTask implements Runnable {
    public final int kind;
    public final MainViewModel controller;
    public final int index;
    public ReadTask(MainViewModel c, int i, int a) {
        kind=a;
        controller=c;
        index=i;
    }
    @Override
    public void run() {
        switch (kind){
            case 0 -> {
                DownloadState state=controller.settingsStore.loadMesh();
                controller.mainHandler.post(new PostTask(controller,index,state,3));
            }
            default -> {
                Method method=controller.settingsStore.ruleHitsMethod;
                LongMap value;
                // A missing method or a failed call both yield LongMap.EMPTY; only a method that
                // itself returns null passes null on.
                if(method==null){
                    value=LongMap.EMPTY;
                }else{
                    try{
                        // null argument array: the method takes no parameters
                        value=(LongMap)method.invoke(null,(Object[])null);
                    }catch (IllegalAccessException|InvocationTargetException|ClassCastException ignored){
                        value=LongMap.EMPTY;
                    }
                }
                // Posted whether or not the reflected call succeeded.
                controller.mainHandler.post(new PostTask(controller,index,value,5));
            }
        }
    }
}
