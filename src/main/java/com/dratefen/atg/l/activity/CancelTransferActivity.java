/*
 * Asks the user to confirm cancelling a running transfer. Pressing yes cancels the Receiver
 * connection thread when the direction is "down" and the Sender one otherwise, while no just
 * closes the dialog. The connection number and direction come from the intent extras, read in
 * onResume, which runs before any click can reach the buttons.
 */
package com.dratefen.atg.l.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.service.Receiver;
import com.dratefen.atg.l.service.Sender;
import com.google.analytics.tracking.android.EasyTracker;

public class CancelTransferActivity extends Activity {
    
    // GUI buttons
    private Button yesButton;
    private Button noButton;
    /**
     * Number used to look up the transfer's thread in Receiver or Sender.
     */
    private int connection;
    private String direction;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.cancel_layout);
	yesButton = (Button)findViewById(R.id.cancel_yes_button);
	noButton = (Button)findViewById(R.id.cancel_no_button);
	yesButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		// Any exception from the lookup or cancel is ignored, and finally still closes the dialog.
		try {
		    if (direction.equals("down")) {
			Receiver.getConnectionThread(connection).cancel();
		    } else {
			Sender.getConnectionThread(connection).cancel();
		    }
		} catch (Exception e) {;
		} finally {
		    finish();
		}
	    }
	});
	noButton.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});
    }
    
    @Override
    public void onResume() {
	super.onResume();
	// Get connection number from the intent
	connection = getIntent().getIntExtra("connection", 0);
	direction = getIntent().getStringExtra("direction");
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
