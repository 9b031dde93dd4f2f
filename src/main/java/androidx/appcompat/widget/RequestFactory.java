package androidx.appcompat.widget;

import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeSessionOwner;
import com.evvivo.nthbekit.TunConfigurer;
import com.evvivo.nthbekit.TunProfileConfigurer;
import com.evvivo.nthbekit.VpnBuilderConfigurer;

import java.io.File;

/**
 * One VPN interface as NativeVpnService.createBuilder gives it to the start task (the program
 * names it in this package): b is the profile's MTU, c sets up the VpnService.Builder and d
 * attaches the profile to the new tun.
 */
public final class RequestFactory {
    public final int b;
    public final VpnBuilderConfigurer c;
    public final TunConfigurer d;

    /** A profile attached as it is, with its FakeDNS store in fakeDnsDir (null for none). */
    public RequestFactory(NativeProfile profile, NativeSessionOwner owner, File fakeDnsDir,
                          VpnBuilderConfigurer builder) {
        b = profile.mtu();
        c = builder;
        d = tun -> tun.applyProfile(profile, owner, fakeDnsDir);
    }

    /** An account profile of the session token on line lineId. */
    public RequestFactory(NativeProfile profile, NativeSessionOwner owner, long token, long lineId,
                          File fakeDnsDir, VpnBuilderConfigurer builder) {
        b = profile.mtu();
        c = builder;
        d = new TunProfileConfigurer(profile, owner, token, lineId, fakeDnsDir);
    }
}
