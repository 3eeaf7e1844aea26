package com.dratefen.atg.l.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.WiFiAdapter;
import com.dratefen.atg.l.protocol.Host;
import com.dratefen.atg.l.protocol.Protocol;
import com.dratefen.atg.l.service.Sender;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists hosts heard on the broadcast port; picking one starts the Sender service with the files
 * from the calling intent and closes this screen.
 */
public class ScanActivity extends Activity {

    // Shared preferences object used to store user name
    private SharedPreferences settings;

    // List of objects discovered while scanning
    private ArrayList<HashMap<String, String>> hostList;
    // Adapter used to present hosts list
    private SimpleAdapter hostListAdapter;

    // Layout objects
    private ListView hostListView;
    private TextView statusText;
    private ProgressBar progressBar;

    // Thread used to catch datagrams from the network end populate hosts list
    private ScannerThread scannerThread;

    // Intent which has access to URIs of files, which are about to be sent
    private Intent filesIntent;

    // Handler of the UI thread
    private Handler uiThread;

    // Access to the connection info
    private WiFiAdapter conInfo;

    // GUI Ad banner
    private AdView adBannerView;

    // Ads request
    private AdRequest adRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_layout);
        // Get the intent used to call Scanner activity
        filesIntent = getIntent();
        // Initialize connection info object
        conInfo = new WiFiAdapter(getApplicationContext());
        // Get shared preferences
        settings = getSharedPreferences("AirLine", MODE_PRIVATE);
        // Read the device name
        Configuration.NAME = settings.getString("NAME",
                Configuration.DEFAULT_NAME);
        // Initialize the hosts list
        hostList = new ArrayList<HashMap<String, String>>();
        // Initialize UI thread handler
        uiThread = new Handler();
        // Set up views
        hostListView = (ListView) findViewById(R.id.scan_scanning_list);
        statusText = (TextView) findViewById(R.id.scan_scanning_text);
        progressBar = (ProgressBar) findViewById(R.id.scan_scanning_progress);
        // Use Map Adapter to populate the list properly
        hostListAdapter = new SimpleAdapter(getApplicationContext(), hostList,
                R.layout.scan_host_view, new String[] { "hostName", "hostIP" },
                new int[] { R.id.scan_host_name_text,
                        R.id.scan_host_ip_text });
        hostListView.setAdapter(hostListAdapter);
        // Set listener for a click on host on the hosts list - this starts Sender thread and finishes the activity
        hostListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Get ready for the transfer
                Intent senderIntent = new Intent(getApplicationContext(),
                        Sender.class);
                // Get files URIs from the creator intent
                ArrayList<Uri> uri;
                try {
                    /*
                     *  It is extras so we must cast this to the correct type
                     *  If this is a list (multi file transfer) the next line
                     *  will work fine; otherwise ClassCastException will be
                     *  raised ans we will handle it in the catch block
                     */
                    uri = (ArrayList<Uri>) filesIntent.getExtras().get(Intent.EXTRA_STREAM);
                } catch (ClassCastException e) {
                    // Only one file will be transfered then
                    uri = new ArrayList<Uri>();
                    // A single shared file arrives as one Uri, so it is wrapped in a one-element
                    // list.
                    uri.add((Uri) filesIntent.getExtras().get(Intent.EXTRA_STREAM));
                }
                // This list will hold paths to the files
                ArrayList<String> path = new ArrayList<String>();
                // Convert URIs to paths
                for (Uri u : uri) {
                    path.add(uriToPath(u));
                }
                // Put File paths in the intent
                senderIntent.putExtra("files", path.toArray(new String[path.size()]));
                // Set the destination IP
                senderIntent.putExtra("hostIP", hostList.get(position).get("hostIP"));
                // Put the destination host name in the intent
                senderIntent.putExtra("hostName", hostList.get(position).get("hostName"));
                // And finally run the Sender thread
                startService(senderIntent);
                // Finish the Scan activity
                finish();
            }
        });
        // GUI Banner
        adBannerView = (AdView) findViewById(R.id.scan_screen_banner_view);
        adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("A4F3E0798A7A3C1FDA7F468115569D47")
                .addTestDevice("D5BA2592FB324B2BE3BFC327BDD319CD")
                .build();
        adBannerView.loadAd(adRequest);
    }

    public String uriToPath(Uri contentUri) {
        // The result of the whole method
        String path;
        try {
            // This outliner gives access to the path in the database
            String[] proj = { MediaStore.Images.Media.DATA };
            // Search the corresponding file in the database
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            // managedQuery leaves closing the cursor to the activity.
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On an empty cursor the read below throws, which also leads to the getPath()
            // fallback.
            cursor.moveToFirst();
            // Read the first result from the database
            path = cursor.getString(column_index);
        } catch (Exception e ) {
            // Maybe this was not an image - just use the "traditional" method:
            path = contentUri.getPath();
        }
        // Return the path to the file
        return path;
    }

    /**
     * A scanner thread is started only when WiFi is on and an IP is assigned; otherwise the status
     * shows that no scan runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        /*
         * On resume we create the scanner thread which will populate the hosts
         * list
         */
        if (!conInfo.isWiFiEnabled()) {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_wifiisoff, Toast.LENGTH_LONG).show();
            statusText.setText(R.string.no_scanning_label);
            progressBar.setVisibility(View.INVISIBLE);
        } else if (!conInfo.isIPAssigned()) {
            Toast.makeText(getApplicationContext(),
                    R.string.msg_noconnection, Toast.LENGTH_LONG).show();
            statusText.setText(R.string.no_scanning_label);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            // Run the scanner thread
            scannerThread = new ScannerThread();
            // A new thread on each resume; the previous one was stopped and dropped in onPause.
            scannerThread.start();
            // Adjust the status text
            statusText.setText(R.string.scanning_label);
            // Show the progress bar
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when onResume skipped the scan because WiFi or the IP was missing.
        if (scannerThread != null) {
            // Let the thread die in the agonies (close the socket it is listening to)
            scannerThread.stopThread();
            // Reset the reference...
            scannerThread = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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

    /**
     * Listens for host datagrams and adds each new host to hostList via the UI thread.
     */
    class ScannerThread extends Thread {

            private volatile boolean run = true;
            private DatagramSocket udpSocket;
            private DatagramPacket packet;
            private HashMap<String, String> map;
            private Host host;

            /**
             * Synchronized with the opening block in run(), so a stop either comes before the
             * socket is created, and it is never opened, or closes it afterwards.
             */
            public synchronized void stopThread() {
                    // Stop running
                    run=false;
                    // Close the UDP socket we are listening to (it may not have been opened)
                    if (udpSocket != null) {
                            // Closing unblocks receive(), which then throws and ends the thread.
                            udpSocket.close();
                    }
                    // Remove the reference (just to be sure...)
                    udpSocket = null;
            }

            @Override
            public void run() {
                    // Not opened once stopThread has run, so no socket outlives the activity's pause
                    synchronized (this) {
                            try {
                                    if (run) {
                                            // Binds to this network's broadcast address on
                                            // LISTENER_LOCAL_PORT, so only datagrams sent to that
                                            // address and port are received.
                                            udpSocket = new DatagramSocket(Configuration.LISTENER_LOCAL_PORT, conInfo.getIPAddress().getBroadcastAddress(conInfo.getNetmask()).toInetAddress());
                                    }
                            } catch (Exception e) {
                                    // Nothing can be heard: say so instead of showing a scan in progress
                                    uiThread.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                    statusText.setText(R.string.no_scanning_label);
                                                    progressBar.setVisibility(View.INVISIBLE);
                                            }
                                    });
                            }
                    }

                    // And listen to it until running == false or socket has been closed
                    while(run) {

                            // Reserve 200 bytes of memory for the UDP buffer; this should be way enough to get the serialized Host object
                            // Otherwise the object will be truncated and lost
                            packet = new DatagramPacket(new byte[200], 200);

                            // Wait for the incoming connection
                            try {
                                    // If the socket was never created because the bind failed,
                                    // udpSocket is null and this throws, so the thread ends
                                    // through the return below.
                                    udpSocket.receive(packet);
                            } catch (Exception e) {
                                    return;
                            }

                            // Pass the datagram buffer to the Protocol class and decode it
                            host = Protocol.decodeDatagram(packet);
                            // If the serialized Host object was OK then fill the list
                            if(host != null) {
                                    // Do not add our own object to the list (in case we are also sending)
                                    if (!host.getMAC().equals(conInfo.getMAC())) {
                                            // A new map each time, because the posted Runnable
                                            // keeps a reference to it.
                                            map = new HashMap<String, String>();
                                            map.put("hostName", host.getName());
                                            map.put("hostIP", host.getIP().toString());
                                            final HashMap<String, String> found = map;
                                            // Modify the list and the UI on the UI thread, where the list view reads them
                                            uiThread.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                            // HashMap equality compares contents, so repeated
                                                            // broadcasts with the same name and IP add one row;
                                                            // a changed name or IP adds another.
                                                            if (!hostList.contains(found)) {
                                                                    hostList.add(found);
                                                                    hostListAdapter.notifyDataSetChanged();
                                                            }
                                                    }
                                            });
                                    }
                            }
                    }
            }
    }
}
