/*
 * Drives a NativeTun end to end under Robolectric: the shadowed VpnService.Builder yields the tun
 * descriptor, and ShadowVpnServiceBuilder.kernel() gives the channel that stands for the kernel
 * side. Raw IPv4 packets built by dnsQuery, tcpSyn and ip are written into that channel, and the
 * tun's replies are read back from it. One test checks routing by profile rules, the counters and
 * the capture. The other holds the labels lock that an export needs, to show that close waits for
 * that export.
 */
package com.evvivo.nthbekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.evvivo.nthbekit.engine.ShadowVpnServiceBuilder;
import com.evvivo.nthbekit.service.ShadowNativeVersionClient;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** The tunnel: what apps send into the tun is routed by the profile, counted and captured. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeTunTest {
    private static final byte[] APP = {10, 77, 0, 2};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void packetsFromTheTunAreRoutedByTheRulesCountedAndCaptured() throws Exception {
        // With a null prepare result, Robolectric's VpnService.prepare reports the VPN as already
        // allowed.
        ShadowVpnService.setPrepareResult(null);
        VpnService service = Robolectric.setupService(VpnService.class);
        ParcelFileDescriptor descriptor = service.new Builder().addAddress("10.77.0.2", 32)
                .addRoute("0.0.0.0", 0).addDnsServer("10.77.0.1").establish();
        SocketChannel device = ShadowVpnServiceBuilder.kernel();
        String reject = "IP-CIDR,93.184.0.0/16,REJECT";
        long profileHandle = ShadowNativeVersionClient.newProfile(new JSONObject().put("mode", 0)
                .put("rules", new JSONArray().put("DOMAIN-SUFFIX,service.example,DIRECT").put(reject)));
        NativeTun tun = new NativeTun(descriptor, 1500, fd -> true);
        try (NativeProfile profile = new NativeProfile(profileHandle);
             NativeSessionOwner owner = new NativeSessionOwner()) {
            descriptor.close();
            tun.applyProfile(profile, owner, folder.getRoot());
            tun.configureCapture(64, true);
            tun.start();

            device.write(ByteBuffer.wrap(dnsQuery("cdn.example.org")));
            ByteBuffer answer = ByteBuffer.allocate(1500);
            device.read(answer);
            // After the read, position marks the end of the reply, so its last four bytes are the
            // address in the A answer to the single question.
            byte[] fake = Arrays.copyOfRange(answer.array(), answer.position() - 4, answer.position());
            assertEquals(198, fake[0] & 0xff);
            device.write(ByteBuffer.wrap(ip(6, fake, tcpSyn(50000, 443))));
            device.write(ByteBuffer.wrap(ip(6, new byte[] {93, (byte) 184, (byte) 216, 34}, tcpSyn(50001, 80))));
            ByteBuffer reset = ByteBuffer.allocate(1500);
            device.read(reset);
            // Byte 33 holds the TCP flags: 20 bytes of IP header plus offset 13 of the TCP header;
            // 0x14 is RST with ACK.
            assertEquals(0x14, reset.get(33) & 0xff);
            // Waits up to five seconds for stats[0] to reach 3, the number of packets written
            // above (one query, two SYNs), since the counters can lag behind the writes.
            long deadline = System.currentTimeMillis() + 5000;
            while (tun.stats()[0] < 3 && System.currentTimeMillis() < deadline) Thread.sleep(10);

            long[] stats = tun.stats();
            assertEquals(3, stats[0]);
            assertEquals(1, stats[9]);
            // Records come newest first: records[0] is the later, rejected SYN and records[1] the
            // SYN to the faked address.
            NativeCapture.Record[] records = tun.capture(6, 0, 0, 0L, "", 64).records();
            assertEquals(2, records.length);
            assertEquals("cdn.example.org", records[1].domain);
            assertEquals(3, records[1].action);
            assertEquals(2, records[0].action);
            assertArrayEquals(new byte[] {93, (byte) 184, (byte) 216, 34}, records[0].destinationAddress());
            // Hits are keyed by the rule's text, and a record's policyGeneration and ruleIndex
            // lead back to that same text.
            assertEquals(1, tun.captureRuleHits(profile, 256).get(reject));
            assertEquals(reject, tun.captureRuleText(records[0].policyGeneration, records[0].ruleIndex));
        } finally {
            // Stopping and closing in finally ends the tun even when an assertion fails; result()
            // is read only after close.
            tun.requestStop();
            tun.close();
        }
        assertEquals(0, tun.result());
    }

    @Test
    public void closeWaitsForACaptureExportStillWritingItsFile() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        VpnService service = Robolectric.setupService(VpnService.class);
        ParcelFileDescriptor descriptor = service.new Builder().addAddress("10.77.0.2", 32)
                .addRoute("0.0.0.0", 0).establish();
        SocketChannel device = ShadowVpnServiceBuilder.kernel();
        NativeTun tun = new NativeTun(descriptor, 1500, fd -> true);
        descriptor.close();
        tun.configureCapture(64, true);
        tun.configureCaptureOwner(service);
        tun.start();
        device.write(ByteBuffer.wrap(ip(6, new byte[] {93, (byte) 184, (byte) 216, 34}, tcpSyn(50000, 443))));
        long deadline = System.currentTimeMillis() + 5000;
        while (tun.stats()[0] < 1 && System.currentTimeMillis() < deadline) Thread.sleep(10);
        AndroidAppLabels labels = new AndroidAppLabels(service);
        FutureTask<File> export = new FutureTask<>(() -> tun.exportCaptureFile(folder.getRoot(), 0, 6, 0, 0,
                "", null, "json", "tun", "", "", "", labels, 0));
        Thread exporter = new Thread(export);
        Thread closer = new Thread(tun::close);
        // The export's app label lookup waits while the labels are held here.
        synchronized (labels) {
            exporter.start();
            while (exporter.isAlive() && exporter.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            closer.start();
            closer.join(1000);
            // After a second the closer is still WAITING, so close has neither returned nor failed
            // while the export was held.
            assertEquals(Thread.State.WAITING, closer.getState());
        }
        closer.join();
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(export.get().toPath())));
        assertEquals("93.184.216.34:443", exported.getJSONArray("records").getJSONObject(0).get("destination"));
    }

    /**
     * Question size: 12 header bytes, then name.length() + 2 for the encoded name
     * (3cdn7example3org0 is 17 bytes for the 15-character cdn.example.org), then 4 for type and
     * class.
     */
    private static byte[] dnsQuery(String name) {
        ByteBuffer query = ByteBuffer.allocate(12 + name.length() + 2 + 4);
        query.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) query.put((byte) label.length()).put(label.getBytes());
        query.put((byte) 0).putShort((short) 1).putShort((short) 1);
        byte[] udp = ByteBuffer.allocate(8 + query.capacity()).putShort((short) 40000).putShort((short) 53)
                .putShort((short) (8 + query.capacity())).putShort((short) 0).put(query.array()).array();
        return ip(17, new byte[] {10, 77, 0, 1}, udp);
    }

    /**
     * Offset byte 0x50 gives a 20-byte header with no options, and flag byte 0x02 sets only SYN;
     * the sequence number is 7.
     */
    private static byte[] tcpSyn(int sourcePort, int destinationPort) {
        return ByteBuffer.allocate(20).putShort((short) sourcePort).putShort((short) destinationPort)
                .putInt(7).putInt(0).put((byte) 0x50).put((byte) 0x02).array();
    }

    /**
     * 0x45 is IPv4 with a five-word (20-byte) header; the total length covers the body,
     * identification and fragment fields are zero, and TTL is 64.
     */
    private static byte[] ip(int protocol, byte[] destination, byte[] body) {
        return ByteBuffer.allocate(20 + body.length).put((byte) 0x45).put((byte) 0)
                .putShort((short) (20 + body.length)).putInt(0).put((byte) 64).put((byte) protocol)
                .putShort((short) 0).put(APP).put(destination).put(body).array();
    }
}
