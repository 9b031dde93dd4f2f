/*
 * Reads and writes IPv4 header fields in place in a shared byte array at a fixed offset, so each
 * change lands in the packet itself. Multi-byte fields go through CommonMethods in network order.
 * Callers set the fields first and compute the checksum last, since the checksum covers the bytes
 * as they stand at that moment.
 */
package com.evvivo.nthbe.android.core.ipstack.header;

/**
 * A view of the IPv4 header at m_Offset of m_Data (RFC 791): reads and writes fields in place.
 */
public class IPHeader {

    /**
     * These are byte offsets from the header start in the RFC 791 layout. Flags and fragment
     * offset share the 16 bits at 6.
     */
    static final int offset_ver_ihl = 0;
    static final int offset_tos = 1;
    static final int offset_tlen = 2;
    static final int offset_identification = 4;
    static final int offset_flags_fo = 6;
    static final int offset_ttl = 8;
    static final int offset_proto = 9;
    static final int offset_crc = 10;
    static final int offset_src_ip = 12;
    static final int offset_dest_ip = 16;

    public byte[] m_Data;
    public int m_Offset;

    public IPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    /** Version 4, a 20-byte header, no fragmentation and a TTL of 64; other fields zero. */
    public void Default() {
        // 0x45 puts version 4 in the high nibble and IHL 5 (five words, 20 bytes) in the low
        // nibble.
        m_Data[m_Offset + offset_ver_ihl] = 0x45;
        m_Data[m_Offset + offset_tos] = 0;
        setTotalLength(0);
        setIdentification(0);
        CommonMethods.writeShort(m_Data, m_Offset + offset_flags_fo, (short) 0);
        m_Data[m_Offset + offset_ttl] = 64;
        setProtocol((byte) 0);
        setCrc((short) 0);
    }

    public int getHeaderLength() {
        // IHL counts 32-bit words, so 5 gives 20 bytes and the largest value, 15, gives 60.
        return (m_Data[m_Offset + offset_ver_ihl] & 0x0F) * 4;
    }

    public int getTotalLength() {
        // The mask reads the field as 0..65535 instead of a negative short.
        return CommonMethods.readShort(m_Data, m_Offset + offset_tlen) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_tlen, (short) value);
    }

    public int getDataLength() {
        // The result is negative when the total length is below the header length; after Default,
        // total 0 gives -20, which the transport checksum code treats as invalid.
        return getTotalLength() - getHeaderLength();
    }

    public void setIdentification(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_identification, (short) value);
    }

    public byte getProtocol() {
        return m_Data[m_Offset + offset_proto];
    }

    public void setProtocol(byte value) {
        m_Data[m_Offset + offset_proto] = value;
    }

    public short getCrc() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_crc);
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_crc, value);
    }

    public int getSourceIP() {
        return CommonMethods.readInt(m_Data, m_Offset + offset_src_ip);
    }

    public void setSourceIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + offset_src_ip, value);
    }

    public int getDestinationIP() {
        return CommonMethods.readInt(m_Data, m_Offset + offset_dest_ip);
    }

    public void setDestinationIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + offset_dest_ip, value);
    }

    @Override
    public String toString() {
        return String.format("%s->%s Pro=%s,HLen=%d", CommonMethods.ipIntToString(getSourceIP()),
                CommonMethods.ipIntToString(getDestinationIP()), getProtocol(), getHeaderLength());
    }
}
