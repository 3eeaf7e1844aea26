package com.dratefen.atg.l.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.KnownDevices;
import com.dratefen.atg.l.application.WiFiAdapter;
import com.dratefen.atg.l.service.Broadcaster;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;

// Main AirLine activity - user interface actions for this activity are veriy simple :)
public class AirLineActivity extends Activity {

    // Variables that hold references to already loaded wigets:
    // GUI toggle button
    private ToggleButton         onOffButton;
    // GUI edit text
    private TextView             nameField;
    // GUI flipper
    private ViewFlipper          descFlipper;
    // GUI image
    private ImageView            descView;
    // GUI text view
    private TextView             emptyView;
    // GUI Ad banner
    private AdView               adBannerView;
    // Ads request
    private AdRequest            adRequest;
    // Shared preferences object holding buffer for the device name
    private SharedPreferences    settings;
    // Helper class containing connection info
    private WiFiAdapter          wifiAdapter;

    /**
     * Builds the screen, loads the known devices list from external storage and wires the on/off
     * button that starts or stops the Broadcaster service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main_layout);
	// On large screens the content view follows the sensor, otherwise it stays in portrait
	if (Configuration.screenInches(this) >= 6.0) {
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	} else {
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	// Create AirLine folder to store data
	new File(Environment.getExternalStorageDirectory() + "/AirLine").mkdirs();
	// Read devices configuration from a file
	try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
		    Environment.getExternalStorageDirectory() + "/AirLine/configuration.ser")) {
	    // Only the classes of the known devices list are read back from the shared storage
	    @Override
	    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// Any other class named in the stream aborts the read with InvalidClassException, which
		// ends in the catch below.
		if (!Arrays.asList(KnownDevices.class.getName(), KnownDevices.Device.class.getName(),
			ArrayList.class.getName()).contains(desc.getName())) {
		    throw new InvalidClassException(desc.getName(), "not a known devices class");
		}
		return super.resolveClass(desc);
	    }
	}) {
	    // Replaces the shared list only when the whole object was read and cast.
	    Configuration.KNOWN_DEVICES = (KnownDevices) ois.readObject();
	} catch (Exception e) {
	    // A missing file on first run, unmounted storage, or a corrupt or rejected stream all give
	    // an empty list, so KNOWN_DEVICES is never left null here.
	    Configuration.KNOWN_DEVICES = new KnownDevices();
	}
	// Initialize WiFi connection information class
	wifiAdapter = new WiFiAdapter(getApplicationContext());
	// Get shared preferences
	settings = getSharedPreferences("AirLine", MODE_PRIVATE);
	// Load the on/off button
	onOffButton = (ToggleButton) findViewById(R.id.main_on_off_button);
	// Load the text area
	nameField = (TextView) findViewById(R.id.main_name_field);
	// Find the flipper used to flip between instruction frames
	descFlipper = (ViewFlipper) findViewById(R.id.desc_view_flipper);
	// Create animations
	Animation in = new AlphaAnimation(0.0f, 1.0f);
	// Both animations run together during a flip, so at 500 ms each the old frame fades out while
	// the new one fades in.
	in.setDuration(500);
	Animation out = new AlphaAnimation(1.0f, 0.0f);
	out.setDuration(500);
	// Add animations to the flipper
	descFlipper.setInAnimation(in);
	descFlipper.setOutAnimation(out);
	// Add instruction image and an empty field
	descView = new ImageView(this);
	descView.setImageResource(R.drawable.disc_msg);
	emptyView = new TextView(this);
	// Child 0 is the instruction image and child 1 the empty view; setDisplayedChild(0 or 1) here
	// and in onResume relies on this order.
	descFlipper.addView(descView, 0);
	descFlipper.addView(emptyView, 1);
	// Set listener for the on / off button - this listener is actually the meat in this activity
	onOffButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Built before the branch so starting and stopping address the same service.
	            Intent broadcasterIntent = new Intent(getApplicationContext(), Broadcaster.class);
	            // Read the device name
	            if(nameField.getText().toString().equals("")) {
	                // An empty field is refilled from the saved name, or DEFAULT_NAME if none was
	                // saved, so the empty check below only fires when that fallback is itself
	                // empty.
	                nameField.setText(settings.getString("NAME", Configuration.DEFAULT_NAME));
	            }
	            // NAME is updated on every toggle, both on and off.
	            Configuration.NAME=nameField.getText().toString();
	            if (isChecked) {
	                // Device name is too long?
	                if (nameField.getText().length() > 20) {
	                    Toast.makeText(getApplicationContext(), R.string.device_name_too_long, Toast.LENGTH_LONG).show();
	                    // setChecked(false) fires this listener again with isChecked false, which
	                    // runs the stop branch and resets the drawable and the flipper.
	                    onOffButton.setChecked(false);
	                // The name is empty
	                } else if (nameField.getText().length()==0) {
	                    Toast.makeText(getApplicationContext(), R.string.device_name_empty, Toast.LENGTH_LONG).show();
	                    onOffButton.setChecked(false);
	                // Wifi is off?
	                } else if (!wifiAdapter.isWiFiEnabled()) {
	                    Toast.makeText(getApplicationContext(), R.string.msg_wifiisoff, Toast.LENGTH_LONG).show();
	                    onOffButton.setChecked(false);
	                // No connection or incorrect IP raised?
	                } else if (!wifiAdapter.isIPAssigned()) {
	            	Toast.makeText(getApplicationContext(), R.string.msg_noconnection, Toast.LENGTH_LONG).show();
	            	onOffButton.setChecked(false);
	                // SD card is not available?
	                } else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	                    Toast.makeText(getApplicationContext(), R.string.sd_not_available_msg, Toast.LENGTH_LONG).show();
	                    onOffButton.setChecked(false);
	                // Ok! Start the broadcaster service.
	            	} else {
	                    // Run broadcaster service
	                    startService(broadcasterIntent);
	            	// Change the on/off button to match the service state
	            	onOffButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.on));
	            	// Change the text in the anouncer part of the AirLine
	            	descFlipper.setDisplayedChild(1);
	            	}
	            // Turn the service off
	            } else {
	            	// Stop the service
	                stopService(broadcasterIntent);
	                // Change the state of the on/off button
	                onOffButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.off));
	                // Change the text in the anouncer part of the AirLine
	                descFlipper.setDisplayedChild(0);
	        	}
	}
	});
	//GUI Banner
	adBannerView = (AdView) findViewById(R.id.main_screen_banner_view);
	// The emulator and the two listed device IDs get test ads instead of live ones.
	adRequest = new AdRequest.Builder()
            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
            .addTestDevice("A4F3E0798A7A3C1FDA7F468115569D47")
            .addTestDevice("D5BA2592FB324B2BE3BFC327BDD319CD")
            .build();
	adBannerView.loadAd(adRequest);
    }

    /**
     * Analytics activity tracking starts here and is paired with activityStop in onStop.
     */
    @Override
    protected void onStart() {
	super.onStart(); // Always call the superclass method first
	EasyTracker.getInstance(this).activityStart(this); 
    }

