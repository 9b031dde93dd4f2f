package com.evvivo.nthbe.android.core.ipstack.dns;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A DNS message read from a buffer: its header and questions. Answer, authority and additional
 * records are left in the buffer unread.
 */
public class DnsPacket {
    public DnsHeader Header;
    public Question[] Questions;
    public int Size;

    /** Null when the buffer is too short or its questions can't be read. */
    public static DnsPacket FromBytes(ByteBuffer buffer) {
        if (buffer.limit() < 12) {
            return null;
        }
        DnsPacket packet = new DnsPacket();
        packet.Size = buffer.limit();
        packet.Header = DnsHeader.FromBytes(buffer);
        int count = packet.Header.QuestionCount & 0xFFFF;
        if (count > 16) {
            return null;
        }
        packet.Questions = new Question[count];
        try {
            for (int i = 0; i < count; i++) {
                packet.Questions[i] = Question.FromBytes(buffer);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return packet;
    }

    /**
     * Reads a name of length-prefixed labels at the buffer's position, following compression
     * pointers, which count from dnsHeaderOffset in the backing array. The position ends after the
     * name's bytes in the buffer.
     */
    public static String ReadDomain(ByteBuffer buffer, int dnsHeaderOffset) {
        StringBuilder sb = new StringBuilder();
        int len;
        while (buffer.hasRemaining() && (len = buffer.get() & 0xFF) > 0) {
            if ((len & 0xC0) == 0xC0) {
                int pointer = ((len & 0x3F) << 8) | (buffer.get() & 0xFF);
                // Only pointers back to bytes before this one are followed, so a name can't loop.
                if (pointer >= buffer.position() + buffer.arrayOffset() - dnsHeaderOffset - 2) {
                    throw new IllegalArgumentException("Forward DNS name pointer.");
                }
                ByteBuffer target = ByteBuffer.wrap(buffer.array(), dnsHeaderOffset + pointer,
                        buffer.array().length - dnsHeaderOffset - pointer);
                if (sb.length() > 0) {
                    sb.append('.');
                }
                sb.append(ReadDomain(target, dnsHeaderOffset));
                return sb.toString();
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new String(buffer.array(), buffer.arrayOffset() + buffer.position(), len, StandardCharsets.ISO_8859_1));
            buffer.position(buffer.position() + len);
        }
        return sb.toString();
    }

    /** Writes the name as length-prefixed labels ending in a zero byte. */
    public static void WriteDomain(String domain, ByteBuffer buffer) {
        if (domain == null || domain.isEmpty()) {
            buffer.put((byte) 0);
            return;
        }
        for (String label : domain.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.ISO_8859_1);
            buffer.put((byte) bytes.length);
            buffer.put(bytes);
        }
        buffer.put((byte) 0);
    }
}
