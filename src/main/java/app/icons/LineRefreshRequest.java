/*
 * Builds a line-refresh request for one line, but only while the account's lineVersion still
 * equals the version captured at construction. It checks the version, prepares the request, stores
 * it in the account's activeRequest, and checks the version again. The request is cancelled if the
 * version moved on during preparation.
 */
package app.icons;

import com.evvivo.nthbekit.NativeVersionClient;

import java.util.concurrent.atomic.AtomicLong;

/** Prepares a line-refresh request while the account's line version still matches,
    cancelling it if the version moves on meanwhile. */
public final class LineRefreshRequest implements RequestFactory {
    public final AccountHolder account;
    public final long expectedVersion;
    public final long lineId;
    public final long lineSequence;
    public final int lineKind;
    public final double lineRatio;

    public LineRefreshRequest(AccountHolder account, long version, long lineId, long sequence, int kind, double ratio) {
        this.account = account;
        this.expectedVersion = version;
        this.lineId = lineId;
        this.lineSequence = sequence;
        this.lineKind = kind;
        this.lineRatio = ratio;
    }

    @Override
    public NativeVersionClient.Request createRequest(NativeVersionClient.Transport transport, String[] available, String[] mask) {
        AccountHolder account = this.account;
        AtomicLong version = account.lineVersion;
        // The version already changed before preparation, so this throws instead of building a
        // stale request.
        if (version.get() != expectedVersion)
            throw new IllegalStateException("Line refresh gave way");
        long sequence = this.lineSequence;
        NativeVersionClient.Request request = account.client.prepareLineRefresh(lineId, sequence, lineKind,
            account.dataDir, lineRatio, transport, new MeshRuntimeParams(), available, mask);
        // A null from prepareLineRefresh means the refresh is no longer needed; it is reported as
        // an exception.
        if (request == null)
            throw new IllegalStateException("Line refresh no longer due");
        // Recorded before the second check, so a version change during preparation is still
        // caught. The cancelled request is returned, not thrown.
        account.activeRequest.set(request);
        if (version.get() != expectedVersion)
            request.cancel();
        return request;
    }
}
