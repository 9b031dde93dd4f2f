package app.failure;

/** Success and failure continuation. */
public interface Callback {
    /**
     * Receives the outcome of a successful operation.
     */
    void onSuccess(Object result);
    void onFailure(Throwable error);
}
