package com.dratefen.atg.l.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.protocol.FileInfo;
import com.dratefen.atg.l.protocol.TransferRequest;
import com.dratefen.atg.l.service.Receiver;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dialog for an incoming transfer: lists the offered files and passes the user's answer to the
 * Receiver thread chosen by the "connection" extra.
 */
public class ApproveTransferActivity extends Activity {

    // GUI file list
    private ListView         filesView;
    // GUI accept button
    private Button           acceptButton;
    // GUI reject button
    private Button           rejectButton;
    // GUI remember my choice
    private CheckBox         rememberChoice;
    // Users name TextView object
    private TextView         userName;
    // SimpleAdapter object used to proper display of the list
    private SimpleAdapter    simpleAdapter;
    // Connection number (needed to allow or reject a particular connection
    private int              connectionNumber;
    // A transfer request prepared by a Sender
    private TransferRequest  transferRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// No title bar
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.approve_layout);
	// Read GUI components
	filesView = (ListView)findViewById(R.id.approve_file_list);
	// Get connection number from the intent
	connectionNumber = getIntent().getIntExtra("connection", 0);
	// Get transfer request from the Receiver object
	try {
	    // If the connection thread cannot be found the dialog closes at once; the return keeps
	    // onCreate from touching views that need transferRequest.
	    transferRequest = Receiver.getConnectionThread(connectionNumber).getTransferRequest();
	} catch (Exception e) {
	    finish();
	    return;
	}
	// Read GUI components
	rememberChoice = (CheckBox) findViewById(R.id.remember_choice);
	userName = (TextView) findViewById(R.id.approve_user_text);
	// Prepare GUI component using files list
	userName.setText(transferRequest.getHost().getName());
	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
	
	for (FileInfo fileInfo : transferRequest.getFiles()) {
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("filename", fileInfo.getName());
	    // Sizes are shown in raw bytes, e.g. 2048 becomes "2048 B".
	    map.put("filesize", fileInfo.getSize() + " B");
	    mylist.add(map);
	}
	// Prepare Simple Adapter
	simpleAdapter = new SimpleAdapter(this, mylist, R.layout.approve_file_view,
		new String[] { "filename", "filesize" }, new int[] { R.id.approve_name_text,
			R.id.approve_size_text});
	// Fill the list
	filesView.setAdapter(simpleAdapter);
	// Find the GUI buttons in layout
	acceptButton = (Button)findViewById(R.id.approve_accept_button);
	rejectButton = (Button)findViewById(R.id.approve_reject_button);
	// And set customized onClick listeners
	acceptButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		try {
		    if (rememberChoice.isChecked()) {
		    	// Mode 1 is stored as always allow; the list is rewritten to the same file
		    	// AirLineActivity reads on start.
		    	Configuration.KNOWN_DEVICES.addDevice(transferRequest.getHost().getMAC(), transferRequest.getHost().getName(), 1);
		    	// Write the list to a file
				try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
					    Environment.getExternalStorageDirectory() + "/AirLine/configuration.ser"))) {
				    oos.writeObject(Configuration.KNOWN_DEVICES);
				} catch (Exception e) {
				    // A failed write only shows a toast; the answer below is still sent.
				    Toast.makeText(getApplicationContext(), R.string.sd_not_available_msg, Toast.LENGTH_LONG).show();
				}
			}
		    // Any exception while answering is ignored and finally always closes the dialog.
		    Receiver.getConnectionThread(connectionNumber).notifyAboutAnswer(true);
		} catch (Exception e) {;
		} finally {
		    finish();
		}
	    }
	});
	rejectButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		try {
		    if (rememberChoice.isChecked()) {
		    	// Mode 0 is stored, which the devices screen shows as always reject.
		    	Configuration.KNOWN_DEVICES.addDevice(transferRequest.getHost().getMAC(), transferRequest.getHost().getName(), 0);
		    	// Write the list to a file
				try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
					    Environment.getExternalStorageDirectory() + "/AirLine/configuration.ser"))) {
				    oos.writeObject(Configuration.KNOWN_DEVICES);
				} catch (Exception e) {
				    Toast.makeText(getApplicationContext(), R.string.sd_not_available_msg, Toast.LENGTH_LONG).show();
				}
		    }
		    Receiver.getConnectionThread(connectionNumber).notifyAboutAnswer(false);
		} catch (Exception e) {;
		} finally {
		    finish();
		}
	    }
	});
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
