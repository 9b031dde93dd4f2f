/*
 * Delivers pages of servers to the server screen's pull-to-refresh list.
 */
package k0;

import com.calrito.lib.framework.activity.PuzzPTRListActivity;
import com.evvivo.nthbe.android.modules.servers.activity.PZServerActivity;
import com.evvivo.nthbe.android.modules.servers.model.PZServerDto;

import java.util.List;

/** A page of servers into the server list. */
public class ServerPageCallback extends PuzzPTRListActivity<PZServerDto>.PuzzPTRDataCallback<List<PZServerDto>> {

    public ServerPageCallback(PZServerActivity activity) {
        // As an inner class of the list activity, the callback needs its enclosing instance, and
        // activity.super() supplies it.
        activity.super();
    }

    @Override
    public void onPTRSuccess(List<PZServerDto> servers) {
    }

    @Override
    public void onPTRFailure(String errMsg, Object obj) {
    }
}
