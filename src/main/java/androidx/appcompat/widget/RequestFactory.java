package androidx.appcompat.widget;

import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeSessionOwner;
import com.evvivo.nthbekit.TunConfigurer;
import com.evvivo.nthbekit.TunProfileConfigurer;
import com.evvivo.nthbekit.VpnBuilderConfigurer;

import java.io.File;

/**
 * One VPN interface as NativeVpnService.createBuilder gives it to the start task (the program
 * names it in this package): the profile's MTU, what sets up the VpnService.Builder and what
 * attaches the profile to the new tun.
 */
public final class RequestFactory {
    public final int mtu;
    public final VpnBuilderConfigurer builderConfigurer;
    public final TunConfigurer tunConfigurer;

    /** A profile attached as it is, with its FakeDNS store in fakeDnsDir (null for none). */
    public RequestFactory(NativeProfile profile, NativeSessionOwner owner, File fakeDnsDir,
                          VpnBuilderConfigurer builder) {
        mtu = profile.mtu();
        builderConfigurer = builder;
        tunConfigurer = tun -> tun.applyProfile(profile, owner, fakeDnsDir);
    }

    /** An account profile of the session token on line lineId. */
    public RequestFactory(NativeProfile profile, NativeSessionOwner owner, long token, long lineId,
                          File fakeDnsDir, VpnBuilderConfigurer builder) {
        mtu = profile.mtu();
        builderConfigurer = builder;
        tunConfigurer = new TunProfileConfigurer(profile, owner, token, lineId, fakeDnsDir);
    }
}
