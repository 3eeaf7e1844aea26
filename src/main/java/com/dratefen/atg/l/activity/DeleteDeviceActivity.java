/*
 * Confirms removal of one entry from the shared known devices list: the entry's index arrives in
 * the "POS" extra, the prompt shows that entry's name, yes removes the entry from
 * Configuration.KNOWN_DEVICES and closes, and no only closes.
 */
package com.dratefen.atg.l.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.application.Configuration;

public class DeleteDeviceActivity extends Activity {

    // GUI buttons
    private Button yesButton;
    private Button noButton;
    // Position of the device on the known devices list
    private int position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.delete_device_layout);
	// A missing "POS" extra gives 0, the first entry; an index outside the array from getDevices()
	// makes the lookup below throw before any button is wired.
	position = getIntent().getIntExtra("POS", 0);
	((TextView)findViewById(R.id.delete_text)).setText(
		Configuration.KNOWN_DEVICES.getDevices()[position].getName() + ": " + getString(R.string.delete_from_list_label));
	yesButton = (Button)findViewById(R.id.delete_yes_button);
	noButton = (Button)findViewById(R.id.delete_no_button);
	yesButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// ManageDevicesActivity saves the list when it pauses
		Configuration.KNOWN_DEVICES.removeDevice(position);
		finish();
	    }
	});
	noButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});
    }
}
