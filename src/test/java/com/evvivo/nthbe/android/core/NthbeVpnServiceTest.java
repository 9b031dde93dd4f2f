/*
 * Drives NthbeVpnService end to end under Robolectric. setUp starts a local Shadowsocks server and
 * a loopback TCP echo server, then stores a user whose encoded line fields point at that
 * Shadowsocks server. Each test starts the service, writes hand-built IPv4 packets through
 * TunDeviceStandIn and checks the packets the service writes back. The helpers tcp and dnsQuery
 * build packets, read waits for the next one, and exchangeThroughProxy opens the socket the kernel
 * would open to the rewritten proxy port. tearDown destroys whatever service is left in the
 * service field.
 */
package com.evvivo.nthbe.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.calrito.lib.framework.manage.ActivityStackMgr;
import com.calrito.lib.kit.application.PuzzApplication;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZKey;
import com.evvivo.nthbe.android.core.ipstack.dns.DnsPacket;
import com.evvivo.nthbe.android.core.ipstack.header.CommonMethods;
import com.evvivo.nthbe.android.core.ipstack.header.IPHeader;
import com.evvivo.nthbe.android.core.ipstack.header.TCPHeader;
import com.evvivo.nthbe.android.core.ipstack.header.UDPHeader;
import com.evvivo.nthbe.android.core.pac.RuleManager;
import com.evvivo.nthbe.android.dto.DockerDto;
import com.evvivo.nthbe.android.dto.UserDto;
import com.evvivo.nthbe.android.dto.UserplanDto;
import com.evvivo.nthbe.android.modules.PZScreensTest;
import com.evvivo.nthbe.android.modules.connect.activity.PZConnectActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZLoginActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZSplashActivity;
import com.evvivo.nthbe.android.modules.start.activity.PZWelcomeActivity;
import com.evvivo.nthbe.android.stubs.ShadowsocksServerStandIn;
import com.evvivo.nthbe.android.stubs.TunDeviceStandIn;
import com.evvivo.nthbekit.service.OldApiStandIn;
import com.evvivo.nthbekit.service.PaidAccounts;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The older VPN service with its Java stack over a TUN stand-in. The test plays the device's
 * network stack: it writes the apps' packets, reads what the service writes back, and opens the
 * socket the kernel would open to the local TCP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {TunDeviceStandIn.ShadowBuilder.class, TunDeviceStandIn.ShadowTunParcelFileDescriptor.class,
                TunDeviceStandIn.ShadowProtectingVpnService.class})
public class NthbeVpnServiceTest {

    // The app's address inside the tunnel and the DNS server it queries; the DNS answer is checked
    // to come from DNS_IP and go back to APP_IP.
    private static final int APP_IP = CommonMethods.ipStringToInt("10.0.0.2");
    private static final int DNS_IP = CommonMethods.ipStringToInt("192.0.2.53");

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    // The loopback address in the int form the header classes use, for packets aimed straight at
    // the local echo server.
    private final int loopbackIp = CommonMethods.ipStringToInt(loopback.getHostAddress());
    private final List<PZKey.VPNStatus> states = Collections.synchronizedList(new ArrayList<>());
    private ShadowsocksServerStandIn shadowsocks;
    private ServerSocket echo;
    private NthbeVpnService service;
    private UserDto user;

    @Before
    public void setUp() throws Exception {
        // Points the library's static context at the Robolectric application before the PZKey and
        // NthbeDataManager calls below use it.
        PuzzApplication.context = RuntimeEnvironment.getApplication();
        shadowsocks = new ShadowsocksServerStandIn("aes-256-cfb", "secret");
        // Port 0 lets the OS choose a free port, with a backlog of 50, bound to loopback only; the
        // tests read the chosen port through getLocalPort.
        echo = new ServerSocket(0, 50, loopback);
        Thread echoThread = new Thread(this::echoLoop);
        // Daemon, so the thread blocked in accept cannot keep the JVM alive; closing echo in
        // tearDown makes accept throw, which ends the loop.
        echoThread.setDaemon(true);
        echoThread.start();

        // The server's user record, its line fields encoded under the server-sent key as the
        // service protocol carries them; setCurrentUser stores the connection from it.
        PZKey.setValueForKey("pz_key", "test-key");
        UserplanDto plan = new UserplanDto();
        plan.setIsactive(true);
        // End time in seconds, one day (86400 s) ahead; two tests move it one second into the past
        // to make the plan end.
        plan.setEnd_time(System.currentTimeMillis() / 1000 + 86400);
        DockerDto docker = new DockerDto();
        docker.setDocker_id(1L);
        docker.setIp(encode(loopback.getHostAddress()));
        docker.setPassword(encode("secret"));
        docker.setMethod(encode("aes-256-cfb"));
        docker.setPort(encode(String.valueOf(shadowsocks.port())));
        docker.setProtocol_type(encode("tls1.2_ticket_auth"));
        docker.setStream_type(encode("origin"));
        docker.setRedir(encode("cloudfront.net"));
        user = new UserDto();
        user.setUserplan(plan);
        user.setDocker_1(docker);
        NthbeDataManager.setCurrentUser(user);
    }

