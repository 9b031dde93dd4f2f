/*
 * Runs PZUDPProxyServer on its own, with a queue standing for the tun. The first test relays a
 * datagram through a local Shadowsocks server to a UDP echo socket and checks the IPv4/UDP packet
 * the server queues for the tun. The second turns the relay off and expects an ICMP
 * port-unreachable instead. Each test starts the server and stops it in finally.
 */
package com.evvivo.nthbe.android.core.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;
import com.evvivo.nthbe.android.core.ipstack.header.IPHeader;
import com.evvivo.nthbe.android.core.ipstack.header.UDPHeader;
import com.evvivo.nthbe.android.dto.ConnectDto;
import com.evvivo.nthbe.android.stubs.ShadowsocksServerStandIn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The UDP forwarder: a datagram to relay goes through the Shadowsocks server and its answer comes back as a packet for the tun. */
public class PZUDPProxyServerTest {

    private static final int APP_IP = CommonMethods.ipStringToInt("10.0.0.2");

    @Test
    public void relayedDatagramIsAnsweredThroughTheShadowsocksServer() throws Exception {
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        try (ShadowsocksServerStandIn ss = new ShadowsocksServerStandIn("aes-256-cfb", "secret");
             DatagramSocket echo = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
            // Answers one datagram only, with "echo:" plus its payload, sent back to the address
            // it came from.
            Thread echoThread = new Thread(() -> {
                try {
                    byte[] buffer = new byte[1500];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    echo.receive(packet);
                    byte[] answer = ("echo:" + new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    echo.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } catch (Exception ignored) {
                }
            });
            echoThread.start();

            BlockingQueue<byte[]> tun = new LinkedBlockingQueue<>();
            // Points at the local Shadowsocks server with the method and password it was created
            // with.
            ConnectDto connect = new ConnectDto("test", loopback, "secret", "aes-256-cfb", String.valueOf(ss.port()));
            // The first lambda accepts every socket handed to it, tun::add queues each packet
            // meant for the tun, and the last argument is the relay switch the second test turns
            // off.
            PZUDPProxyServer server = new PZUDPProxyServer(socket -> true, tun::add, connect, true);
            server.start();
            try {
                int echoIp = CommonMethods.ipStringToInt(loopback);
                // 28 bytes, an IPv4 header plus a UDP header, the part of an original packet an
                // ICMP error quotes; it stays zero here because a reply is expected.
                byte[] quote = new byte[28];
                assertTrue(server.forward(APP_IP, (short) 40000, echoIp, (short) echo.getLocalPort(), loopback, true,
                        "ping".getBytes(StandardCharsets.UTF_8), quote));

                byte[] reply = tun.poll(5, TimeUnit.SECONDS);
                assertNotNull(reply);
                IPHeader ip = new IPHeader(reply, 0);
                UDPHeader udp = new UDPHeader(reply, 20);
                assertEquals(17, ip.getProtocol());
                // The reply reverses the datagram: it comes from the echo socket's address and
                // port and goes to the app at port 40000.
                assertEquals(echoIp, ip.getSourceIP());
                assertEquals(APP_IP, ip.getDestinationIP());
                assertEquals(echo.getLocalPort(), udp.getSourcePort() & 0xFFFF);
                assertEquals(40000, udp.getDestinationPort() & 0xFFFF);
                // The payload starts at byte 28, after the 20-byte IP header and the 8-byte UDP
                // header.
                assertArrayEquals("echo:ping".getBytes(StandardCharsets.UTF_8), Arrays.copyOfRange(reply, 28, reply.length));
                assertTrue("checksums of the reply are right", CommonMethods.ComputeUDPChecksum(ip, udp));
            } finally {
                server.stop();
            }
        }
    }

    @Test
    public void relayedDatagramIsRejectedWhenTheRelayIsOff() throws Exception {
        BlockingQueue<byte[]> tun = new LinkedBlockingQueue<>();
        // The .invalid name never resolves, so with the relay off nothing can reach a server
        // there.
        ConnectDto connect = new ConnectDto("test", "relay.invalid", "secret", "aes-256-cfb", "8388");
        PZUDPProxyServer server = new PZUDPProxyServer(socket -> true, tun::add, connect, false);
        server.start();
        try {
            byte[] original = new byte[28];
            IPHeader quoted = new IPHeader(original, 0);
            quoted.Default();
            quoted.setSourceIP(APP_IP);
            quoted.setDestinationIP(CommonMethods.ipStringToInt("10.231.0.7"));
            assertTrue(server.forward(APP_IP, (short) 40001, quoted.getDestinationIP(), (short) 443, "relay.invalid", true,
                    new byte[]{1}, original));

            byte[] icmp = tun.poll(5, TimeUnit.SECONDS);
            assertNotNull(icmp);
            IPHeader ip = new IPHeader(icmp, 0);
            assertEquals(1, ip.getProtocol());
            assertEquals(APP_IP, ip.getDestinationIP());
            // Byte 20 is the ICMP type and byte 21 the code, right after the 20-byte IP header;
            // this checks only the code, 3, port unreachable.
            assertEquals("port unreachable", 3, icmp[21]);
        } finally {
            server.stop();
        }
    }
}
