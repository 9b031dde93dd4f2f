/*
 * Forwards each load outcome to a delegate and then shuts the executor down. The executor is shut
 * down whether the delegate returns or throws, and any throwable is rethrown afterward. The call
 * is therefore the last thing the executor accepts after a result is delivered.
 */
package emoji.support;

import com.evvivo.nthbekit.NthbeKitHelper;

import java.util.concurrent.ThreadPoolExecutor;

/** Shuts down the given executor after the delegate reports the result. */
public final class ShutdownCallback extends NthbeKitHelper {

    public final NthbeKitHelper mDelegate;
    public final ThreadPoolExecutor mExecutor;

    public ShutdownCallback(final NthbeKitHelper delegate,
            final ThreadPoolExecutor executor) {
        mDelegate = delegate;
        mExecutor = executor;
    }

    @Override
    public void setLoadCallback(final MetadataRepo metadataRepo) {
        ThreadPoolExecutor threadPoolExecutor = mExecutor;
        // Shutdown follows delegation on both paths, so the delegate runs before new submissions
        // are refused; shutdown still lets already queued tasks finish.
        try {
            mDelegate.setLoadCallback(metadataRepo);
            threadPoolExecutor.shutdown();
        } catch (Throwable th) {
            threadPoolExecutor.shutdown();
            throw th;
        }
    }

    @Override
    public void reportError(final Throwable throwable) {
        // Same ordering as for a successful load: deliver the error first, then stop the executor
        // even if delivery throws.
        ThreadPoolExecutor threadPoolExecutor = mExecutor;
        try {
            mDelegate.reportError(throwable);
            threadPoolExecutor.shutdown();
        } catch (Throwable th) {
            threadPoolExecutor.shutdown();
            throw th;
        }
    }
}
