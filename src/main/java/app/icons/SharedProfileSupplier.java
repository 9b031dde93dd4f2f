/*
 * Gets the shared account for the application context and makes sure it is ready. Under the
 * account's lock, it checks authentication and loads the profile using the second element of the
 * session owner's snapshot. The conversion to rules then runs outside the lock.
 */
package app.icons;

import app.account.AccountCore;
import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbekit.NativeProfile;

import java.util.function.Supplier;

/** Loads the shared account's profile and converts it, closing the profile afterwards. */
public final class SharedProfileSupplier implements Supplier<ServerSummary> {
    @Override
    public ServerSummary get() {
        AccountCore holder = NthbeNativeAccountBackend.getSharedAccount(NthbeApplication.appContext);
        AccountCore.ensureReady(holder);
        NativeProfile local;
        synchronized (holder) {
            // An unauthenticated account throws here, before any profile is loaded.
            if (!holder.isAuthenticated())
                throw new IllegalStateException("Shared account is not authenticated");
            local = holder.versionClient.loadProfile(holder.sessionOwner.snapshot()[1], holder.profileStorage);
        }
        // try-with-resources closes the loaded profile even when toRules throws.
        try (local) {
            return NthbeNativeRuntimeBridge.toRules(local);
        }
    }
}
