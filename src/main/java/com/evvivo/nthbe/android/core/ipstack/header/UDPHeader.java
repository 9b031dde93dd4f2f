package com.evvivo.nthbe.android.core.ipstack.header;

/**
 * A view of the UDP header at m_Offset of m_Data (RFC 768); ports and checksum as in
 * TransportHeader.
 */
public class UDPHeader extends TransportHeader {

    static final int offset_tlen = 4;

    public UDPHeader(byte[] data, int offset) {
        super(data, offset, 6);
    }

    /** Header plus payload bytes. */
    public int getTotalLength() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_tlen) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_tlen, (short) value);
    }
}
