/*
 * Runs one of three account actions on the shared account core, chosen by kind: 0 sets the service
 * language, 1 deletes the account using a password, and any other value sends feedback text. Every
 * branch calls ensureReady first and ends by passing null to AccountCore.complete with the
 * callback. Any failure is thrown out of run instead of being reported through the callback. The
 * deletion and feedback branches encode the text as UTF-8 bytes and submit them through a
 * FeedbackOrDeleteRequestFactory. They then check the result, close the returned handle, and zero
 * the bytes in a finally block.
 */
package app.account;

import com.evvivo.nthbe.android.core.NthbeNativeAccountBackend;
import com.evvivo.nthbekit.RecoveryHandle;
import com.evvivo.nthbekit.NativeVersionClient;

import callbacks.Callback;
import app.icons.Task;
import logging.Log2;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class AccountActionTask implements Task {
    /**
     * Selects the branch in run: 0 for language, 1 for deletion, and any other value for feedback.
     */
    public final int kind;
    public final NthbeNativeAccountBackend backend;
    /**
     * Holds the language value, the password or the feedback body, depending on kind.
     */
    public final String text;
    public final Callback callback;

    public AccountActionTask(NthbeNativeAccountBackend backend, String text, Callback callback, int kind) {
        this.kind = kind;
        this.backend = backend;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                NthbeNativeAccountBackend b = this.backend;
                String value = this.text;
                Callback callback = this.callback;
                AccountCore.ensureReady(b.sharedAccount);
                b.sharedAccount.versionClient.setLanguage(value);
                Log2.info("Service language set to %s", value);
                AccountCore.complete(b.sharedAccount, callback, null);
            }
            case 1 -> {
                NthbeNativeAccountBackend b = this.backend;
                AccountCore core = b.sharedAccount;
                AccountCore.ensureReady(core);
                String password = this.text;
                // A null or empty password fails here, before any session check or request, so
                // nothing is submitted.
                if (password == null || password.isEmpty()) {
                    throw new IllegalArgumentException("Account password is required");
                }
                // Deletion requires a confirmed session. Feedback below only records the result of
                // checkSession.
                core.sessionGate.requireConfirmedSession("Account deletion");
                AccountCore.beginOperation(core);
                byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
                try {
                    RecoveryHandle handle = core.submit(new FeedbackOrDeleteRequestFactory(b, bytes, 1), false);
                    try {
                        NativeVersionClient.Result result = handle.result;
                        // checkResult runs only for a non-zero status or failure code 10. A zero
                        // status with any other failure code is accepted without a check.
                        if (result.status != 0 || result.failure == 10) {
                            core.checkResult(handle, "Account deletion failed", true);
                        }
                    } catch (Throwable error) {
                        // The handle is closed even when checking fails. A failure from close is
                        // attached as suppressed, so the original error is the one thrown.
                        try {
                            handle.close();
                        } catch (Throwable suppressed) {
                            error.addSuppressed(suppressed);
                        }
                        throw error;
                    }
                    handle.close();
                } finally {
                    // The password bytes are wiped whether or not the request succeeded.
                    Arrays.fill(bytes, (byte) 0);
                    // Runs after every deletion attempt, whether it succeeded or not, and its
                    // result is not used here.
                    core.sessionGate.reconnectIfNeeded();
                }
                AccountCore.complete(core, callback, null);
            }
            default -> {
                NthbeNativeAccountBackend b = this.backend;
                AccountCore core = b.sharedAccount;
                AccountCore.ensureReady(core);
                // The session state is captured before the request so that checkResult can compare
                // against it.
                boolean initialSession = core.sessionGate.checkSession(true, "Unable to send feedback");
                String text = this.text;
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                try {
                    // Mode 0 of the shared factory builds the feedback request, and mode 1 above
                    // builds the deletion request.
                    RecoveryHandle handle = core.submit(new FeedbackOrDeleteRequestFactory(b, bytes, 0), false);
                    try {
                        core.checkResult(handle, "Unable to send feedback", initialSession);
                    } catch (Throwable error) {
                        try {
                            handle.close();
                        } catch (Throwable suppressed) {
                            error.addSuppressed(suppressed);
                        }
                        throw error;
                    }
                    handle.close();
                } finally {
                    // The encoded bytes are zeroed on both success and failure. The String in text
                    // is left as it is.
                    Arrays.fill(bytes, (byte) 0);
                }
                AccountCore.complete(core, this.callback, null);
            }
        }
    }
}
