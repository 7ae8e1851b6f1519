/*
 * A plain stand-in for an LX520 device on the LAN, which these machines lack.
 * Run: java stubs/LX520Device.java <device-id> <device-address> <scanner-address>
 * From a UDP socket bound to the device address (any 127.x.x.x works here), it sends the reply that
 * Scan_LX520 reads to port 5570 of the scanner address, about every 100 ms until it is stopped.
 * It answers without waiting for the scan request: on one machine it cannot hear that request,
 * because Scan_LX520 itself holds port 5570.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LX520Device implements Runnable, AutoCloseable {
    private final DatagramSocket socket;
    private final DatagramPacket reply;

    public LX520Device(String id, String deviceAddress, String scannerAddress) throws IOException {
        // Bytes 0 to 3 are 00 80 00 01; the ID is a zero-terminated string from byte 19.
        byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[19 + idBytes.length + 1];
        data[1] = (byte) 0x80;
        data[3] = 0x01;
        System.arraycopy(idBytes, 0, data, 19, idBytes.length);
        socket = new DatagramSocket(new InetSocketAddress(deviceAddress, 0));
        reply = new DatagramPacket(data, data.length, InetAddress.getByName(scannerAddress), 5570);
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                socket.send(reply);
            } catch (IOException e) {
                // Nothing listens on the scanner's port yet, or the device was stopped.
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws IOException {
        new LX520Device(args[0], args[1], args[2]).run();
    }
}
