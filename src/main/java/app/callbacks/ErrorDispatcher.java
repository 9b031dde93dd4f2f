/*
 * Runnable built by StatusSupplier that posts a StateUpdater2 to the controller to apply the mesh
 * snapshot, optional list and message, then calls refreshFeatures when the code is -13.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.List;

public final class ErrorDispatcher implements Runnable {
    public final MainViewModel controller;
    public final DownloadState state;
    public final List items;
    public final String message;
    public final int code;
    public ErrorDispatcher(MainViewModel c, DownloadState s, List i, String m, int code2) {
        controller=c;
        state=s;
        items=i;
        message=m;
        code=code2;
    }
    @Override
    public void run() {
        // Kind 0 makes StateUpdater2 read the message argument as a String for lastMessage.
        controller.postToMain(new StateUpdater2(state,items,message,0));
        if(code==-13){
            controller.refreshFeatures();
        }
    }
}
