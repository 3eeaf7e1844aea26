/*
 * Prepares the shared Robolectric environment for the tests: connect fakes Wi-Fi, storage and the
 * known-devices list through Robolectric shadows, notification searches the posted notifications
 * by text, and await polls a condition while running the tasks queued on the main looper, where
 * the app's UI work runs in these tests.
 */
package com.dratefen.atg.l;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.KnownDevices;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.function.Supplier;

/** The Robolectric phone on this machine's loopback: 127.0.0.1/255.0.0.0, so it broadcasts to 127.255.255.255. */
public final class TestPhone {

    /**
     * Set as the Wi-Fi MAC; tests compare decoded hosts and announcements against it.
     */
    public static final String MAC = "02:00:00:00:00:01";

    private TestPhone() {
    }

    /** Wi-Fi on at 127.0.0.1/8, storage mounted with its AirLine folder, no known devices. */
    public static Application connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setMacAddress(MAC);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x000000ff; // 255.0.0.0, little endian as Android gives it
        shadowOf(wifi).setDhcpInfo(dhcp);
        wifi.setWifiEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        airLineFolder().mkdirs();
        // Replaced so no test sees devices left in the static list by an earlier one.
        Configuration.KNOWN_DEVICES = new KnownDevices();
        return app;
    }

    public static File airLineFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AirLine");
    }

    /** The newest posted notification whose text holds the given string, or null. */
    public static Notification notification(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification found = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing; the loop keeps
            // the last match.
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                found = n;
            }
        }
        return found;
    }

    /** Runs the main looper until the value is there, for ten seconds at most. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        // 200 rounds of a 50 ms sleep give the ten-second limit.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Boolean.FALSE counts as not yet, so the supplier may be a condition as well as a
            // value.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(50);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("timed out");
        return null;
    }
}
