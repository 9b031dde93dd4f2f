/*
 * When metadata loads, stores the repo and a typeface builder made from it in the shared
 * LoaderState, then tells the owner it is ready. On failure it passes the error to the owner.
 */
package emoji.support;

import android.os.Build;

import com.evvivo.nthbekit.NthbeKitHelper;

/** Stores the loaded metadata in the loader state and reports the outcome to its owner. */
public final class FontLoaderCallback extends NthbeKitHelper {

    public final LoaderState mState;

    public FontLoaderCallback(LoaderState loaderState) {
        mState = loaderState;
    }

    @Override
    public void setLoadCallback(final MetadataRepo metadataRepo) {
        mState.repo = metadataRepo;
        // Must follow the repo assignment, because the builder is given mState.repo; the SDK check
        // only picks which helper call supplies the set.
        mState.builder = new FontTypefaceBuilder(
                mState.repo, mState.owner.context,
                mState.owner.handler,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? EmptySets.emptyIntArraySet()
                        : NthbeKitHelper.getEmojiConsistencySet());
        // Runs last, so the owner finds both repo and builder already in place when notified.
        mState.owner.onLoadReady();
    }

    @Override
    public void reportError(final Throwable throwable) {
        mState.owner.onError(throwable);
    }
}
