/*
 * Runs an Android VPN whose single worker thread reads IPv4 packets from the TUN interface into
 * one shared buffer, checks their headers and rewrites them. TCP flows are looped back to a local
 * TCP proxy, DNS queries go to a local DNS proxy, and other UDP datagrams are handed to a UDP
 * proxy or answered with an ICMP port-unreachable. startService checks the user's plan, sets
 * IsRunning and starts the thread; run starts the three proxies, then startVPNLoop establishes the
 * interface and reads until IsRunning goes false, a read fails or a proxy reports it has stopped.
 * Writes to the TUN come from both the worker thread and the UDP proxy's reply callback and are
 * serialized through tunWriter's lock. disconnectVPN, dispose and onDestroy tear the pieces down
 * and report each state change to the registered callback.
 */
package com.evvivo.nthbe.android.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.evvivo.nthbe.android.application.Navigator;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.core.ipstack.dns.DnsPacket;
import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;
import com.evvivo.nthbe.android.core.ipstack.header.IPHeader;
import com.evvivo.nthbe.android.core.ipstack.header.TCPHeader;
import com.evvivo.nthbe.android.core.ipstack.header.UDPHeader;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.core.pac.RuleManager;
import com.evvivo.nthbe.android.core.proxy.NatSession;
import com.evvivo.nthbe.android.core.proxy.NatSessionManager;
import com.evvivo.nthbe.android.core.proxy.PZDNSProxyServer;
import com.evvivo.nthbe.android.core.proxy.PZTCPProxyServer;
import com.evvivo.nthbe.android.core.proxy.PZUDPProxyServer;
import com.evvivo.nthbe.android.core.utils.AppInfo;
import com.evvivo.nthbe.android.core.utils.AppProxyManager;
import com.evvivo.nthbe.android.core.utils.HttpHostHeaderParser;
import com.evvivo.nthbe.android.dto.ConnectDto;
import com.evvivo.nthbe.android.dto.UserDto;
import com.evvivo.nthbe.android.modules.start.activity.PZSplashActivity;
import com.evvivo.nthbe.android.service.PZDataReceiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

/**
 * NthbeVpnService is an Android VPN service that intercepts and processes VPN traffic
 * through local TCP, DNS and UDP proxy servers.
 */
public class NthbeVpnService extends VpnService implements Runnable {


    /**
     * Most recently created instance of the VPN service
     */
    public static volatile NthbeVpnService Instance;

    /**
     * VPN Service is running currently
     */
    public static volatile boolean IsRunning = false;

    /**
     * Size of the single read buffer; the loop only accepts packets whose IPv4 total length fits
     * within what one read returned.
     */
    private static final int MAX_PACKET_SIZE = 32768;
    /**
     * Delay before the next check alarm, in seconds: serviceCheckStart adds it to the current time
     * and multiplies by 1000, so 600 puts the alarm ten minutes ahead.
     */
    private static final int VPN_CHECK_INTERVAL_SECONDS = 600;
    /**
     * Request code of the check alarm's PendingIntent; setting and cancelling both build the same
     * one.
     */
    private static final int REQUEST_CODE_VPNCHECK = 990;

    /**
     * Address of the TUN interface as an int, set in establishVPN; the handlers treat packets with
     * this source as coming from apps on the device and rewrite NAT'd packets to target it.
     */
    private static int LOCAL_IP;

    /**
     * Returned to clients that bind with a non-VPN action, so they can reach this instance through
     * getService.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Holds the packet most recently read by the VPN thread; the header objects below and
     * dnsBuffer are views on this same array, so each read replaces what they see and parsing must
     * finish before the next read.
     */
    private final byte[] packetBuffer = new byte[MAX_PACKET_SIZE];
    private final IPHeader ipHeader = new IPHeader(packetBuffer, 0);
    /**
     * Both transport views start at 20, but the handlers reset m_Offset to the real IP header
     * length before reading them.
     */
    private final TCPHeader tcpHeader = new TCPHeader(packetBuffer, 20);
    private final UDPHeader udpHeader = new UDPHeader(packetBuffer, 20);
    /**
     * Slice starting at byte 28, just past a 20-byte IP header and an 8-byte UDP header, so it
     * begins at the DNS payload; handleUDPPacket sets its limit for each packet.
     */
    private ByteBuffer dnsBuffer = ((ByteBuffer) ByteBuffer.wrap(packetBuffer).position(28)).slice();

