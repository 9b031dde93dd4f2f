package com.evvivo.nthbe.android.core.ipstack.header;

/**
 * A view of the TCP header at m_Offset of m_Data (RFC 793). Ports are shorts in network order;
 * mask them with 0xFFFF to read them as numbers.
 */
public class TCPHeader {

    static final int offset_src_port = 0;
    static final int offset_dest_port = 2;
    static final int offset_lenres = 12;
    static final int offset_crc = 16;

    public byte[] m_Data;
    public int m_Offset;

    public TCPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    public int getHeaderLength() {
        return ((m_Data[m_Offset + offset_lenres] & 0xF0) >> 4) * 4;
    }

    /** Payload bytes of the segment: the IP data length less this header. */
    public int getDataSize(IPHeader ipHeader) {
        return ipHeader.getDataLength() - getHeaderLength();
    }

    public short getSourcePort() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_src_port);
    }

    public void setSourcePort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_src_port, value);
    }

    public short getDestinationPort() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_dest_port);
    }

    public void setDestinationPort(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_dest_port, value);
    }

    public short getCrc() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_crc);
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_crc, value);
    }

    @Override
    public String toString() {
        return String.format("%d->%d", getSourcePort() & 0xFFFF, getDestinationPort() & 0xFFFF);
    }
}
