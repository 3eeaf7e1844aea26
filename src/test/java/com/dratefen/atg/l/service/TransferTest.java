/*
 * Drives real transfers between the Sender and Receiver services under Robolectric and checks
 * three paths: accept with the device remembered, automatic reject of a remembered device, and
 * cancel mid-transfer. setUp starts Receiver and writes two outbox files, then each test calls
 * send(), waits for a notification and opens the activity from its content intent. The
 * "connection" extra in that intent ties the activity to Receiver's thread, which ended() joins.
 * tearDown destroys Receiver after every test.
 */
package com.dratefen.atg.l.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.ListView;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.TestPhone;
import com.dratefen.atg.l.activity.ApproveTransferActivity;
import com.dratefen.atg.l.activity.CancelTransferActivity;
import com.dratefen.atg.l.activity.TransferResultActivity;
import com.dratefen.atg.l.application.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

/** Sender and Receiver on one loopback phone: it sends to its own address. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private Application app;
    private ServiceController<Receiver> receiver;
    private File small, large;

    @Before
    public void setUp() throws Exception {
        app = TestPhone.connect();
        // Receiver is started before any send so that it is ready when Sender connects; flags 0
        // and start id 1.
        receiver = Robolectric.buildService(Receiver.class).create().startCommand(0, 1);
        File outbox = new File(app.getCacheDir(), "outbox");
        outbox.mkdirs();
        small = new File(outbox, "note.txt");
        Files.write(small.toPath(), "hello".getBytes());
        large = new File(outbox, "photo.jpg");
        // 1024 * 1024 + 12345 = 1,060,921 bytes, so one file exceeds a mebibyte while the other
        // holds five bytes.
        byte[] bytes = new byte[1024 * 1024 + 12345];
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(bytes);
        Files.write(large.toPath(), bytes);
    }

    @After
    public void tearDown() {
        // Destroying Receiver here means each test's setUp builds a fresh one.
        receiver.destroy();
    }

    /** Starts Sender with the intent that ScanActivity builds. */
    private void send() {
        // The loopback host address makes Sender reach the Receiver started in setUp.
        Intent intent = new Intent(app, Sender.class)
                .putExtra("files", new String[] {small.getPath(), large.getPath()})
                .putExtra("hostIP", "127.0.0.1")
                .putExtra("hostName", "Peer");
        Robolectric.buildService(Sender.class, intent).create().startCommand(0, 1);
    }

    /** The intent that the approval notification opens. */
    private Intent approval() throws InterruptedException {
        // Blocks until a notification with the incoming-transfer text is posted; its content
        // intent carries the "connection" id.
        Notification n = TestPhone.await(() -> TestPhone.notification(app.getString(R.string.incoming_transfer_msgs)));
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static Receiver.RecieveThread ended(Intent intent) throws InterruptedException {
        // A missing "connection" extra falls back to id 0.
        Receiver.RecieveThread thread = Receiver.getConnectionThread(intent.getIntExtra("connection", 0));
        // Waits up to 10 seconds, then the assertion fails rather than letting the test hang on a
        // stuck thread.
        thread.join(10000);
        assertFalse(thread.isAlive());
        return thread;
    }

    @Test
    public void acceptedFilesArriveAndTheDeviceIsRemembered() throws Exception {
        send();
        Intent approve = approval();
        ApproveTransferActivity activity = Robolectric.buildActivity(ApproveTransferActivity.class, approve).setup().get();
        activity.findViewById(R.id.remember_choice).performClick();
        activity.findViewById(R.id.approve_accept_button).performClick();

        assertEquals(2, ended(approve).getSuccessful());
        for (File sent : new File[] {small, large}) {
            // Each received file must match its source byte for byte under the same name.
            assertArrayEquals(Files.readAllBytes(sent.toPath()),
                    Files.readAllBytes(new File(TestPhone.airLineFolder(), sent.getName()).toPath()));
        }
        assertEquals(1, Configuration.KNOWN_DEVICES.getDeviceMode(TestPhone.MAC));

        Notification result = TestPhone.await(() -> TestPhone.notification(app.getString(R.string.received_msg)));
        TransferResultActivity results = Robolectric.buildActivity(TransferResultActivity.class,
                shadowOf(result.contentIntent).getSavedIntent()).setup().get();
        ListView list = results.findViewById(R.id.results_file_list);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second file; its "status" entry must read as received.
        assertEquals(app.getString(R.string.received_msg), ((Map<?, ?>) list.getAdapter().getItem(1)).get("status"));
    }

    @Test
    public void rememberedRejectWritesNothing() throws Exception {
        // The device is registered beforehand with mode 0, and the test expects a rejection
        // notification without any approval step.
        Configuration.KNOWN_DEVICES.addDevice(TestPhone.MAC, "Me", 0);
        send();
        TestPhone.await(() -> TestPhone.notification(app.getString(R.string.rejected_msg)));
        assertFalse(new File(TestPhone.airLineFolder(), small.getName()).exists());
    }

    @Test
    public void cancelEndsTheTransferOnBothSides() throws Exception {
        send();
        Intent approve = approval();
        // The cancel intent reuses the approval's connection id so that it targets the same
        // running transfer.
        Intent cancel = new Intent(app, CancelTransferActivity.class)
                .putExtra("connection", approve.getIntExtra("connection", 0))
                .putExtra("direction", "down");
        CancelTransferActivity activity = Robolectric.buildActivity(CancelTransferActivity.class, cancel).setup().get();
        activity.findViewById(R.id.cancel_yes_button).performClick();

        // ended asserts that the receive thread has stopped; a failed-transfer notification must
        // then appear.
        ended(approve);
        TestPhone.await(() -> TestPhone.notification(app.getString(R.string.failed_msg)));
    }
}