    /**
     * Open TUN descriptor while connected; disconnectVPN closes it and sets it to null.
     */
    private ParcelFileDescriptor vpnInterface;
    private Thread vpnThread;
    /**
     * Holds the TUN output stream under its lock: startVPNLoop publishes it, dropStream withdraws
     * it, and writeToTun refuses to write while it is absent.
     */
    private final TunWriter tunWriter = new TunWriter();

    private PZTCPProxyServer tcpProxyServer;
    private PZDNSProxyServer dnsProxyServer;
    private PZUDPProxyServer udpProxyServer;

    /**
     * Whole-packet byte counters: sentBytes grows for traffic forwarded from apps, receivedBytes
     * for packets written back toward them, including UDP replies from the proxy callback.
     */
    private long sentBytes;
    private long receivedBytes;

    /**
     * Changed only through changeState, so the callback hears about each transition once.
     */
    public volatile PZKey.VPNStatus state = PZKey.VPNStatus.STOPPED;

    private NthbeVpnServiceCallback callback;

    public class LocalBinder extends Binder {
        public NthbeVpnService getService() {
            return NthbeVpnService.this;
        }
    }

    public NthbeVpnService() {
        // Each construction replaces the static Instance, and RuleManager.getInstance is called
        // here, before any rule lookup from packet handling.
        Instance = this;
        RuleManager.getInstance();
        PZLogger.info("VPNService initialized.");
    }

    /**
     * Disposes resources and stops the VPN service gracefully.
     * <p>
     * This method disconnects the VPN, stops the TCP, DNS, and UDP proxy servers, clears NAT sessions
     * and stops the service. It is called during service shutdown to clean up resources.
     */
    private synchronized void dispose() {
        // Disconnects first, so the read loop sees IsRunning false and TUN writes fail at once.
        // Each proxy is then stopped in its own try, so one failure does not leave the others
        // running. Each is also set to null, so a repeated dispose skips it.
        PZLogger.info("Disposing VPN resources...");

        disconnectVPN();

        if (tcpProxyServer != null) {
            try {
                tcpProxyServer.stop();
                tcpProxyServer = null;
                PZLogger.info("TCP proxy server stopped.");
            } catch (Exception e) {
                PZLogger.error("Error stopping TCP proxy server: %s", e.getMessage());
            }
        }

        if (dnsProxyServer != null) {
            try {
                dnsProxyServer.stop();
                dnsProxyServer = null;
                PZLogger.info("DNS proxy stopped.");
            } catch (Exception e) {
                PZLogger.error("Error stopping DNS proxy: %s", e.getMessage());
            }
        }

        if (udpProxyServer != null) {
            try {
                udpProxyServer.stop();
                udpProxyServer = null;
                PZLogger.info("UDP proxy stopped.");
            } catch (Exception e) {
                PZLogger.error("Error stopping UDP proxy: %s", e.getMessage());
            }
        }

        // NAT entries map app source ports to remote endpoints; clearing them means a later run
        // starts with none.
        NatSessionManager.clear();

        try {
            // stopSelf ends the started service; the state is then forced to STOPPED, which
            // changeState reports only if disconnectVPN had not already done so.
            this.stopSelf();
            PZLogger.info("Service stopped.");
        } catch (Exception e) {
            PZLogger.error("Error stopping service: %s", e.getMessage());
        }

        IsRunning = false;
        changeState(PZKey.VPNStatus.STOPPED);
        PZLogger.info("Service state updated to STOPPED.");

        PZLogger.info("Exiting application process...");
    }

