/*
 * Handles apps' DNS queries from the TUN. onDnsRequestReceived first lets interceptDns rewrite an
 * eligible query in place into an answer with a fake address. Otherwise it records a QueryState
 * under a new id, puts that id into the query and sends it from a protected socket. The run thread
 * receives replies after 28 bytes of headroom, restores the app's id, addresses and ports, and
 * hands the packet to the VPN service. start must run first, because it creates the socket. The
 * fake-address maps are static and shared by all instances.
 */
package com.evvivo.nthbe.android.core.proxy;

import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.core.NthbeVpnService;
import com.evvivo.nthbe.android.core.ipstack.dns.DnsPacket;
import com.evvivo.nthbe.android.core.ipstack.dns.Question;
import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;
import com.evvivo.nthbe.android.core.ipstack.header.IPHeader;
import com.evvivo.nthbe.android.core.ipstack.header.UDPHeader;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.core.pac.RuleManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the apps' DNS queries. An A query for a name that goes through the proxy is answered at
 * once with a fake address of PZKey.FAKE_NETWORK_IP/16, which reverseLookup turns back into the
 * name, so the proxy server resolves it. Other queries go on to the server the app asked, from a
 * socket outside the VPN, and the answers are written back into the TUN.
 */
public class PZDNSProxyServer implements Runnable {

    private static final int FAKE_ANSWER_TTL = 60;
    /**
     * This pair is a two-way map between fake addresses and names. getOrCreateFakeIP changes both
     * under the class lock, while reverseLookup reads without taking it.
     */
    private static final ConcurrentHashMap<Integer, String> IPDomainMaps = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> DomainIPMaps = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first fake address is 10.231.0.1.
     */
    private static int nextFakeHost;

    /**
     * Forwarded queries are keyed by the id sent upstream. An entry leaves when its reply arrives
     * or its send fails; otherwise it stays.
     */
    private final ConcurrentHashMap<Short, QueryState> queries = new ConcurrentHashMap<>();
    /**
     * This short counter wraps from 32767 to -32768. After 65536 queries the ids repeat, and put
     * replaces any entry still waiting.
     */
    private short nextQueryId;
    private DatagramSocket client;
    private Thread serverThread;
    private volatile boolean stopped = true;

    private static class QueryState {
        short clientQueryId;
        int clientIP;
        short clientPort;
        int remoteIP;
        short remotePort;
    }

    public static String reverseLookup(int ip) {
        return IPDomainMaps.get(ip);
    }

    private static synchronized int getOrCreateFakeIP(String domain) {
        Integer fakeIP = DomainIPMaps.get(domain);
        if (fakeIP == null) {
            // Host numbers run 1..0xFFFE and then wrap, reusing the oldest addresses.
            nextFakeHost = nextFakeHost % 0xFFFE + 1;
            fakeIP = PZKey.FAKE_NETWORK_IP | nextFakeHost;
            String previous = IPDomainMaps.put(fakeIP, domain);
            // When a reused address belonged to another name, that name's forward entry is
            // dropped, so its next lookup gets a fresh address instead of one now tied to a
            // different name.
            if (previous != null) {
                DomainIPMaps.remove(previous);
            }
            DomainIPMaps.put(domain, fakeIP);
        }
        return fakeIP;
    }

    public void start() throws IOException {
        client = new DatagramSocket(0);
        NthbeVpnService service = NthbeVpnService.Instance;
        // The socket must be protected, or queries sent upstream would be routed back into the
        // TUN. Without a running service, start closes the socket and throws.
        if (service == null || !service.protect(client)) {
            client.close();
            throw new IOException("Unable to protect the DNS socket from the VPN route.");
        }
        stopped = false;
        serverThread = new Thread(this, "PZDNSProxyServerThread");
        serverThread.start();
    }

