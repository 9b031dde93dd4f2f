package com.evvivo.nthbe.android.core.proxy;

/**
 * A pair: the port (a) and payload (b) of a relayed datagram, as the SS-UDP codec decodes it.
 */
public final class f {
    public final int a;
    public final Object b;

    public f(int a, Object b) {
        this.a = a;
        this.b = b;
    }
}