    /**
     * Establishes the VPN interface with configured settings and proxy apps.
     *
     * @return The ParcelFileDescriptor for the VPN interface.
     */
    private ParcelFileDescriptor establishVPN() {
        Builder builder = new Builder();
        builder.setSession("Nthbe")
                .addAddress("10.0.0.2", 24)
                .addRoute("0.0.0.0", 0)
                .setMtu(1500);

        // Queries the system sends to port 53 from LOCAL_IP are caught by handleUDPPacket and
        // passed to the DNS proxy.
        builder.addDnsServer("114.114.114.114");
        builder.addDnsServer("8.8.8.8");

        LOCAL_IP = CommonMethods.ipStringToInt("10.0.0.2");
        // Adds a /16 route for the fake address network, whose addresses handleUDPPacket maps back
        // to host names through the DNS proxy.
        builder.addRoute(CommonMethods.ipIntToString(PZKey.FAKE_NETWORK_IP), 16);

        // With an empty proxy list no allowed application is added, so Android routes every app
        // through the VPN. Otherwise this app and each listed package are allowed and the rest
        // bypass the tunnel; a package that fails to add is logged and skipped. Below Lollipop no
        // per-app rules are applied.
        if (AppProxyManager.isLollipopOrAbove) {
            if (AppProxyManager.instance(this).proxyAppInfo.isEmpty()) {
                PZLogger.info("Proxy All Apps: All applications will be proxied.");
            } else {
                try {
                    builder.addAllowedApplication(this.getPackageName());
                    PZLogger.debug("Added self to VPN proxy.");
                } catch (Exception e) {
                    PZLogger.error("Failed to add self to VPN proxy: %s", e.getMessage());
                }
                PZLogger.info("Proxying selected apps. Total: %d", AppProxyManager.instance(this).proxyAppInfo.size());
                for (AppInfo app : AppProxyManager.instance(this).proxyAppInfo) {
                    try {
                        builder.addAllowedApplication(app.getPkgName());
                        PZLogger.debug("Proxy App: %s", app.getAppLabel());
                    } catch (Exception e) {
                        PZLogger.error("Failed to add app to VPN proxy: %s, Error: %s", app.getAppLabel(), e.getMessage());
                    }
                }
            }
        } else {
            PZLogger.warn("No Pre-App proxy due to low Android version.");
        }

        // Tapping the system's VPN entry opens the splash activity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        Intent launchIntent = new Intent(this, PZSplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setConfigureIntent(pendingIntent);

        // establish() returns null if the user has not granted VPN permission. startVPNLoop checks
        // for that, and RUNNING is set only when an interface was returned.
        ParcelFileDescriptor pfd = builder.establish();
        if (pfd != null) {
            PZLogger.info("VPN interface established.");
            this.changeState(PZKey.VPNStatus.RUNNING);
        }
        return pfd;
    }

