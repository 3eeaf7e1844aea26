package com.dratefen.atg.l.activity;

import android.app.Activity;
import android.os.Bundle;

// Opened from notifications that only inform (a rejected transfer): there is nothing to show
public class EmptyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The activity finishes inside onCreate, so no window is ever displayed.
	finish();
    }
}
