/*
 * Starts Broadcaster against a listener on the test phone's broadcast address and checks the whole
 * cycle: the running flag, the Receiver it starts, an announcement that decodes to this phone's
 * name and MAC, and on destroy the cleared flag and the stopped Receiver.
 */
package com.dratefen.atg.l.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dratefen.atg.l.TestPhone;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.protocol.Host;
import com.dratefen.atg.l.protocol.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class BroadcasterTest {

    @Test
    public void announcesThisPhoneAndRunsTheReceiver() throws Exception {
        Application app = TestPhone.connect();
        Configuration.NAME = "Announcer";
        // Bound before the service starts so the first announcement is not missed; the 5 s timeout
        // makes receive fail instead of hanging.
        try (DatagramSocket listener = new DatagramSocket(Configuration.LISTENER_LOCAL_PORT,
                InetAddress.getByName("127.255.255.255"))) {
            listener.setSoTimeout(5000);
            // startCommand passes flags 0 and start id 1, reaching onStartCommand as a first
            // start.
            ServiceController<Broadcaster> broadcaster = Robolectric.buildService(Broadcaster.class).create().startCommand(0, 1);
            assertTrue(Broadcaster.isRunning());
            assertEquals(Receiver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            listener.receive(packet);
            Host host = Protocol.decodeDatagram(packet);
            assertEquals("Announcer", host.getName());
            assertEquals(TestPhone.MAC, host.getMAC());

            // Destroying stops the broadcast thread and the Receiver with it.
            broadcaster.destroy();
            assertFalse(Broadcaster.isRunning());
            assertEquals(Receiver.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }
}
