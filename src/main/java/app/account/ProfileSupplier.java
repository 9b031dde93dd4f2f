/*
 * Gets the shared account, ensures it is ready, and loads its current profile under the account's
 * lock after checking authentication. It then converts the profile into a ServerSummary and closes
 * the native profile. An unauthenticated account raises IllegalStateException.
 */
package app.account;

import com.evvivo.nthbe.android.application.NthbeApplication;
import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbe.android.core.NthbeNativeRuntimeBridge;
import com.evvivo.nthbe.android.nthbe.domain.ServerSummary;
import com.evvivo.nthbekit.NativeProfile;

import java.util.function.Supplier;

// 加载共享账户的当前配置，并转换为显示偏好
public final class ProfileSupplier implements Supplier<ServerSummary> {

    @Override
    public ServerSummary get() {
        var deployment = NthbeNativeAccountBackend.getSharedAccount(
                NthbeApplication.appContext);
        AccountCore.ensureReady(deployment);
        NativeProfile profile;
        // Holding the account's lock makes the authentication check and the load see the same
        // state. The second element of the session owner's snapshot is passed to loadProfile.
        synchronized (deployment) {
            if (!deployment.isAuthenticated()) {
                throw new IllegalStateException("Shared account is not authenticated");
            }
            profile = deployment.versionClient.loadProfile(
                    deployment.sessionOwner.snapshot()[1],
                    deployment.profileStorage
            );
        }
        // try-with-resources closes the native profile even if toRules throws.
        try (NativeProfile loaded = profile) {
            return NthbeNativeRuntimeBridge.toRules(loaded);
        }
    }
}
