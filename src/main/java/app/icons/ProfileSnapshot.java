package app.icons;

import com.evvivo.nthbekit.NativeProfile;

/** A profile together with two associated long values. */
public final class ProfileSnapshot {
    /**
     * The long values are kept as passed, in the constructor's notAfter, notBefore order.
     */
    public final NativeProfile value;
    public final long after;
    public final long before;

    public ProfileSnapshot(NativeProfile profile, long notAfter, long notBefore) {
        this.value = profile;
        this.after = notAfter;
        this.before = notBefore;
    }
}