    public void stop() {
        // Closing the socket makes the blocked receive in run throw. Because stopped is set first,
        // run exits without logging that as a failure.
        stopped = true;
        if (client != null) {
            client.close();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        byte[] receiveBuffer = new byte[2000];
        try {
            while (!stopped) {
                // The reply lands at offset 28, which leaves room for a 20-byte IP header and an
                // 8-byte UDP header to be written in front of it without copying.
                DatagramPacket packet = new DatagramPacket(receiveBuffer, 28, receiveBuffer.length - 28);
                client.receive(packet);
                onDnsResponseReceived(receiveBuffer, packet.getLength());
            }
        } catch (IOException e) {
            if (!stopped) {
                PZLogger.error("DNS proxy failed: %s", e.getMessage());
            }
        } finally {
            stopped = true;
            PZLogger.info("DNS proxy thread exited.");
        }
    }

    /** The answer sits at byte 28 of data, after room for the IP and UDP headers of the reply. */
    private void onDnsResponseReceived(byte[] data, int dnsLength) {
        if (dnsLength < 12) {
            return;
        }
        // The reply carries the upstream id. Removing the entry finds the app's query and also
        // keeps a duplicate reply from being delivered twice.
        QueryState state = queries.remove(CommonMethods.readShort(data, 28));
        NthbeVpnService service = NthbeVpnService.Instance;
        if (state == null || service == null) {
            return;
        }
        CommonMethods.writeShort(data, 28, state.clientQueryId);
        IPHeader ipHeader = new IPHeader(data, 0);
        ipHeader.Default();
        ipHeader.setProtocol((byte) 17);
        ipHeader.setSourceIP(state.remoteIP);
        ipHeader.setDestinationIP(state.clientIP);
        ipHeader.setTotalLength(28 + dnsLength);
        UDPHeader udpHeader = new UDPHeader(data, 20);
        udpHeader.setSourcePort(state.remotePort);
        udpHeader.setDestinationPort(state.clientPort);
        udpHeader.setTotalLength(8 + dnsLength);
        service.sendUDPPacket(ipHeader, udpHeader);
    }

    public void onDnsRequestReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        if (interceptDns(ipHeader, udpHeader, dnsPacket)) {
            return;
        }
        QueryState state = new QueryState();
        state.clientQueryId = dnsPacket.Header.ID;
        state.clientIP = ipHeader.getSourceIP();
        state.clientPort = udpHeader.getSourcePort();
        state.remoteIP = ipHeader.getDestinationIP();
        state.remotePort = udpHeader.getDestinationPort();
        short queryId;
        synchronized (this) {
            queryId = ++nextQueryId;
        }
        queries.put(queryId, state);

        int dnsOffset = udpHeader.m_Offset + 8;
        int dnsLength = udpHeader.getTotalLength() - 8;
        // The app's id is overwritten in the packet buffer itself; the QueryState keeps it so the
        // reply can restore it.
        CommonMethods.writeShort(ipHeader.m_Data, dnsOffset, queryId);
        try {
            client.send(new DatagramPacket(ipHeader.m_Data, dnsOffset, dnsLength,
                    CommonMethods.ipIntToInet4Address(state.remoteIP), state.remotePort & 0xFFFF));
        } catch (IOException e) {
            // Dropping the entry on a failed send keeps it from waiting with no reply; the app
            // gets no answer.
            queries.remove(queryId);
            PZLogger.debug("DNS query for %s not sent: %s", dnsPacket.Questions[0].Domain, e.getMessage());
        }
    }

    /**
     * Writes the fake answer into the query's own packet after its first question and sends it
     * back to the app; true when the query was answered here.
     */
    private boolean interceptDns(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        Question question = dnsPacket.Questions[0];
        // Only A queries (type 1) for names the rules send through the proxy are answered here;
        // every other query is forwarded.
        if (question.Type != 1 || !RuleManager.getInstance().needProxy(question.Domain, (String) null)) {
            return false;
        }
        byte[] data = ipHeader.m_Data;
        int dnsOffset = udpHeader.m_Offset + 8;
        int answerOffset = question.Offset() + question.Length();
        // The answer needs 16 bytes: a 2-byte name pointer, 2 for type, 2 for class, 4 for TTL, 2
        // for length and 4 for the address. If the array cannot hold them, the query is forwarded
        // instead.
        if (answerOffset + 16 > data.length) {
            return false;
        }
        int fakeIP = getOrCreateFakeIP(question.Domain);

        CommonMethods.writeShort(data, dnsOffset + 2, (short) 0x8180); // response, recursion
        // The header now counts one question and one answer, with no authority or additional
        // records. Anything after the first question is cut off by the new length.
        CommonMethods.writeShort(data, dnsOffset + 4, (short) 1);
        CommonMethods.writeShort(data, dnsOffset + 6, (short) 1);
        CommonMethods.writeShort(data, dnsOffset + 8, (short) 0);
        CommonMethods.writeShort(data, dnsOffset + 10, (short) 0);
        CommonMethods.writeShort(data, answerOffset, (short) 0xC00C); // name: the question's
        CommonMethods.writeShort(data, answerOffset + 2, (short) 1);
        CommonMethods.writeShort(data, answerOffset + 4, (short) 1);
        CommonMethods.writeInt(data, answerOffset + 6, FAKE_ANSWER_TTL);
        CommonMethods.writeShort(data, answerOffset + 10, (short) 4);
        CommonMethods.writeInt(data, answerOffset + 12, fakeIP);
        // For example, with dnsOffset 28 and a question ending at byte 60, dnsLength is 60 + 16 -
        // 28 = 48.
        int dnsLength = answerOffset + 16 - dnsOffset;

        int sourceIP = ipHeader.getSourceIP();
        short sourcePort = udpHeader.getSourcePort();
        ipHeader.setSourceIP(ipHeader.getDestinationIP());
        ipHeader.setDestinationIP(sourceIP);
        udpHeader.setSourcePort(udpHeader.getDestinationPort());
        udpHeader.setDestinationPort(sourcePort);
        ipHeader.setTotalLength(dnsOffset + dnsLength - ipHeader.m_Offset);
        udpHeader.setTotalLength(8 + dnsLength);
        NthbeVpnService.Instance.sendUDPPacket(ipHeader, udpHeader);
        PZLogger.debug("DNS %s answered with fake address %s", question.Domain, CommonMethods.ipIntToString(fakeIP));
        return true;
    }
}
