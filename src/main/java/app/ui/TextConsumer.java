/*
 * Single-method callback that receives a string.
 */
package app.ui;

public interface TextConsumer {
    void accept(String str);
}
