/*
 * Declares a callback with one method for a success result and one for a failure's throwable.
 */
package callbacks;

public interface Callback {
    void onSuccess(Object result);

    void onFailure(Throwable t);
}
