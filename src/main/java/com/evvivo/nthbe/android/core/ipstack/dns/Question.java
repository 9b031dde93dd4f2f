/*
 * Reads or writes one DNS question (domain, type, class) on a ByteBuffer, recording where its
 * bytes start and how many they span.
 */
package com.evvivo.nthbe.android.core.ipstack.dns;

import java.nio.ByteBuffer;

public class Question
{
    public String Domain;
    public short Type;
    public short Class;

    private int offset;
    private int length;

    public static Question FromBytes(ByteBuffer buffer)
    {
        Question q = new Question();
        // Offset is an index into the backing array: array offset plus position.
        q.offset = buffer.arrayOffset() + buffer.position();
        q.Domain = DnsPacket.ReadDomain(buffer, buffer.arrayOffset());
        q.Type = buffer.getShort();
        q.Class = buffer.getShort();
        q.length = buffer.arrayOffset() + buffer.position() - q.offset;
        return q;
    }

    public int Length(){
        return this.length;
    }

    public int Offset(){
        return this.offset;
    }

    public void ToBytes(ByteBuffer buffer)
    {
        // Here offset is the buffer position alone, without the array offset.
        this.offset = buffer.position();
        DnsPacket.WriteDomain(Domain, buffer);
        buffer.putShort(Type);
        buffer.putShort(Class);
        this.length = buffer.position() - this.offset;
    }
}
