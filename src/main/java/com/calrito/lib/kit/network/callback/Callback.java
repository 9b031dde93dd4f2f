package com.calrito.lib.kit.network.callback;

/** Told when an image load into a view ends. */
public interface Callback {
    void onSuccess();

    void onError();
}
