package com.dratefen.atg.l.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.KnownDevices;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the known devices; a click opens DeleteDeviceActivity and the list is saved to the file on
 * every pause.
 */
public class ManageDevicesActivity extends ListActivity {

    // List of devices
    private ArrayList<HashMap<String, String>> deviceList;
    // Array of known devices
    private KnownDevices.Device[] devices;
    // Adapter used to populate this activity with devices list
    private SimpleAdapter simpleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
	// The rows are rebuilt on every resume so changes made in DeleteDeviceActivity show on return.
	super.onResume();
	// Initialize list
	deviceList = new ArrayList<HashMap<String, String>>();
	// Get list of known devices from the configuration instance
	devices = Configuration.KNOWN_DEVICES.getDevices();
	// If the list is empty display approprieate message in the title
	if (devices.length==0) {
	    setTitle(getString(R.string.no_known_devices));
	// Else set proper title
	} else {
	    setTitle("AirLine: " + getString(R.string.known_devices_label));
	}
	// Populate the list
	for (int i=0;i<devices.length;i++) {
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("name", devices[i].getName());
	    map.put("MAC", devices[i].getMAC());
	    // Mode 1 means always allow, anything else always reject
	    map.put("mode", devices[i].getMode()==1 ? getString(R.string.always_allow_label) : getString(R.string.always_reject_label));
	    deviceList.add(map);
	}
	// Set up a SimpleAdapter
    	simpleAdapter = new SimpleAdapter(
		this, 
		deviceList, 
		R.layout.manage_devices_view, 
		new String[] { "name", "MAC", "mode" }, 
		new int[] { R.id.manage_name, R.id.manage_mac, R.id.manage_mode }
		);
	// And populate the list
    	setListAdapter(simpleAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	// On a click on a device open the delete dialog for it
	Intent delIntent = new Intent(getApplicationContext(), DeleteDeviceActivity.class);
	// Rows are added in getDevices() order, so the clicked position is also the index into that
	// array.
	delIntent.putExtra("POS", position);
	startActivity(delIntent);
    }
    
    @Override
    protected void onPause() {
	super.onPause();
	// Write the list to a file
	try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
		    Environment.getExternalStorageDirectory() + "/AirLine/configuration.ser"))) {
	    // Runs on every pause, including when the delete dialog opens, so the file follows each
	    // change to the list.
	    oos.writeObject(Configuration.KNOWN_DEVICES);
	} catch (Exception e) {
	    Toast.makeText(getApplicationContext(), R.string.sd_not_available_msg, Toast.LENGTH_LONG).show();
	}
    }
    
    @Override
    protected void onStart() {
	super.onStart();
	EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
	super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

}