    @Override
    protected void onStop() {
	super.onStop(); // Always call the superclass method first
	EasyTracker.getInstance(this).activityStop(this); 
    }

    /**
     * If the service state differs from the button, setChecked fires the listener above, which
     * reruns its checks and the start or stop path.
     */
    @Override
    public void onResume() {
	super.onResume();
	// Read the on/off button state from the service state
	onOffButton.setChecked(Broadcaster.isRunning());
	descFlipper.setDisplayedChild(Broadcaster.isRunning() ? 1 : 0);
	// The fallback here is generateDefaultName(), while onPause and the listener fall back to
	// DEFAULT_NAME.
	nameField.setText(settings.getString("NAME", Configuration.generateDefaultName()));
	Configuration.NAME=nameField.getText().toString();
    }

    @Override
    public void onPause() {
	super.onPause();
	// An empty field is never saved as empty; it is first replaced by the stored name or
	// DEFAULT_NAME.
	if(nameField.getText().toString().equals("")) {
	    nameField.setText(settings.getString("NAME", Configuration.DEFAULT_NAME));
	}
	// Save the device name
	SharedPreferences.Editor editor = settings.edit();
	editor.putString("NAME", nameField.getText().toString());
	// commit() writes synchronously, so the name is stored before this method returns.
	editor.commit();
	Configuration.NAME=nameField.getText().toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.main_menu, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// The only item opens the list of known devices
	if (item.getItemId() == R.id.devices_menu_item) {
	    startActivity(new Intent(this, ManageDevicesActivity.class));
	    return true;
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
    }
}