    /**
     * Generates a PendingIntent for periodic VPN checks using AlarmManager.
     *
     * @return The PendingIntent for the VPN check broadcast.
     */
    private PendingIntent getVPNCheckPendingIntent() {
        // Targets PZDataReceiver with the check action; equal intent, action and request code make
        // every call yield a PendingIntent matching the alarm already set, which serviceCheckStop
        // relies on to cancel it.
        Intent intent = new Intent(this, PZDataReceiver.class);
        intent.setAction("com.evvivo.nthbe.android.notify.vpncheck");
        return PendingIntent.getBroadcast(
                this,
                REQUEST_CODE_VPNCHECK,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Processes TCP packets from the TUN interface and handles them via the TCP proxy server.
     *
     * @param ipHeader   TCP packet IP header
     * @param packetSize Packet size
     */
    private void handleTCPPacket(IPHeader ipHeader, int packetSize) throws IOException {
        TCPHeader tcpHeader = this.tcpHeader;
        // The TCP view's offset follows the real IP header length, so IP options are skipped.
        tcpHeader.m_Offset = ipHeader.getHeaderLength();

        // Only packets from the TUN address are rewritten; anything else is re-checksummed and
        // written back unchanged below.
        if (ipHeader.getSourceIP() == LOCAL_IP) {
            if (tcpHeader.getSourcePort() == tcpProxyServer.getPort()) {
                NatSession session = NatSessionManager.getSession(tcpHeader.getDestinationPort());
                if (session != null) {
                    ipHeader.setSourceIP(ipHeader.getDestinationIP());
                    tcpHeader.setSourcePort(session.RemotePort);
                    ipHeader.setDestinationIP(LOCAL_IP);

                    CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
                    writeToTun(ipHeader.m_Data, ipHeader.m_Offset, packetSize);
                    receivedBytes += packetSize;
                } else {
                    // Replies for a port with no session are dropped.
                    PZLogger.debug("processTCPPacket write2TUN NoSession: %s %s\n", ipHeader.toString(), tcpHeader.toString());
                }
            } else {
                // Outgoing segments to port 853 are dropped before any session is made.
                if (tcpHeader.getDestinationPort() == 853) {
                    return;
                }

                // The app's source port is the NAT key; a missing session, or one recorded for a
                // different remote address or port, is replaced, so a reused local port starts
                // with fresh counters and no host.
                short portKey = tcpHeader.getSourcePort();
                NatSession session = NatSessionManager.getSession(portKey);
                if (session == null || session.RemoteIP != ipHeader.getDestinationIP() || session.RemotePort != tcpHeader.getDestinationPort()) {
                    session = NatSessionManager.createSession(portKey, ipHeader.getDestinationIP(), tcpHeader.getDestinationPort());
                }

                // PacketSent is per session: the first packet leaves it at 1, the second at 2, and
                // so on.
                session.LastNanoTime = System.nanoTime();
                session.PacketSent++;

                // Payload length of this segment; it is used to skip the packet, to parse it and
                // to add to BytesSent.
                int tcpHeaderCalculator = tcpHeader.getDataSize(ipHeader);
                // The second packet of a session is not forwarded when it carries no payload.
                if (session.PacketSent == 2 && tcpHeaderCalculator == 0) {
                    return;
                }

                // When nothing has been sent yet and the third packet carries more than 10 payload
                // bytes, the payload is searched for an HTTP Host header. If none is found,
                // RemoteHost keeps any earlier value.
                if (session.BytesSent == 0 && session.PacketSent == 3 && tcpHeaderCalculator > 10) {
                    int tcpDataSize = tcpHeaderCalculator;
                    int tcpDataOffset = tcpHeader.m_Offset + tcpHeader.getHeaderLength();
                    String tempHostString = HttpHostHeaderParser.parseHost(tcpHeader.m_Data, tcpDataOffset, tcpDataSize);
                    if (tempHostString != null) {
                        session.RemoteHost = tempHostString;
                    } else {
                        PZLogger.debug("No host name found: %s", session.RemoteHost);
                    }
                }

                // Once a host is known, packets for a rejected host are dropped with no reply
                // written.
                if (session.RemoteHost != null && RuleManager.getInstance().isReject(session.RemoteHost)) {
                    PZLogger.debug("Domain is reject: %s", session.RemoteHost);
                    return;
                }

                ipHeader.setSourceIP(ipHeader.getDestinationIP());
                ipHeader.setDestinationIP(LOCAL_IP);
                tcpHeader.setDestinationPort(tcpProxyServer.getPort());

                // Addresses and ports changed, so the checksum is recomputed; a segment with a
                // stale checksum would be discarded by the receiving stack.
                CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
                writeToTun(ipHeader.m_Data, ipHeader.m_Offset, packetSize);
                // BytesSent counts payload only, while sentBytes counts whole packets.
                session.BytesSent += tcpHeaderCalculator;
                sentBytes += packetSize;
            }
        } else {
            PZLogger.debug("handleTCPPacket nonLocal source=%s:%d destination=%s:%d",
                    CommonMethods.ipIntToString(ipHeader.getSourceIP()),
                    tcpHeader.getSourcePort() & 0xFFFF,
                    CommonMethods.ipIntToString(ipHeader.getDestinationIP()),
                    tcpHeader.getDestinationPort() & 0xFFFF);

            CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
            writeToTun(ipHeader.m_Data, ipHeader.m_Offset, packetSize);
        }
    }

    /**
     * Processes UDP packets from the TUN interface, handling DNS or other traffic via the UDP proxy server.
     *
     * @param ipHeader  The IP header of the UDP packet.
     * @param totalSize The total size of the packet.
     */
    private void handleUDPPacket(IPHeader ipHeader, int totalSize) {
        UDPHeader udpHeader = this.udpHeader;
        // Offset follows the real IP header length.
        udpHeader.m_Offset = ipHeader.getHeaderLength();

        // DNS queries from apps go to the DNS proxy. The limit is the IP payload length minus the
        // 8-byte UDP header, so a 60-byte packet with a 20-byte IP header leaves 32 DNS bytes.
        // Queries that fail to parse or hold no question are dropped, and UDP from any other
        // source is ignored.
        if (ipHeader.getSourceIP() == LOCAL_IP && udpHeader.getDestinationPort() == 53) {
            dnsBuffer.clear();
            dnsBuffer.limit(ipHeader.getDataLength() - 8);
            DnsPacket dnsPacket = DnsPacket.FromBytes(dnsBuffer);
            if (dnsPacket != null && dnsPacket.Header.QuestionCount > 0) {
                dnsProxyServer.onDnsRequestReceived(ipHeader, udpHeader, dnsPacket);
            }
        } else if (ipHeader.getSourceIP() == LOCAL_IP) {
            // A destination in the fake range is turned back into its host name through the DNS
            // proxy's reverse lookup; any other address is used in dotted form. A fake address
            // with no known name gives null and is rejected.
            int destinationIp = ipHeader.getDestinationIP();
            String host = PZKey.isFakeIP(destinationIp)
                    ? PZDNSProxyServer.reverseLookup(destinationIp)
                    : CommonMethods.ipIntToString(destinationIp);

            if (host == null || RuleManager.getInstance().isReject(host)) {
                sendUDPRejection(ipHeader.m_Data, totalSize);
                return;
            }

            // Payload starts after the 8-byte UDP header and its size comes from the UDP length
            // field, e.g. a length of 40 copies 32 bytes; processPacket has already checked that
            // this fits in the packet.
            int udpDataOffset = udpHeader.m_Offset + 8;
            int udpDataSize = udpHeader.getTotalLength() - 8;
            byte[] packetData = Arrays.copyOfRange(ipHeader.m_Data, udpDataOffset, udpDataOffset + udpDataSize);
            // The rule decision is passed to the proxy as a flag, together with the quote
            // TunUdpPacketFactory makes from the original packet.
            boolean shouldProxy = RuleManager.getInstance().needProxy(host, destinationIp);
            boolean forwarded = udpProxyServer.forward(
                    ipHeader.getSourceIP(),
                    this.udpHeader.getSourcePort(),
                    destinationIp,
                    this.udpHeader.getDestinationPort(),
                    host,
                    shouldProxy,
                    packetData,
                    TunUdpPacketFactory.rejectionQuote(ipHeader.m_Data, totalSize)
            );
            // A refused forward is answered at once with a port-unreachable packet instead of
            // leaving the app without a reply.
            if (forwarded) {
                sentBytes += totalSize;
            } else {
                sendUDPRejection(ipHeader.m_Data, totalSize);
            }
        }
    }

    /**
     * Initializes and starts the TCP, DNS, and UDP proxy servers.
     */
    private void initializeProxies() throws IOException {
        // Port 0 is passed to the TCP proxy; handleTCPPacket asks getPort for the port it actually
        // uses.
        tcpProxyServer = new PZTCPProxyServer(0);
        tcpProxyServer.start();
        PZLogger.info("TCP proxy server started.");

        // All three proxies start before the TUN exists; if one fails, the exception reaches run,
        // which sets STOPPED and disposes whatever was created.
        dnsProxyServer = new PZDNSProxyServer();
        dnsProxyServer.start();
        PZLogger.info("DNS proxy server started.");

        // The UDP proxy gets protect, so its own sockets bypass the tunnel, and a callback that
        // writes reply packets into the TUN and counts them as received. It also gets the
        // connection data and a flag that is true only when that data exists and its udpdns is
        // TRUE.
        ConnectDto connectData = NthbeDataManager.getConnectDto();
        udpProxyServer = new PZUDPProxyServer(
                this::protect,
                udpPacket -> {
                    writeToTun(udpPacket, 0, udpPacket.length);
                    receivedBytes += udpPacket.length;
                },
                connectData,
                connectData != null && Boolean.TRUE.equals(connectData.udpdns)
        );
        udpProxyServer.start();
        PZLogger.info("UDP proxy server started.");
    }

    /**
     * Sends an ICMP rejection for UDP traffic that cannot be proxied.
     *
     * @param tunBytes     Original IP packet bytes including UDP headers and payload.
     * @param packetLength Byte length of the original IP packet.
     */
    private void sendUDPRejection(byte[] tunBytes, int packetLength) {
        // A missing TUN stream, or a packet the factory refuses, is only logged at debug level.
        try {
            byte[] response = TunUdpPacketFactory.portUnreachable(tunBytes, packetLength);
            writeToTun(response, 0, response.length);
        } catch (IOException | IllegalArgumentException e) {
            PZLogger.debug("Unable to return UDP rejection: %s", e.getMessage());
        }
    }

    /**
     * Sends UDP packet to the client by modifying IP and UDP headers.
     *
     * @param ipHeader     IP header to send
     * @param udpHeader    UDP header to send
     */
    public void sendUDPPacket(IPHeader ipHeader, UDPHeader udpHeader) {
        // Writes from ipHeader's offset for the packet's IP total length, after the UDP checksum
        // is updated; a write failure is logged with both endpoints and not rethrown.
        try {
            CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
            writeToTun(ipHeader.m_Data, ipHeader.m_Offset, ipHeader.getTotalLength());
        } catch (IOException e) {
            PZLogger.error("Error sendUDP Packet source %s:%d destination %s:%d exception %s",
                    CommonMethods.ipIntToString(ipHeader.getSourceIP()),
                    (udpHeader.getSourcePort() & 0xFFFF),
                    CommonMethods.ipIntToString(ipHeader.getDestinationIP()),
                    (udpHeader.getDestinationPort() & 0xFFFF),
                    e);
        }
    }

    /**
     * Writes an IP packet into the TUN output stream.
     */
    private void writeToTun(byte[] packet, int offset, int length) throws IOException {
        // The lock serializes writes from the VPN thread and the UDP reply callback, so two
        // packets never interleave in the stream. It also makes the null check and the write see
        // the same stream that dropStream may clear.
        synchronized (tunWriter.lock) {
            OutputStream outputStream = tunWriter.stream;
            if (outputStream == null) {
                throw new IOException("TUN output is not available.");
            }
            outputStream.write(packet, offset, length);
        }
    }

    /**
     * Hook for proxy configuration; currently only logs.
     */
    private void setupProxyConfig() {
        PZLogger.info("Proxy configuration loaded successfully.");
    }

    /**
     * Processes an IP packet, delegating TCP and UDP packets to their handlers.
     *
     * @param ipHeader  IP header containing protocol and addressing information.
     * @param totalSize Total size of the packet in bytes.
     */
    private void processPacket(IPHeader ipHeader, int totalSize) throws IOException {
        // Protocol 6 is TCP and 17 is UDP; packets of any other protocol are ignored.
        byte protocol = ipHeader.getProtocol();
        if (protocol == 6) {
            // Bytes 6 and 7 hold the flags and fragment offset; masking with 0x3FFF keeps the
            // more-fragments bit and the offset, so any fragment is dropped and only whole
            // datagrams are handled.
            if (((CommonMethods.readShort(packetBuffer, 6) & 0xFFFF) & 0x3FFF) != 0) {
                return;
            }

            // IHL counts 4-byte words, e.g. a first byte of 0x45 gives 20; a minimal 20-byte TCP
            // header must still fit after it.
            int ipHeaderLength = (packetBuffer[0] & 0x0F) * 4;
            if (ipHeaderLength + 20 > totalSize) {
                return;
            }

            // The TCP data offset is the high nibble of byte 12 of the TCP header, also in words:
            // 0x50 gives 20 and 0x80 gives 32. A value under 20, or a header running past the
            // packet, drops the packet.
            int tcpHeaderLength = ((packetBuffer[ipHeaderLength + 12] & 0xF0) >> 4) * 4;
            if (tcpHeaderLength < 20 || ipHeaderLength + tcpHeaderLength > totalSize) {
                return;
            }

            handleTCPPacket(ipHeader, totalSize);
        } else if (protocol == 17) {
            if (((CommonMethods.readShort(packetBuffer, 6) & 0xFFFF) & 0x3FFF) != 0) {
                return;
            }

            // For UDP the 8-byte header must fit, then the length field at offset 4 must be at
            // least 8 and end inside the packet, e.g. IP header 20 with UDP length 40 needs a
            // total of at least 60.
            int ipHeaderLength = (packetBuffer[0] & 0x0F) * 4;
            if (ipHeaderLength + 8 > totalSize) {
                return;
            }

            int udpLength = (CommonMethods.readShort(packetBuffer, ipHeaderLength + 4) & 0xFFFF);
            if (udpLength < 8 || ipHeaderLength + udpLength > totalSize) {
                return;
            }

            handleUDPPacket(ipHeader, totalSize);
        }
    }

    /**
     * Starts the VPN loop to read packets from TUN and send them to physical networks.
     */
    private void startVPNLoop() throws IOException {
        // A null interface ends the thread here; run then sets STOPPED and disposes.
        vpnInterface = establishVPN();
        if (vpnInterface == null) {
            throw new IOException("Android did not establish the VPN interface.");
        }

        // Both streams share the interface descriptor; the output is published under the lock only
        // now, so earlier writes fail with IOException.
        try (FileOutputStream tunnelOutput = new FileOutputStream(vpnInterface.getFileDescriptor());
             FileInputStream tunnelInput = new FileInputStream(vpnInterface.getFileDescriptor())) {
            synchronized (tunWriter.lock) {
                tunWriter.stream = tunnelOutput;
            }

            // The loop ends when IsRunning is cleared by disconnectVPN or onDestroy, on interrupt,
            // at end of stream, on a read error or when a proxy has stopped.
            while (IsRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    int bytesRead = tunnelInput.read(packetBuffer);
                    if (bytesRead < 0) {
                        break;
                    }
                    if (bytesRead == 0) {
                        continue;
                    }

                    // If any proxy has stopped, the error is logged and the loop ends, so the
                    // tunnel is torn down.
                    if (dnsProxyServer.isStopped() || tcpProxyServer.isStopped() || udpProxyServer.isStopped()) {
                        PZLogger.error("Error processing IP packet: %s", "A local tunnel component stopped unexpectedly.");
                        break;
                    }

                    // packetLength stays 0, and the read is skipped, unless the data is IPv4
                    // (version nibble 4, masked value 64) with a header of at least 20 bytes
                    // inside the read. Its stated total length must also lie between the header
                    // length and the bytes read. Example: 60 bytes read, first byte 0x45 and total
                    // length 60 gives 60; a total length of 80 is skipped.
                    int packetLength = 0;
                    if (packetBuffer != null) {
                        if (bytesRead >= 20 && bytesRead <= packetBuffer.length) {
                            int versionAndIhlValue = packetBuffer[0];
                            if ((versionAndIhlValue & 0xF0) == 64) {
                                int headerLength = (versionAndIhlValue & 0x0F) * 4;
                                if (headerLength >= 20 && headerLength <= bytesRead) {
                                    int totalLength = (CommonMethods.readShort(packetBuffer, 2) & 0xFFFF);
                                    if (totalLength >= headerLength && totalLength <= bytesRead) {
                                        packetLength = totalLength;
                                    }
                                }
                            }
                        }
                    }

                    if (packetLength > 0) {
                        // The IPv4 total length is used rather than bytesRead, so bytes past it
                        // are ignored.
                        processPacket(ipHeader, packetLength);
                    }
                } catch (IOException e) {
                    // An I/O error ends the loop and is logged only if no stop was requested; any
                    // other exception loses just that packet and the loop goes on.
                    if (IsRunning) {
                        PZLogger.error("Error reading VPN data: %s", e.getMessage());
                    }
                    break;
                } catch (Exception e) {
                    PZLogger.error("Error processing IP packet: %s", e.getMessage());
                }
            }
        } catch (IOException e) {
            if (IsRunning) {
                PZLogger.error("Failed to initialize VPN interface streams: %s", e.getMessage());
            }
        } catch (Exception e) {
            PZLogger.error("Unexpected error in VPN service: %s", e.getMessage());
        } finally {
            // Whatever ended the loop, the output stream is withdrawn and the VPN disconnected, so
            // later proxy writes fail with IOException rather than reach the closed streams.
            tunWriter.dropStream();
            try {
                disconnectVPN();
                PZLogger.info("VPN disconnected and resources released.");
            } catch (Exception e) {
                PZLogger.error("Error during VPN cleanup: %s", e.getMessage());
            }
        }
    }

    /**
     * Starts a periodic check for VPN service status and user subscription during startService().
     */
    private void serviceCheckStart() {
        PZLogger.info("NthbeVpnService serviceCheckStart called at: " + new Date().toString());

        // Times here are seconds: the alarm fires VPN_CHECK_INTERVAL_SECONDS later, converted to
        // milliseconds for RTC_WAKEUP. The alarm is one-shot and is set again each time
        // onStartCommand receives the check action and calls this method.
        long currentTime = NthbeDataManager.getCurrentTime();
        long endTime = currentTime + VPN_CHECK_INTERVAL_SECONDS;
        PendingIntent pendingIntent = getVPNCheckPendingIntent();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, endTime * 1000, pendingIntent);
        }

