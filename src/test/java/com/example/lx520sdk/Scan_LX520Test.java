/*
 * Tests Scan_LX520 against LX520Device threads, each sending a reply to port 5570 from its own
 * loopback address every 100 ms. Each test starts devices and calls Scan. It then idles the main
 * looper through idleUntil until a condition holds or real time runs out, and checks the ID, IP
 * and reply lists, which share indexes. tearDown closes the scan and every device, so no socket or
 * thread carries into the next test.
 */
package com.example.lx520sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LX520Device;

@RunWith(RobolectricTestRunner.class)
public class Scan_LX520Test {
    /**
     * Kept so that tearDown can close each device's socket, which ends that device's send loop.
     */
    private final List<LX520Device> devices = new ArrayList<>();
    private final Scan_LX520 scan = new Scan_LX520();

    @After
    public void tearDown() {
        scan.Close();
        devices.forEach(LX520Device::close);
    }

    private void startDevice(String id, String address) throws Exception {
        // Each device gets its own 127.x address, so its replies reach the scanner from a distinct
        // source IP.
        LX520Device device = new LX520Device(id, address, "127.0.0.1");
        devices.add(device);
        new Thread(device).start();
    }

    /** Runs the main looper for up to the given real time; returns whether done() came true. */
    private boolean idleUntil(BooleanSupplier done, long millis) {
        // The limit is wall-clock time, while idleFor advances the looper's own clock, so the
        // bound holds however fast looper time runs.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        return done.getAsBoolean();
    }

    @Test
    public void scanListsEachDeviceOnceAndEndsAfterSevenTicks() throws Exception {
        startDevice("LX-A", "127.0.0.2");
        startDevice("LX-B", "127.0.0.3");
        long start = System.currentTimeMillis();
        scan.Scan("127.0.0.1");
        assertFalse(scan.Is_Scan_Over());
        // Long enough, zero-terminated ID at 19, but another header: not a reply.
        byte[] other = Arrays.copyOf(new byte[]{0x00, (byte) 0x81, 0x00, 0x01}, 30);
        other[19] = 'X';
        // Sent to the scan port; the count of two checked below shows this packet was not listed
        // as a device.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(other, other.length, InetAddress.getByName("127.0.0.1"), 5570));
        }

        assertTrue(idleUntil(scan::Is_Scan_Over, 5000));
        // The scan is expected to last at least 1100 ms. Each device replies many times in that
        // span, so the count of two also checks that repeated replies are listed once.
        assertTrue(System.currentTimeMillis() - start >= 1100);
        assertEquals(2, scan.Get_Scan_Id().size());
        assertEquals(2, scan.Get_Scan_Ip().size());
        assertEquals(2, scan.Get_Scan_Info().size());
        for (int i = 0; i < 2; i++) {
            String id = scan.Get_Scan_Id().get(i);
            // Reply order is not fixed, so the IP is checked against whichever ID sits at this
            // index.
            assertEquals(id.equals("LX-A") ? "127.0.0.2" : "127.0.0.3", scan.Get_Scan_Ip().get(i));
            byte[] reply = scan.Get_Scan_Info().get(i);
            // 24 is 19 header bytes, four ID characters and the zero terminator, as LX520Device
            // builds its reply.
            assertEquals(24, reply.length);
            assertArrayEquals(new byte[]{0x00, (byte) 0x80, 0x00, 0x01}, Arrays.copyOf(reply, 4));
            assertEquals(id, new String(reply, 19, 4));
        }
        assertFalse(scan.Get_Scan_Id().get(0).equals(scan.Get_Scan_Id().get(1)));
    }

    @Test
    public void closeStopsScanAndScanAgainStartsEmpty() throws Exception {
        startDevice("LX-A", "127.0.0.2");
        scan.Scan("127.0.0.1");
        assertTrue(idleUntil(() -> scan.Get_Scan_Id().size() == 1, 3000));
        scan.Close();
        startDevice("LX-B", "127.0.0.3");

        // After Close, the scan should neither end nor pick up LX-B, which started later.
        assertFalse(idleUntil(scan::Is_Scan_Over, 1500));
        assertEquals(Arrays.asList("LX-A"), scan.Get_Scan_Id());
        // Binding throws if Close left port 5570 held.
        new DatagramSocket(5570).close();

        scan.Scan("127.0.0.1");
        assertTrue(scan.Get_Scan_Id().isEmpty());
        assertTrue(scan.Get_Scan_Info().isEmpty());
        assertTrue(idleUntil(scan::Is_Scan_Over, 5000));
        assertEquals(2, scan.Get_Scan_Id().size());
        assertTrue(scan.Get_Scan_Ip().containsAll(Arrays.asList("127.0.0.2", "127.0.0.3")));
    }

    @Test
    public void scanEndsWhenPortIsHeldOrAddressUnknown() throws Exception {
        // With the port held elsewhere, the scan cannot bind it but must still finish.
        try (DatagramSocket held = new DatagramSocket(5570)) {
            scan.Scan("127.0.0.1");
            assertTrue(idleUntil(scan::Is_Scan_Over, 3000));
        }
        // The .invalid domain is reserved and never resolves.
        scan.Scan("lx520.invalid");
        assertTrue(idleUntil(scan::Is_Scan_Over, 3000));
    }
}
