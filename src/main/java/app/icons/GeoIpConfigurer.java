/*
 * Applies GeoIP settings through one of two paths, chosen by the constructor. Kind 0 treats the
 * input as a saved-profile id (Long) and calls the account's version client with its profile
 * storage and context. Kind 1 treats the input as a NativeProfile and passes the stored File
 * along. The account field holds the AccountCore in the first case and the File in the second.
 */
package app.icons;

import app.account.AccountCore;
import com.evvivo.nthbekit.NativeProfile;
import com.evvivo.nthbekit.NativeVersionClient;

import java.io.File;
import java.util.function.Function;

/** Applies GeoIP settings either to a saved account profile or, with a file,
    to a given profile. */
public final class GeoIpConfigurer implements Function<Object, Object> {
    public final int kind;
    public final Object account;
    public final boolean enabled;
    public final String after;
    public final int before;

    /**
     * Builds the kind 0 path, which works on a saved profile.
     */
    public GeoIpConfigurer(AccountCore holder, boolean isEnabled, String country, int lastUpdate) {
        kind = 0;
        account = holder;
        this.enabled = isEnabled;
        this.after = country;
        this.before = lastUpdate;
    }

    /**
     * Builds the kind 1 path, which works on a given profile.
     */
    public GeoIpConfigurer(boolean isEnabled, String country, int lastUpdate, File key) {
        kind = 1;
        this.enabled = isEnabled;
        this.after = country;
        this.before = lastUpdate;
        this.account = key;
    }

    @Override
    public Object apply(Object input) {
        // Any kind other than 0 takes the profile path.
        switch (kind) {
            case 0: {
                AccountCore account = (AccountCore) this.account;
                return account.versionClient.configureSavedGeoIP((Long) input, account.profileStorage, account.context,
                    enabled, after, before);
            }
            default: {
                File key = (File) this.account;
                return ((NativeProfile) input).configureGeoIP(enabled, after, before, key);
            }
        }
    }
}