    @After
    public void tearDown() throws Exception {
        // A test that stops the service itself sets this field to null, so onDestroy is not called
        // again here.
        if (service != null) {
            service.onDestroy();
        }
        shadowsocks.close();
        echo.close();
    }

    /** The field encoding NthbeDataManager.pd reads: RC4 under md5(key), checked by a digest prefix. */
    private static String encode(String value) throws Exception {
        // The RC4 key is the ASCII bytes of md5("test-key"). The plaintext is the first 8
        // characters of md5(value + that key) followed by the value, so for "secret" it is 8 + 6 =
        // 14 characters. A reader can compare the prefix before using the rest. The ciphertext is
        // Base64 without line breaks.
        String keyMd5 = NthbeDataManager.md5("test-key");
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyMd5.getBytes(StandardCharsets.US_ASCII), "ARCFOUR"));
        String plain = NthbeDataManager.md5(value + keyMd5).substring(0, 8) + value;
        // ISO-8859-1 encodes each character as one byte, so the 8-character prefix stays 8 bytes.
        return Base64.encodeToString(rc4.doFinal(plain.getBytes(StandardCharsets.ISO_8859_1)), Base64.NO_WRAP);
    }

    // Accepts connections until echo is closed and answers each on its own thread with "echo:"
    // plus the bytes of its first read, so "hello" gets "echo:hello". The socket is then closed.
    // An exception from accept, as after close in tearDown, returns from the loop.
    private void echoLoop() {
        while (!echo.isClosed()) {
            try {
                Socket socket = echo.accept();
                new Thread(() -> {
                    try (Socket s = socket) {
                        byte[] buffer = new byte[1024];
                        // A single read: the reply covers only the first segment received, which
                        // holds the short messages the tests send.
                        int n = s.getInputStream().read(buffer);
                        s.getOutputStream().write(("echo:" + new String(buffer, 0, n, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                    } catch (Exception ignored) {
                    }
                }).start();
            } catch (Exception e) {
                return;
            }
        }
    }

    /** As the Connect screen does: a start command without an action. */
    private void startService() throws Exception {
        // Creates the service and hands it a start with a null intent. The loop then polls up to
        // 100 times at 50 ms, about 5 s, until the state is RUNNING and the TUN device has a peer.
        // If that never happens the assertion fails; otherwise a further 200 ms pass before
        // packets are written.
        service = Robolectric.setupService(NthbeVpnService.class);
        service.setCallback(states::add);
        service.onStartCommand(null, 0, 1);
        for (int i = 0; i < 100 && (service.state != PZKey.VPNStatus.RUNNING || TunDeviceStandIn.peer() == null); i++) {
            Thread.sleep(50);
        }
        assertEquals(PZKey.VPNStatus.RUNNING, service.state);
        Thread.sleep(200);
    }

    private static int freePort() throws Exception {
        // Binds port 0 and closes at once, giving a port that was free a moment ago. It serves as
        // an app source port, and exchangeThroughProxy later binds the kernel socket to the same
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // Builds an IPv4 packet with a 20-byte IP header and a 20-byte TCP header, with the payload
    // from byte 40 on. For an empty payload the total length is 40. Sequence and acknowledgement
    // numbers stay zero.
    private static byte[] tcp(int source, int sourcePort, int destination, int destinationPort, int flags, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[40 + data.length];
        IPHeader ip = new IPHeader(packet, 0);
        ip.Default();
        ip.setProtocol((byte) 6);
        ip.setSourceIP(source);
        ip.setDestinationIP(destination);
        ip.setTotalLength(packet.length);
        TCPHeader tcp = new TCPHeader(packet, 20);
        tcp.setSourcePort((short) sourcePort);
        tcp.setDestinationPort((short) destinationPort);
        // 0x50 puts 5 in the data-offset nibble, meaning a 20-byte TCP header. Byte 33 holds the
        // flags the tests pass: 0x02 SYN, 0x10 ACK, 0x18 PSH+ACK.
        packet[32] = 0x50;
        packet[33] = (byte) flags;
        System.arraycopy(data, 0, packet, 40, data.length);
        // Runs last, once every header field and the payload are in place, since the TCP checksum
        // covers them all.
        CommonMethods.ComputeTCPChecksum(ip, tcp);
        return packet;
    }

    private static byte[] dnsQuery(String name) {
        ByteBuffer query = ByteBuffer.allocate(512);
        // DNS header: id 0x1234, flags 0x0100 (recursion desired), one question and no answers;
        // the putInt sets both the authority and the additional counts to zero.
        query.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        DnsPacket.WriteDomain(name, query);
        // QTYPE 1 and QCLASS 1 ask for an IPv4 A record in class IN.
        query.putShort((short) 1).putShort((short) 1);
        // Only the bytes written so far form the payload, sent from APP_IP port 5353 to DNS_IP
        // port 53.
        return TunUdpPacketFactory.udpResponse(APP_IP, (short) 5353, DNS_IP, (short) 53, Arrays.copyOf(query.array(), query.position()));
    }

    private static byte[] read() throws Exception {
        // A null result, meaning nothing arrived in time, fails the test with a message naming
        // what was expected.
        byte[] packet = TunDeviceStandIn.read(5000);
        assertNotNull("a packet comes back from the service", packet);
        return packet;
    }

    // Plays the kernel's side of a redirected connection. Binding to appPort makes the proxy see
    // the source port the NAT session was created for, so it can look up where the app was
    // dialling. The socket then sends the message and returns what the first read brings back,
    // with 5000 ms timeouts on connect and read.
    private String exchangeThroughProxy(int appPort, int proxyPort, String message) throws Exception {
        try (Socket kernel = new Socket()) {
            kernel.setSoTimeout(5000);
            kernel.bind(new InetSocketAddress(loopback, appPort));
            kernel.connect(new InetSocketAddress(loopback, proxyPort), 5000);
            kernel.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
            InputStream in = kernel.getInputStream();
            byte[] buffer = new byte[1024];
            int n = in.read(buffer);
            return new String(buffer, 0, n, StandardCharsets.UTF_8);
        }
    }

    /**
     * The older app's own path: the splash screen's version check brings the API's key, sign-in
     * brings the account's line, the Connect screen's button asks the VPN consent and starts the
     * service (bound by the screen, as BIND_AUTO_CREATE creates it).
     */
    @Test
    public void connectOnTheConnectScreenCarriesADnsQueryAndATcpConnectionThroughTheShadowsocksServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The API server hands out a line pointing at the local Shadowsocks server with the same
        // method and password it was built with.
        try (OldApiStandIn api = OldApiStandIn.start(0).line(loopback.getHostAddress(), shadowsocks.port(), "aes-256-cfb", "secret")) {
            PZKey.setValueForKey("api_base_url", api.baseUrl());
            // Drops the user setUp stored, so the line used comes from sign-in through the
            // screens.
            NthbeDataManager.removeCurrentUser();
            PaidAccounts.create("old@example.org", "secret99", 101, 30);
            PZScreensTest.next(PZScreensTest.open(PZSplashActivity.class, null), PZWelcomeActivity.class);
            PZLoginActivity login = PZScreensTest.open(PZLoginActivity.class, null);
            PZScreensTest.type(login, R.id.et_email, "old@example.org");
            PZScreensTest.type(login, R.id.et_password, "secret99");
            PZScreensTest.click(login, R.id.login_email);

            // Builds the service with the BIND action and registers its binder with the shadow
            // application, so the Connect screen binds to this instance and not to a new one.
            Intent bind = new Intent(app, NthbeVpnService.class).setAction("com.evvivo.nthbe.android.service.BIND");
            ServiceController<NthbeVpnService> controller = Robolectric.buildService(NthbeVpnService.class, bind).create();
            service = controller.get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NthbeVpnService.class), service.onBind(bind));
            PZConnectActivity connect = PZScreensTest.next(login, PZConnectActivity.class);

            Intent consent = new Intent("android.net.vpn.PREPARE");
            // With a prepare result set, the button must ask for consent by starting that intent
            // for result. Clearing it and then delivering RESULT_OK plays the user granting
            // consent.
            ShadowVpnService.setPrepareResult(consent);
            PZScreensTest.click(connect, R.id.connect_btn);
            assertEquals(consent, shadowOf(connect).getNextStartedActivityForResult().intent);
            ShadowVpnService.setPrepareResult(null);
            shadowOf(connect).receiveResult(consent, Activity.RESULT_OK, null);
            Intent start;
            // Starts carrying the BIND action are skipped; the loop stops at the first start
            // without an action, or at null if there is none.
            while ((start = shadowOf(connect).getNextStartedService()) != null && start.getAction() != null) {
                assertEquals(bind.getAction(), start.getAction());
            }
            assertNotNull("the screen starts the service", start);
            // The start is delivered through the controller, so it reaches the same instance the
            // screen is bound to.
            controller.withIntent(start).startCommand(0, 1);
            PZScreensTest.await(() -> connect.connected && TunDeviceStandIn.peer() != null);
            Thread.sleep(200);

            carryDnsAndTcp();

            // A second click on the same button stops the tunnel. The field is then set to null
            // because the service has already stopped.
            PZScreensTest.click(connect, R.id.connect_btn);
            PZScreensTest.await(() -> !connect.connected);
            assertFalse(NthbeVpnService.IsRunning);
            service = null;
        }
    }

    // Sends one DNS query and one TCP connection through the running service and checks every
    // address, port and checksum the service rewrites.
    private void carryDnsAndTcp() throws Exception {
        TunDeviceStandIn.write(dnsQuery("localhost"));
        byte[] answer = read();
        IPHeader ip = new IPHeader(answer, 0);
        UDPHeader udp = new UDPHeader(answer, 20);
        assertEquals(DNS_IP, ip.getSourceIP());
        assertEquals(APP_IP, ip.getDestinationIP());
        assertEquals(5353, udp.getDestinationPort() & 0xFFFF);
        // Offset 28 skips the 20-byte IP header and the 8-byte UDP header; 6 bytes into the DNS
        // header is the answer count.
        assertEquals("one answer", 1, CommonMethods.readShort(answer, 28 + 6));
        // The last 4 bytes of the packet are the single A record's address. It has to lie in the
        // service's fake range, and the app dials that address next.
        int fakeIp = CommonMethods.readInt(answer, answer.length - 4);
        assertTrue(PZKey.isFakeIP(fakeIp));
        assertTrue(CommonMethods.ComputeUDPChecksum(ip, udp));

        int appPort = freePort();
        // A SYN from the app to the fake address and the echo port; the service sends it back to
        // APP_IP with the destination port changed to the local proxy's port.
        TunDeviceStandIn.write(tcp(APP_IP, appPort, fakeIp, echo.getLocalPort(), 0x02, ""));
        byte[] syn = read();
        IPHeader synIp = new IPHeader(syn, 0);
        TCPHeader synTcp = new TCPHeader(syn, 20);
        assertEquals("the app's packet now comes from the address it dialled", fakeIp, synIp.getSourceIP());
        assertEquals(APP_IP, synIp.getDestinationIP());
        assertEquals(appPort, synTcp.getSourcePort() & 0xFFFF);
        int proxyPort = synTcp.getDestinationPort() & 0xFFFF;
        // The destination port is no longer the echo port but the proxy's, which the kernel socket
        // below connects to.
        assertNotEquals(echo.getLocalPort(), proxyPort);
        assertTrue(CommonMethods.ComputeTCPChecksum(synIp, synTcp));

        assertEquals("echo:hello", exchangeThroughProxy(appPort, proxyPort, "hello"));
        // Exactly one connection went through the Shadowsocks server: the one from
        // exchangeThroughProxy.
        assertEquals("the Shadowsocks server relayed it", 1, shadowsocks.relayed());

        // A packet from the proxy port back to appPort is the proxy's reply. The service rewrites
        // it to come from the fake address and the echo port, as the app expects.
        TunDeviceStandIn.write(tcp(APP_IP, proxyPort, fakeIp, appPort, 0x18, "x"));
        byte[] reply = read();
        assertEquals(fakeIp, new IPHeader(reply, 0).getSourceIP());
        assertEquals(echo.getLocalPort(), new TCPHeader(reply, 20).getSourcePort() & 0xFFFF);
        assertEquals(appPort, new TCPHeader(reply, 20).getDestinationPort() & 0xFFFF);
    }

    @Test
    public void directRulesRejectsAndUnknownSessionsTakeTheirBranches() throws Exception {
        // "1" selects rule-based mode, so the imported rules decide each connection.
        PZKey.setValueForKey("KEY_GLOBAL_MODE_DEMAND", "1");
        // Five sections, and only the third holds a rule, "s,blocked.test". RuleManagerTest shows
        // that section is the reject domain list.
        RuleManager.getInstance().importRules("\n***section***\n***section***s,blocked.test\n***section***\n***section***\n");
        startService();

        int echoPort = echo.getLocalPort();
        int rejected = freePort();
        int direct = freePort();
        // The order matters: nothing should come back for the 853 SYN, so the first packet read
        // must be the SYN for the rejected port.
        TunDeviceStandIn.write(tcp(APP_IP, freePort(), loopbackIp, 853, 0x02, ""));
        TunDeviceStandIn.write(tcp(APP_IP, rejected, loopbackIp, echoPort, 0x02, ""));
        TCPHeader first = new TCPHeader(read(), 20);
        assertEquals(rejected, first.getSourcePort() & 0xFFFF);
        int proxyPort = first.getDestinationPort() & 0xFFFF;
        // The bare ACK, the request naming blocked.test, and a packet from the proxy port to a
        // port without a session should each write nothing.
        TunDeviceStandIn.write(tcp(APP_IP, rejected, loopbackIp, echoPort, 0x10, ""));
        TunDeviceStandIn.write(tcp(APP_IP, rejected, loopbackIp, echoPort, 0x18, "GET / HTTP/1.1\r\nHost: blocked.test\r\n\r\n"));
        TunDeviceStandIn.write(tcp(APP_IP, proxyPort, loopbackIp, freePort(), 0x10, "no session"));
        // Because the next read returns this SYN's port, the four packets written before it
        // produced no output.
        TunDeviceStandIn.write(tcp(APP_IP, direct, loopbackIp, echoPort, 0x02, ""));
        assertEquals("853, the bare ACK, the rejected host and the reply without a session wrote nothing",
                direct, new TCPHeader(read(), 20).getSourcePort() & 0xFFFF);

        // The proxy port learnt from the first SYN also serves this session, and the connection
        // reaches the echo server.
        assertEquals("echo:direct", exchangeThroughProxy(direct, proxyPort, "direct"));

        int otherPort = freePort();
        // The same app port now dials another destination port. A reply from the proxy to that app
        // port then comes from otherPort, so the session was replaced.
        TunDeviceStandIn.write(tcp(APP_IP, direct, loopbackIp, otherPort, 0x02, ""));
        read();
        TunDeviceStandIn.write(tcp(APP_IP, proxyPort, loopbackIp, direct, 0x10, ""));
        assertEquals("the port dialling elsewhere has a new session", otherPort, new TCPHeader(read(), 20).getSourcePort() & 0xFFFF);

        // A UDP datagram to FAKE_NETWORK_IP | 0xFFFF, an address in the fake range that no DNS
        // answer in this test handed out.
        TunDeviceStandIn.write(TunUdpPacketFactory.udpResponse(APP_IP, (short) 5000, PZKey.FAKE_NETWORK_IP | 0xFFFF, (short) 9, new byte[]{1}));
        byte[] icmp = read();
        assertEquals("unknown fake address: port unreachable", 1, new IPHeader(icmp, 0).getProtocol());
        // Bytes 20 and 21, right after the IP header, are the ICMP type and code; 3 and 3 mean
        // port unreachable.
        assertArrayEquals(new byte[]{3, 3}, Arrays.copyOfRange(icmp, 20, 22));
    }

    @Test
    public void planCheckIsRearmedAndStopsTheTunnelOnceThePlanHasEnded() throws Exception {
        startService();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        // After start, an alarm is scheduled on the service's AlarmManager.
        assertNotNull("the check is armed on start", alarms.getNextScheduledAlarm());

        service.onStartCommand(new Intent("com.evvivo.nthbe.android.notify.vpncheck"), 0, 2);
        assertEquals("a plan still running keeps the tunnel", PZKey.VPNStatus.RUNNING, service.state);

        // Moves the plan's end one second into the past and stores the user again, so the next
        // check sees an ended plan.
        user.getUserplan().setEnd_time(System.currentTimeMillis() / 1000 - 1);
        NthbeDataManager.setCurrentUser(user);
        service.onStartCommand(new Intent("com.evvivo.nthbe.android.notify.vpncheck"), 0, 3);
        assertEquals(PZKey.VPNStatus.STOPPED, service.state);
        assertFalse(NthbeVpnService.IsRunning);
    }

    /** The system's sticky restart after the plan ended, with no screen open to show the error on. */
    @Test
    public void aStickyRestartAfterThePlanEndedWithNoScreenOpenStaysStopped() {
        user.getUserplan().setEnd_time(System.currentTimeMillis() / 1000 - 1);
        NthbeDataManager.setCurrentUser(user);
        // Closes every activity, so no screen is open when the restart comes in.
        ActivityStackMgr.getInstance().finishAllActivity();
        service = Robolectric.setupService(NthbeVpnService.class);
        // A null intent is what the system's sticky restart delivers.
        service.onStartCommand(null, 0, 1);
        assertFalse(NthbeVpnService.IsRunning);
    }
}
