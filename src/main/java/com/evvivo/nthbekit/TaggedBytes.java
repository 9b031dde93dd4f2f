package com.evvivo.nthbekit;

/** Byte payload, copied on construction, paired with an integer tag. */
public final class TaggedBytes {
    public final int tag;
    public final byte[] bytes;

    public TaggedBytes(byte[] bytes, int tag) {
        // The copy means later changes to the caller's array do not affect this object; a null
        // array throws.
        this.bytes = bytes.clone();
        this.tag = tag;
    }
}
