/*
 * Runnable that posts a ListStatusConsumer built from the mesh snapshot, blocked list, result
 * code, tag and message to the controller, then calls refreshFeatures when the code is -13.
 */
package app.callbacks;

import com.evvivo.nthbe.android.nthbe.domain.DownloadState;

import java.util.List;

public final class ResultDispatcher implements Runnable {
    public final MainViewModel controller;
    public final DownloadState state;
    public final List items;
    public final int code;
    public final String tag;
    public final String message;
    public ResultDispatcher(MainViewModel c, DownloadState s, List i, int code2, String t, String m) {
        controller=c;
        state=s;
        items=i;
        code=code2;
        tag=t;
        message=m;
    }
    @Override
    public void run() {
        controller.postToMain(new app.actions.ListStatusConsumer(state,items,code,tag,message));
        if(code==-13){
            controller.refreshFeatures();
        }
    }
}
