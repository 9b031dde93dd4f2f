package com.evvivo.nthbe.android.core.ipstack.header;

/**
 * What the TCP and UDP header views share: the source and destination ports at 0 and 2 and a
 * checksum field, at m_Offset of m_Data. Ports are shorts in network order; mask them with 0xFFFF
 * to read them as numbers.
 */
public abstract class TransportHeader {

    static final int offset_src_port = 0;
    static final int offset_dest_port = 2;

    private final int offset_crc;

    public byte[] m_Data;
    public int m_Offset;

    TransportHeader(byte[] data, int offset, int crcOffset) {
        this.m_Data = data;
        this.m_Offset = offset;
        this.offset_crc = crcOffset;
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
