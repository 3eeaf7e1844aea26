/*
 * Drives AirLineActivity on the prepared test phone: the device name is read from and written back
 * to the "AirLine" preferences under "NAME", an over-long name keeps the toggle off, switching on
 * starts Broadcaster, and the devices menu leads through ManageDevicesActivity to
 * DeleteDeviceActivity, whose confirmation shrinks the list.
 */
package com.dratefen.atg.l.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.TestPhone;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.KnownDevices;
import com.dratefen.atg.l.service.Broadcaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AirLineActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets Wi-Fi on, mounted storage and an empty known-devices list.
        app = TestPhone.connect();
    }

    @Test
    public void savedNameIsShownAndANewOneSavedOnPause() {
        // commit writes synchronously, so the value is there when onCreate runs below.
        app.getSharedPreferences("AirLine", 0).edit().putString("NAME", "Saved").commit();
        ActivityController<AirLineActivity> main = Robolectric.buildActivity(AirLineActivity.class).setup();
        TextView name = main.get().findViewById(R.id.main_name_field);
        assertEquals("Saved", name.getText().toString());
        name.setText("Renamed");
        // Pausing is what saves the edited name, as the assertion checks.
        main.pause();
        assertEquals("Renamed", app.getSharedPreferences("AirLine", 0).getString("NAME", null));
    }

    @Test
    public void tooLongNameLeavesItOff() {
        AirLineActivity main = Robolectric.buildActivity(AirLineActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.main_name_field)).setText("a name of twenty-one!");
        // The name set above is 21 characters long; the click must show the too-long toast, leave
        // the toggle unchecked and start no service.
        ToggleButton toggle = main.findViewById(R.id.main_on_off_button);
        toggle.performClick();
        assertEquals(app.getString(R.string.device_name_too_long), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchingOnStartsTheBroadcaster() {
        AirLineActivity main = Robolectric.buildActivity(AirLineActivity.class).setup().get();
        ((ToggleButton) main.findViewById(R.id.main_on_off_button)).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Broadcaster.class.getName(), started.getComponent().getClassName());
        // Switching on also flips the description to its second child.
        assertEquals(1, ((ViewFlipper) main.findViewById(R.id.desc_view_flipper)).getDisplayedChild());
    }

    @Test
    public void knownDeviceIsDeletedFromTheMenu() throws Exception {
        // Written as a serialized KnownDevices to the settings file in the AirLine folder; setUp
        // emptied the static list, so the two entries shown below come from this file.
        KnownDevices known = new KnownDevices();
        known.addDevice("aa", "Allowed", 1);
        known.addDevice("bb", "Rejected", 0);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(TestPhone.airLineFolder(), Configuration.SETTINGS_FILE)))) {
            out.writeObject(known);
        }
        AirLineActivity main = Robolectric.buildActivity(AirLineActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.devices_menu_item);

        ActivityController<ManageDevicesActivity> manage = Robolectric.buildActivity(
                ManageDevicesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = manage.get().getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The second entry, added with mode 0, is labelled as always rejected.
        assertEquals(app.getString(R.string.always_reject_label), ((Map<?, ?>) list.getAdapter().getItem(1)).get("mode"));
        shadowOf(list).performItemClick(0);

        Intent delete = shadowOf(manage.get()).getNextStartedActivity();
        // The tapped position reaches the delete screen as the "POS" extra.
        assertEquals(0, delete.getIntExtra("POS", -1));
        // Paused before the delete screen runs and resumed after, as when one activity covers
        // another; resuming shows the list as changed in KNOWN_DEVICES.
        manage.pause();
        DeleteDeviceActivity deleteActivity = Robolectric.buildActivity(DeleteDeviceActivity.class, delete).setup().get();
        deleteActivity.findViewById(R.id.delete_yes_button).performClick();
        manage.resume();
        list = manage.get().getListView();
        assertEquals(1, list.getAdapter().getCount());
        // The remaining device has moved to position 0.
        assertEquals("Rejected", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
    }
}
