/*
 * Runs one account operation that takes a string argument, chosen by kind: setting the service
 * language, deleting the account with a password, or sending feedback. Each branch checks that the
 * runtime is open first and, on success, delivers null to the callback through
 * AccountHolder.deliver.
 */
package app.icons;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.NativeVersionClient;
import com.evvivo.nthbekit.RecoveryResult;

import app.failure.Callback;
import app.log.AppLog;
import app.session.AccountOperation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class AccountTask implements Task {
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    public final String argument;
    public final Callback callback;

    public AccountTask(NthbeNativeAccountBackend accountBackend, String operationValue, Callback operationCallback, int taskKind) {
        kind = taskKind;
        backend = accountBackend;
        argument = operationValue;
        callback = operationCallback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                final NativeVersionClient client = runtime.client;
                client.setLanguage(argument);
                AppLog.info("Service language set to %s", argument);
                AccountHolder.deliver(runtime, callback, null);
                break;
            }
            case 1: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                final String password = argument;
                // Deletion requires a non-empty password. Both null and the empty string are
                // rejected before the account operation is claimed.
                if (password == null || password.isEmpty())
                    throw new IllegalArgumentException("Account password is required");
                final AccountOperation activeOperation = runtime.accountOperation;
                // The operation is claimed before the session stops and is released in the finally
                // block, so end() runs whether the request succeeds, fails or throws.
                activeOperation.claim("Account deletion");
                AccountHolder.stopSession(runtime);
                final byte[] encodedPassword = password.getBytes(StandardCharsets.UTF_8);
                try (final RecoveryResult attempted = runtime.request(
                        new AccountRequest(backend, encodedPassword, 1), false)) {
                    // Only a nonzero status or failure code 10 is passed to check, with true as
                    // its last argument; any other result counts as success.
                    if (attempted.result.status != 0 || attempted.result.failure == 10)
                        runtime.check(attempted, "Account deletion failed", true);
                } finally {
                    // The UTF-8 copy of the password is zeroed on every path. The String argument
                    // itself is immutable and cannot be cleared this way.
                    Arrays.fill(encodedPassword, (byte) 0);
                    activeOperation.end();
                }
                AccountHolder.deliver(runtime, callback, null);
                break;
            }
            default: {
                final var runtime = backend.runtime;
                AccountHolder.checkOpen(runtime);
                // The value returned by begin is passed unchanged as the last argument of check
                // below.
                final boolean preserveSession = runtime.accountOperation.begin(true, "Unable to send feedback");
                final byte[] message = argument.getBytes(StandardCharsets.UTF_8);
                try (final RecoveryResult attempted = runtime.request(
                        new AccountRequest(backend, message, 0), false)) {
                    runtime.check(attempted, "Unable to send feedback", preserveSession);
                } finally {
                    // The encoded message bytes are zeroed after the request, whether or not check
                    // throws.
                    Arrays.fill(message, (byte) 0);
                }
                AccountHolder.deliver(runtime, callback, null);
            }
        }
    }
}
