/*
 * Callback that receives a single String result.
 */
package app.ui;

public interface ResultCallback {
    void accept(String result);
}