        // An end time before now disconnects, which also cancels the alarm just set; without a
        // user or plan only the alarm is set.
        UserDto user = NthbeDataManager.getCurrentUser();
        if (user != null && user.getUserplan() != null) {
            Long userExpireTime = user.getUserplan().getEnd_time();
            PZLogger.info("NthbeVpnService Checking user subscription. EndTime=" + userExpireTime + ", CurrentTime=" + currentTime);
            if (currentTime > userExpireTime) {
                PZLogger.info("User subscription expired. Stopping service...");
                disconnectVPN();
            }
        }
    }

    /**
     * Stops the periodic VPN check alarm during disconnectVPN().
     */
    private void serviceCheckStop() {
        PZLogger.info("serviceCheckStop called.");

        // Rebuilding the PendingIntent yields one matching the scheduled alarm, so cancel removes
        // it.
        PendingIntent pendingIntent = getVPNCheckPendingIntent();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Changes the service status and notifies the callback.
     */
    public void changeState(PZKey.VPNStatus sStatus) {
        // Equal states are ignored, so repeated STOPPED calls from disconnectVPN and dispose
        // notify the callback once.
        if (sStatus != state) {
            state = sStatus;
            notifyStatusChanged(sStatus);
        }
    }

    /**
     * Clears IsRunning so the read loop stops and withdraws the TUN stream so writes fail. It then
     * closes the interface, cancels the check alarm and reports STOPPED. It may be called
     * repeatedly, since a null interface is skipped, and errors are logged, not thrown.
     */
    public synchronized void disconnectVPN() {
        try {
            IsRunning = false;
            tunWriter.dropStream();

            if (vpnInterface != null) {
                vpnInterface.close();
                vpnInterface = null;
                PZLogger.info("VPN interface closed.");
            }

            serviceCheckStop();
            changeState(PZKey.VPNStatus.STOPPED);
            PZLogger.info("VPN disconnected successfully.");
        } catch (Exception e) {
            PZLogger.error("Error during VPN disconnection: %s", e.getMessage());
        }
    }

    /**
     * Notifies the callback of service status changes.
     */
    private void notifyStatusChanged(PZKey.VPNStatus status) {
        // The callback runs on whichever thread changed the state, including the VPN thread.
        if (callback != null) {
            callback.onServiceStatusChanged(status);
        }
    }


    /**
     * Replaces any earlier callback; null stops notifications.
     */
    public void setCallback(NthbeVpnServiceCallback callback) {
        this.callback = callback;
    }


    /**
     * A bind with VpnService.SERVICE_INTERFACE, as the system uses, gets the platform binder; the
     * app's own bind action and any other action get the local binder.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        String action = intent.getAction();
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if ("com.evvivo.nthbe.android.service.BIND".equals(action)) {
            PZLogger.info("VPN Service onBind success");
            return binder;
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PZLogger.info("VPNService onCreate called.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // No intent or no action, as on a sticky restart, starts the VPN; the check action reruns
        // the periodic check; other actions are only logged. START_STICKY asks Android to recreate
        // the service after it is killed.
        if (intent == null || intent.getAction() == null) {
            this.startService();
        } else {
            PZLogger.info("NthbeVpnService onStartCommand received action: " + intent.getAction());
            if ("com.evvivo.nthbe.android.notify.vpncheck".equalsIgnoreCase(intent.getAction())) {
                this.serviceCheckStart();
            }
        }
        return START_STICKY;
    }

    /**
     * Starts the VPN service in a new thread if conditions are met.
     */
    public synchronized void startService() {
        // Ignored while running or while the previous worker thread is still alive, and the method
        // is synchronized, so at most one loop reads the TUN.
        if (IsRunning || vpnThread != null && vpnThread.isAlive()) {
            PZLogger.info("Nthbe VPN start ignored because the service is already active.");
        } else {
            UserDto user = NthbeDataManager.getCurrentUser();
            // A KEY_GLOBAL_MODE_DEMAND value of "1" passes false to setALL; any other value passes
            // true.
            if ("1".equalsIgnoreCase(PZKey.valueForKey("KEY_GLOBAL_MODE_DEMAND"))) {
                RuleManager.getInstance().setALL(false);
            } else {
                RuleManager.getInstance().setALL(true);
            }

            // Starts only for an active plan whose end time is still ahead; otherwise the VPN is
            // disconnected and the plan-expired message shown. A valid plan with a null
            // getDocker_1 does nothing and leaves the state unchanged.
            if (user != null && user.getUserplan() != null && user.getUserplan().getIsactive() &&
                    user.getUserplan().getEnd_time() > NthbeDataManager.getCurrentTime()) {


                if (user.getDocker_1() != null) {
                    ConnectDto connect = NthbeDataManager.getConnectDto();
                    PZLogger.info("Start Nthbe service server=%s port=%s", connect.host, connect.remotePort);

                    // IsRunning is set before the thread starts so the loop condition already
                    // holds; CONNECTING becomes RUNNING once establishVPN gets an interface.
                    IsRunning = true;
                    this.changeState(PZKey.VPNStatus.CONNECTING);
                    vpnThread = new Thread(this, "VPNServiceThread");
                    vpnThread.start();
                    this.serviceCheckStart();
                }
            } else {
                disconnectVPN();
                Navigator.INSTANCE.showError(PZLang.forKey("PLAN_OUT_DATE"));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PZLogger.info("VPNService is being destroyed...");

        // Clears IsRunning and the alarm, tears down through dispose, then interrupts the worker;
        // dispose can run again from run's finally block, which is why it nulls each proxy it
        // stops.
        IsRunning = false;
        serviceCheckStop();

        dispose();

        if (vpnThread != null) {
            vpnThread.interrupt();
            vpnThread = null;
            PZLogger.info("VPN thread interrupted.");
        }
        PZLogger.info("VPNService destroyed.");
    }

    @Override
    public void run() {
        // Runs on VPNServiceThread: proxies start first, then startVPNLoop blocks until the tunnel
        // ends. Any exception marks the service STOPPED, and dispose runs on every exit, releasing
        // the proxies and NAT sessions and stopping the service.
        try {
            PZLogger.info("VPNService thread started.");

            // Initialize VPN configuration and proxies
            setupProxyConfig();
            initializeProxies();

            // Start the VPN loop
            startVPNLoop();
        } catch (Exception e) {
            IsRunning = false;
            this.changeState(PZKey.VPNStatus.STOPPED);
            PZLogger.error("Fatal error in VPNService", e);
        } finally {
            // Ensure cleanup occurs even if an exception happens
            dispose();
        }
    }
}
