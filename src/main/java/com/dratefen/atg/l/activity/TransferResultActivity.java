/*
 * Shows the per-file outcome of a finished transfer, found by the "connection" number and
 * "direction" extras of the launching intent. For "down" it reads the receiver thread's
 * TransferRequest and shows the peer's name; any other direction reads the sender thread's file
 * list. A row counts as received or sent only when its 1-based position is within the thread's
 * successful count; every later row is marked failed. If any lookup throws, a toast is shown and
 * the activity finishes. Tapping a successfully received file opens it in a viewer chosen from its
 * extension.
 */
package com.dratefen.atg.l.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.protocol.FileInfo;
import com.dratefen.atg.l.protocol.TransferRequest;
import com.dratefen.atg.l.service.Receiver;
import com.dratefen.atg.l.service.Sender;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TransferResultActivity extends Activity{

	private Receiver.RecieveThread connectionThreadReciever;
	private Sender.SendThread connectionThreadSender;
	private int connectionNumber;
	private String direction;
	
	private TextView userName;
	private TransferRequest transferRequest;
	private ArrayList<FileInfo> senderFiles;
	private SimpleAdapter simpleAdapter;
	private ListView filesView;
		
	public void onCreate(Bundle savedInstanceState){
	
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.results_layout);
		
		filesView = (ListView) findViewById(R.id.results_file_list);
		// With no extra, this falls back to connection 0.
		connectionNumber =  getIntent().getIntExtra("connection", 0);
		// A missing extra leaves this null, so the equals call below throws inside the try, which
		// ends the activity with a toast.
		direction = getIntent().getStringExtra("direction");
		
		userName = (TextView) findViewById(R.id.results_user_text);

		
		try{
			// Only "down" selects the receiver thread; "up" and any other value take the sender
			// branch.
			if(direction.equals("down")){
				connectionThreadReciever = Receiver.getConnectionThread(connectionNumber);
				transferRequest = connectionThreadReciever.getTransferRequest();
				userName.setText(transferRequest.getHost().getName());
			}
			else{
				connectionThreadSender = Sender.getConnectionThread(connectionNumber);
				senderFiles = connectionThreadSender.getFilesInfo();
				// Only file info is read from the sender thread here, so there is no peer name to
				// show.
				userName.setText("");
			}
		}
		catch(Exception e){
			Toast.makeText(getApplicationContext(), getString(R.string.information_not_available), Toast.LENGTH_LONG).show();
			finish();
			// finish() does not end onCreate, so the return is needed to stop the code below from
			// using the missing data.
			return;
		}
				
		ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();		
		
		try{
			// The counter is 1-based. Example: with 3 files and getSuccessful() = 2, rows 1 and 2
			// give 2-1 and 2-2, both >= 0, so they are marked done; row 3 gives -1 and is marked
			// failed.
			int file = 1;
			if(direction.equals("down")){
				for(FileInfo fi : transferRequest.getFiles()){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("filename", fi.getName());
					map.put("status", 
							(connectionThreadReciever.getSuccessful()-file >= 0)?getString(R.string.received_msg):getString(R.string.failed_msg)
						);
					mylist.add(map);
					file++;
				}
			}
			else{
				for(FileInfo fi : senderFiles){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("filename" , fi.getName());
					map.put("status" , 
							(connectionThreadSender.getSuccessful()-file >= 0 ? getString(R.string.sent_msg) : getString(R.string.failed_msg))
						);
					mylist.add(map);
					file++;
				}
			}
		}
		catch(Exception e){
			Toast.makeText(getApplicationContext(), getString(R.string.information_not_available), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Reuses the approval row layout: the name goes into approve_name_text and the status
		// string goes into approve_size_text.
		simpleAdapter = new SimpleAdapter (
		        		this, 
		        		mylist,
		                R.layout.approve_file_view,
		                new String[] {"filename","status"}, 
		                new int[] {R.id.approve_name_text, R.id.approve_size_text}
		              );	
		filesView.setAdapter(simpleAdapter);
		filesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {	
													
					// Rows of outgoing transfers do nothing when tapped.
					if(!direction.equals("up")){
						// position is 0-based, so position < getSuccessful() picks exactly the
						// rows marked received above.
						if(position<connectionThreadReciever.getSuccessful()){
							try{
								File file = connectionThreadReciever.getFiles()[position];
							    Intent myIntent = new Intent(); 
							    myIntent.setAction(Intent.ACTION_VIEW); 
									    MimeTypeMap mime = MimeTypeMap.getSingleton(); 
							    // Takes the text after the last dot; a name without a dot has
							    // lastIndexOf = -1, so the whole name is used as the extension.
							    String ext=file.getName().substring(file.getName().lastIndexOf(".")+1); 
							    String type = mime.getMimeTypeFromExtension(ext.toLowerCase()); 
							    myIntent.setDataAndType(Uri.fromFile(file),type); 
							    startActivity(myIntent);}
							    catch (Exception e ){
							   	// Any failure while building or starting the viewer intent, such
							   	// as no app handling the type, ends up in this toast.
							   	Toast.makeText(getApplicationContext(), getString(R.string.unknown_mime), Toast.LENGTH_SHORT).show();
							    } 
						}else 
					    	Toast.makeText(getApplicationContext(), getString(R.string.file_not_available), Toast.LENGTH_SHORT).show();
					}
						
				}
				
			});		
	}
	
	@Override
	protected void onStart() {
	   super.onStart();
	   // Paired with activityStop in onStop so analytics sees when the screen is visible.
	   EasyTracker.getInstance(this).activityStart(this);
	}	
	
	@Override
	protected void onStop() {
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	}
	
}
