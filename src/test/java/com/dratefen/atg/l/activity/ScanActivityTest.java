/*
 * Runs ScanActivity on a share intent while a loopback UDP socket sends announcements to the
 * listener port at the test phone's broadcast address. The first test checks that the phone's own
 * announcement is left out, that a peer appears once the main looper runs, and that tapping it
 * starts Sender with the shared paths and the peer's address and name; the second checks that with
 * Wi-Fi off nothing scans or starts.
 */
package com.dratefen.atg.l.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.TestPhone;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.service.Sender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.connect();
    }

    private static Intent share(String... paths) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : paths) {
            uris.add(Uri.parse("file://" + path));
        }
        return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    @Test
    public void peersAreListedAndATapSendsToThem() throws Exception {
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class,
                share("/sdcard/a.txt", "/sdcard/b.jpg")).setup();
        ListView list = scan.get().findViewById(R.id.scan_scanning_list);
        InetAddress broadcast = InetAddress.getByName("127.255.255.255");
        // Port 0 takes any free port on the loopback address.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Fields are separated by "|"; the first announcement carries this phone's MAC, so the
            // list must skip it.
            byte[] own = ("AirLine|110|Android|Me|" + TestPhone.MAC + "|").getBytes();
            byte[] other = "AirLine|110|Android|Peer|02:00:00:00:00:02|".getBytes();
            // This phone's own announcement goes first, so it is read before the peer's
            for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                peer.send(new DatagramPacket(own, own.length, broadcast, Configuration.LISTENER_LOCAL_PORT));
                peer.send(new DatagramPacket(other, other.length, broadcast, Configuration.LISTENER_LOCAL_PORT));
                Thread.sleep(50);
            }
        }
        // The scanner hands the peer to the UI thread: the list view's list changes only there
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Peer", ((Map<?, ?>) list.getAdapter().getItem(0)).get("hostName"));

        shadowOf(list).performItemClick(0);
        Intent sender = shadowOf(app).getNextStartedService();
        assertEquals(Sender.class.getName(), sender.getComponent().getClassName());
        assertArrayEquals(new String[] {"/sdcard/a.txt", "/sdcard/b.jpg"}, sender.getStringArrayExtra("files"));
        // The payload holds no address, so the IP comes from the packet's source, the loopback
        // socket.
        assertEquals("127.0.0.1", sender.getStringExtra("hostIP"));
        assertEquals("Peer", sender.getStringExtra("hostName"));
        scan.pause();
    }

    @Test
    public void wifiOffMeansNoScanning() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, share("/sdcard/a.txt")).setup().get();
        assertEquals(app.getString(R.string.no_scanning_label),
                ((TextView) scan.findViewById(R.id.scan_scanning_text)).getText().toString());
        // No Sender or other service has been started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
