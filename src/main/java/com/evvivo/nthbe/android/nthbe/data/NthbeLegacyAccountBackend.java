/*
 * Adapts the account calls of the older data manager singleton to the account backend interface.
 * Login and register pack the email and password into DTOs, and each request hands the data
 * manager a callback wrapper that reports the legacy result to the caller's callback. Sign-in
 * state is not stored here; it is rebuilt from the current user on each query through
 * NthbeRepository.
 */
package com.evvivo.nthbe.android.nthbe.data;

import android.content.Context;

import com.calrito.lib.kit.network.PuzzNetworkService;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.application.PuzzDataCallback;
import com.evvivo.nthbe.android.modules.start.model.LoginDto;
import com.evvivo.nthbe.android.modules.start.model.RegisterDto;
import com.evvivo.nthbe.android.nthbe.domain.NthbeServer;
import com.evvivo.nthbe.android.nthbe.domain.NthbeSession;
import com.evvivo.nthbe.android.nthbe.domain.OutboundMode;

import java.util.List;

/**
 * Adapts the old {@link NthbeDataManager} account APIs to the {@link NthbeAccountBackend} interface.
 */
public final class NthbeLegacyAccountBackend implements NthbeAccountBackend {
    private final Context context;

    public NthbeLegacyAccountBackend(Context context) {
        // Keeping the application context, not the caller's, stops the backend from holding on to
        // an activity or service context.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean isSignedIn() {
        // Signed in means a session can be built from the current user right now; nothing is
        // cached between calls.
        return currentSession() != null;
    }

    @Override
    public NthbeSession currentSession() {
        return NthbeRepository.sessionFromCurrentUser(null);
    }

    @Override
    public void login(String email, String password, NthbeRepository.Callback<NthbeSession> callback) {
        LoginDto dto = new LoginDto();
        dto.setEmail(email);
        dto.setPassword(password);
        // If the server sends no account back, the wrapper fails the callback with this message.
        NthbeDataManager.instance(context).login(dto, sessionCallback(callback, "The server did not return an account"));
    }

    @Override
    public void register(String email, String password, NthbeRepository.Callback<NthbeSession> callback) {
        RegisterDto dto = new RegisterDto();
        dto.setEmail(email);
        dto.setPassword(password);
        NthbeDataManager.instance(context).register(dto, sessionCallback(callback, "The server did not return an account"));
    }

    @Override
    public void logout(NthbeRepository.Callback<Void> callback) {
        NthbeDataManager.instance(context).logout(new LogoutCallback(callback));
    }

    @Override
    public void refresh(NthbeRepository.Callback<Void> callback) {
        NthbeDataManager.instance(context).getVersion(new VersionCallback(callback));
    }

    @Override
    public void resetRecovery(NthbeRepository.Callback<Void> callback) {
        PuzzNetworkService.instance(context).getClient().resetServiceRecovery();
        // Success is reported at once on the caller's thread, right after the reset call returns;
        // this path never reports a failure.
        callback.onSuccess(null);
    }

    @Override
    public void fetchServers(NthbeRepository.Callback<List<NthbeServer>> callback) {
        // Only page 1 is requested, so the caller sees just that page's servers.
        NthbeDataManager.instance(context).fetchServersByPage(1, new ServersCallback(callback));
    }

    @Override
    public void selectServer(long serverId, OutboundMode mode, NthbeRepository.Callback<NthbeSession> callback) {
        // Selecting a server fetches it by id and reports the resulting session, or fails with the
        // message below when none is available.
        NthbeDataManager.instance(context).fetchServer(serverId, sessionCallback(callback, "The selected server was not saved"));
    }

    /**
     * Creates a legacy data callback that reports a session to the given callback,
     * using the given message when none is available.
     */
    private static PuzzDataCallback<String> sessionCallback(NthbeRepository.Callback<NthbeSession> callback,
                                                            String missingMessage) {
        return new SessionCallback(callback, missingMessage);
    }

}
