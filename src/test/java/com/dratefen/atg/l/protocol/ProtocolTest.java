/*
 * Checks that what Protocol writes decodes back: a transfer header, an announcement datagram and
 * accept or reject replies, along with header refusals and the IPv4Address conversions between
 * integer, text, InetAddress and masked forms.
 */
package com.dratefen.atg.l.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratefen.atg.l.TestPhone;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.WiFiAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private static BufferedInputStream stream(String s) {
        return new BufferedInputStream(new ByteArrayInputStream(s.getBytes()));
    }

    private static TransferRequest decode(String header) {
        // An unconnected Socket whose getInetAddress gives loopback supplies the sender's address,
        // which the decoded host reports as 127.0.0.1.
        Socket peer = new Socket() {
            @Override
            public InetAddress getInetAddress() {
                return InetAddress.getLoopbackAddress();
            }
        };
        return Protocol.decodeHeader(peer, stream(header));
    }

    @Test
    public void headerDecodesBackAndBadHeadersAreRefused() throws Exception {
        WiFiAdapter wifi = new WiFiAdapter(TestPhone.connect());
        // The header carries the name from the static Configuration.NAME.
        Configuration.NAME = "Alice";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Protocol.generateHeader(new BufferedOutputStream(out), wifi, new ArrayList<FileInfo>(Arrays.asList(
                new FileInfo("a.txt", 3), new FileInfo("b.bin", 4000000000L))));

        TransferRequest request = decode(out.toString());
        assertEquals("Alice", request.getHost().getName());
        assertEquals(TestPhone.MAC, request.getHost().getMAC());
        assertEquals(Configuration.PROTOCOL_LEVEL, request.getHost().getProtocolLevel());
        assertEquals("127.0.0.1", request.getHost().getIP().toString());
        assertEquals(2, request.getFilesCount());
        assertEquals("b.bin", request.getFiles().get(1).getName());
        assertEquals(4000000003L, request.getSizeSum());

        // Refused in turn for a wrong first field, a file name with a slash, a name of "..", and a
        // header one field shorter than the others.
        assertNull(decode("Other|110|Android|A|m|f|1|?"));
        assertNull(decode("AirLine|110|Android|A|m|d/f|1|?"));
        assertNull(decode("AirLine|110|Android|A|m|..|1|?"));
        assertNull(decode("AirLine|110|Android|A|m|f|1|"));
    }

    @Test
    public void datagramDecodesBackToTheHost() throws Exception {
        WiFiAdapter wifi = new WiFiAdapter(TestPhone.connect());
        Configuration.NAME = "Bob";
        DatagramPacket packet = Protocol.generateDatagram(wifi);
        assertEquals("127.255.255.255", packet.getAddress().getHostAddress());
        assertEquals(Configuration.LISTENER_LOCAL_PORT, packet.getPort());

        DatagramPacket received = new DatagramPacket(new byte[200], 200);
        // Padded with zeros to 200 bytes, as a receive buffer would be, so decoding must ignore
        // the padding.
        received.setData(Arrays.copyOf(packet.getData(), 200));
        received.setAddress(InetAddress.getLoopbackAddress());
        Host host = Protocol.decodeDatagram(received);
        assertEquals("Bob", host.getName());
        assertEquals(TestPhone.MAC, host.getMAC());
        assertEquals("127.0.0.1", host.getIP().toString());
        // A datagram with the wrong first field gives null.
        assertNull(Protocol.decodeDatagram(new DatagramPacket("Other|110|".getBytes(), 10)));
    }

    @Test
    public void repliesAreReadAsSent() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedOutputStream buffered = new BufferedOutputStream(out);
        assertTrue(Protocol.sendReply(buffered, true));
        assertTrue(Protocol.sendReply(buffered, false));
        // One character per reply, '+' for yes and '-' for no; they appear without an explicit
        // flush, so sendReply flushes.
        assertEquals("+-", out.toString());
        assertTrue(Protocol.waitForReply(stream("+")));
        assertFalse(Protocol.waitForReply(stream("-")));
        // An empty stream throws IOException instead of returning false.
        assertThrows(IOException.class, () -> Protocol.waitForReply(stream("")));
    }

    @Test
    public void addressForms() {
        // Read from the low byte up: 7f, 01, 02, 0a give 127.1.2.10.
        IPv4Address ip = new IPv4Address(0x0a02017f); // little endian, as Android gives it
        assertEquals("127.1.2.10", ip.toString());
        IPv4Address mask = new IPv4Address("255.255.0.0");
        assertEquals("127.1.0.0", ip.getNetworkAddress(mask).toString());
        assertEquals("0.0.2.10", ip.getHostAddress(mask).toString());
        assertEquals("127.1.255.255", ip.getBroadcastAddress(mask).toString());
        assertEquals("127.1.2.10", new IPv4Address(ip.toInetAddress()).toString());
        // Three parts, a part above 255 and a non-number each throw, as does an array of three
        // parts.
        for (String bad : new String[] {"1.2.3", "1.2.3.256", "1.2.x.4"}) {
            assertThrows(IllegalArgumentException.class, () -> new IPv4Address(bad));
        }
        assertThrows(IllegalArgumentException.class, () -> new IPv4Address(new short[] {1, 2, 3}));
    }
}
