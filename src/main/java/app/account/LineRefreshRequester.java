/*
 * Builds a line-refresh request from the account's version client, but only while the account's
 * generation still equals the one captured at construction. The request is recorded as the
 * account's active request. If the generation moved during preparation, the request is cancelled,
 * so a superseded refresh does not proceed. Both the stale case and the case where no refresh is
 * due surface as IllegalStateException.
 */
package app.account;

import com.evvivo.nthbekit.NativeVersionClient;

import app.icons.RequestFactory;
import app.icons.VpnSocketProtector;

// 刷新
public final class LineRefreshRequester implements RequestFactory {

    public final AccountCore deployment;
    public final long generation, last, currentIp;
    public final int appKey;
    public final double ratio; // 比例

    public LineRefreshRequester(
            AccountCore deployment, 
            long generation, long last, long currentIp, int appKey, double ratio
    ) {
        this.deployment = deployment;
        this.generation = generation;
        this.last = last;
        this.currentIp = currentIp;
        this.appKey = appKey;
        this.ratio = ratio;
    }

    @Override
    public NativeVersionClient.Request createRequest(
            NativeVersionClient.Transport transport, String[] keys, String[] values
    ) {
        var deployment = this.deployment;
        var generation = this.generation;
        var last = this.last;
        var currentIp = this.currentIp;
        var appKey = this.appKey;
        var ratio = this.ratio;
        // Checked before any work, so a stale factory prepares nothing.
        if (deployment.generation.get() != generation) {
            // 不匹配
            throw new IllegalStateException("Line refresh gave way");
        }
        
        var request = deployment.versionClient.prepareLineRefresh(
                last, currentIp, appKey, deployment.profileStorage, ratio, 
                transport, new VpnSocketProtector(), keys, values);
        // A null result from prepareLineRefresh means no refresh is needed.
        if (request == null)
            // 已无需刷新
            throw new IllegalStateException("Line refresh no longer due");

        // The request is stored first and the generation is then read again. A change between the
        // first check and the store therefore still cancels the request, which is returned anyway.
        deployment.activeRequest.set(request);
        if (deployment.generation.get() != generation) request.cancel();
        return request;
    }
}
