package app.failure;

/** Signals that this app version is no longer supported. */
public final class UnsupportedVersionException extends IllegalStateException {
    /** The supplied message, or {@code null} for the generic upgrade copy. */
    public final String serverMessage;

    public UnsupportedVersionException(String message) {
        // Null and empty messages share the generic upgrade text, and serverMessage is null in
        // both cases.
        super(message == null || message.isEmpty()
                ? "This app version is no longer supported"
                : message);
        serverMessage = message == null || message.isEmpty() ? null : message;
    }
}
