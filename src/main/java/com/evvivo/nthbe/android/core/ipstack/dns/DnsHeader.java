/*
 * Reads and writes the 12-byte DNS header as six shorts at the buffer's position, advancing it by
 * 12. Both methods use the same field order, so a header that is read and written back comes out
 * unchanged.
 */
package com.evvivo.nthbe.android.core.ipstack.dns;

import java.nio.ByteBuffer;

/**
 * The 12-byte DNS message header (RFC 1035 4.1.1): id, flags and the four section counts.
 */
public class DnsHeader {
    public short ID;
    public short Flags;
    public short QuestionCount;
    public short ResourceCount;
    public short AResourceCount;
    public short EResourceCount;

    /**
     * Nothing checks the length here; fewer than 12 remaining bytes throw
     * BufferUnderflowException. Shorts use the buffer's byte order, which is big-endian unless it
     * was changed.
     */
    public static DnsHeader FromBytes(ByteBuffer buffer) {
        DnsHeader header = new DnsHeader();
        header.ID = buffer.getShort();
        header.Flags = buffer.getShort();
        header.QuestionCount = buffer.getShort();
        header.ResourceCount = buffer.getShort();
        header.AResourceCount = buffer.getShort();
        header.EResourceCount = buffer.getShort();
        return header;
    }

    public void ToBytes(ByteBuffer buffer) {
        buffer.putShort(ID);
        buffer.putShort(Flags);
        buffer.putShort(QuestionCount);
        buffer.putShort(ResourceCount);
        buffer.putShort(AResourceCount);
        buffer.putShort(EResourceCount);
    }
}
