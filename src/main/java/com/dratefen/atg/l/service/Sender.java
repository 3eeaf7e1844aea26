/*
 * An Android service that sends a list of local files to another host over TCP, with one
 * background thread per start request. Each start bumps a shared counter and launches a
 * SendThread, which registers itself by id in a static map so that other code can find it through
 * getConnectionThread. The thread connects from the Wi-Fi address and sends a header of names and
 * sizes through Protocol. It waits for the receiver's reply and then streams each file in chunks
 * while updating an ongoing notification. At the end it clears that notification, posts a failure
 * or rejection notice when needed, and stops the service once no transfer is left running.
 */
package com.dratefen.atg.l.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.activity.CancelTransferActivity;
import com.dratefen.atg.l.activity.EmptyActivity;
import com.dratefen.atg.l.activity.TransferResultActivity;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.WiFiAdapter;
import com.dratefen.atg.l.protocol.FileInfo;
import com.dratefen.atg.l.protocol.Protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Sender extends Service
{
	/**
	 * Seeds transfer ids in the range 200000 to 209999; each new SendThread takes the next one,
	 * and its notifications use that id plus 20000, 30000 or 40000.
	 */
	private static int conCount = 200000 + (new Random()).nextInt(10000);
	private static int BUF = -1;
	/**
	 * Created in onStartCommand, so lookups through getConnectionThread need at least one start to
	 * have happened first.
	 */
	private static Map<Integer, SendThread> connections;
	// Transfers started and not yet ended; the service stops when the last one ends
	private static final AtomicInteger running = new AtomicInteger();
	private WiFiAdapter conInfo;
	
	/**
	 * Returns null for an id that no thread has registered.
	 */
	public static SendThread getConnectionThread(int id)
	{
		return connections.get(id);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{	
		// Binding is not offered; transfers are requested only through start intents.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		if(connections == null)
		{
			connections = new ConcurrentHashMap<Integer, SendThread>();
		}
		if(conInfo == null)
		{
			this.conInfo = new WiFiAdapter(this);
		}
		
		// Counted before the thread starts, so a finishing transfer cannot bring the count to zero
		// and stop the service while this one is still pending.
		running.incrementAndGet();
		new SendThread(intent.getStringExtra("hostIP"), intent.getStringExtra("hostName"), intent.getStringArrayExtra("files")).start();
		return START_STICKY;
	}
	
	public class SendThread extends Thread
	{
		/**
		 * Read together at the end of run: neither canceled nor success gives the failure notice,
		 * rejected gives the rejection notice, and a completed send sets both canceled and success
		 * so that no result notice is shown.
		 */
		private boolean success, canceled, rejected;
		private int successfulFiles, id;
		private String[] files;
		private String name, host;
		private Socket socket;
		private ArrayList <FileInfo> filesInfo;
		private NotificationManager notificationManager;
		private Notification progressNotification;
		private PendingIntent progressPendingIntent;
		private BufferedOutputStream bufferedOutput;
		private BufferedInputStream bufferedInput, bufferedFileInput;
		
		public SendThread(String ip, String name, String[] files)
		{
			this.files = files;
			this.name = name;
			this.host = ip;
			
			this.id = Sender.conCount ++;
			canceled = false;
			success = false;
			rejected = false;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		
		public ArrayList<FileInfo> getFilesInfo()
		{
			return filesInfo;
		}
		
		public int getSuccessful()
		{
			return successfulFiles;
		}
		
		/**
		 * Closing the socket makes any blocking read or write in run throw, which ends the
		 * transfer; canceled being set first keeps the failure notice from appearing. If the
		 * socket is not yet open, the exception is swallowed.
		 */
		public void cancel()
		{
			canceled = true;

			try 
			{
				socket.close();
			} 
			catch (Exception e) 
			{	
			}	
		}
		
		public void run()
		{
			int chunks, chunk, remainder;
			
			Sender.connections.put(this.id, this);
			
			// Every exit from this block falls through to the shared cleanup and reporting below
			transfer:
			{
				try
				{
					// Binds the local end to the Wi-Fi adapter's address; port 0 lets the system
					// pick the local port.
					socket = new Socket(InetAddress.getByName(host), Configuration.TRANSFER_PORT, conInfo.getIPAddress().toInetAddress(), 0);
					bufferedOutput = new BufferedOutputStream(this.socket.getOutputStream());
					bufferedInput = new BufferedInputStream(this.socket.getInputStream());
				}
				catch(IOException e)
				{
					break transfer;
				}
				
				filesInfo = new ArrayList<FileInfo>();
				for(String filePath : this.files)
				{
					// The name sent in the header is the part after the last slash.
					FileInfo info = new FileInfo(filePath.substring(filePath.lastIndexOf('/')+1), (new File(filePath)).length());
					filesInfo.add(info);
				}
				
				try
				{
					Protocol.generateHeader(this.bufferedOutput, conInfo, filesInfo);
				}
				catch(IOException e)
				{
					break transfer;
				}
				
				showProgressBar();
				
				try
				{
					// A negative reply means the receiver declined. An exception while waiting
					// leaves both flags false and leads to the failure notice instead.
					if(!Protocol.waitForReply(this.bufferedInput))
					{
						canceled = true;
						rejected = true;
						
						break transfer;
					}
				}
				catch(Exception e1)
				{
					break transfer;
				}
				
				// Also serves as the index of the current file in filesInfo, because it only grows
				// after a file has been fully sent.
				successfulFiles = 0;
				byte[] buffer = null;
				
				for(String path : this.files)
				{
					try
					{
						this.bufferedFileInput = new BufferedInputStream(new FileInputStream(path));
						
						// The later check overrides the earlier one: files under 10 MiB use
						// BUFFER1, files from 10 MiB to under 100 MiB use BUFFER10, and larger
						// ones use BUFFER100.
						BUF = Configuration.BUFFER1;
						if(filesInfo.get(successfulFiles).getSize() >= 10 * 1024 * 1024)
						{
							BUF = Configuration.BUFFER10;
						}
						if(filesInfo.get(successfulFiles).getSize() >= 100 * 1024 * 1024)
						{
							BUF = Configuration.BUFFER100;
						}
						
						// For example, with a BUF of 4096 and a 10000-byte file, chunks is 2 and
						// the remainder is 1808, so two full writes are followed by one short
						// write.
						chunks = (int) (filesInfo.get(successfulFiles).getSize() / BUF);
						if(chunks > 0)
						{
							buffer = new byte[BUF];
						}
						
						for(chunk = 0; chunk < chunks; ++ chunk)
						{
							// readFully throws EOFException, an IOException, if the file has
							// become shorter than its announced size, which ends the transfer.
							new DataInputStream(bufferedFileInput).readFully(buffer);
							bufferedOutput.write(buffer);
							
							// The progress bar is per file: the maximum is that file's chunk
							// count, and the text shows the file's position out of the total.
							updateProgressBar(chunks, chunk, successfulFiles + 1);
						}
						
						buffer = null;
						
						remainder = (int) (filesInfo.get(successfulFiles).getSize() % BUF);
						
						if(remainder > 0)
						{
							buffer = new byte[remainder];
						}
						if(buffer != null)
						{
							new DataInputStream(bufferedFileInput).readFully(buffer);
							bufferedOutput.write(buffer);
							
							// Setting the value to the maximum shows the bar full after the last
							// partial chunk.
							updateProgressBar(chunks, chunks, successfulFiles + 1);
						}
						
						buffer = null;
						// Flushing pushes each file's bytes out before the next file is opened.
						bufferedOutput.flush();
						
						bufferedFileInput.close();
						
						successfulFiles ++;
					}
					catch(IOException e)
					{
						try
						{
							bufferedFileInput.close();
						}
						catch(Exception e2)
						{
						}
						break transfer;
					}
				}
				
				try
				{
					if(!Protocol.waitForReply(bufferedInput))
					{
						throw new Exception();
					}
				}
				catch(Exception e1)
				{
				}
				
				// Reached only after every file was written; canceled is set as well so that no
				// result notice is posted.
				success = true;
				canceled = true;
			}
			
			// Runs on every exit path, including those where no progress notification was ever
			// shown.
			cancelProgressBar();
			System.gc();
			
			if(!canceled)
			{
				if(!success)
				{
					showFailed(successfulFiles, this.files.length);
				}
			}
			else if(rejected)
			{
				showRejected();
			}
			
			try 
			{
				// The socket is null if the connection failed; the exception from that case is
				// ignored.
				socket.close();
			} 
			catch (Exception e1) 
			{ 
			}
			
			// Only the last running transfer stops the service.
			if(running.decrementAndGet() == 0)
			{
				stopSelf();
			}
		}
		
		private void showProgressBar()
		{
			Intent notificationIntent = new Intent(getApplicationContext(), CancelTransferActivity.class);
			notificationIntent.putExtra("connection", id);
			notificationIntent.putExtra("direction", "up");
			// The request code matches the notification id, so each transfer gets its own
			// PendingIntent carrying its connection id and the direction "up".
			progressPendingIntent = PendingIntent.getActivity(getApplicationContext(), id + 20000, notificationIntent, 0);
			
			progressNotification = new Notification();
			progressNotification.flags = Notification.FLAG_ONGOING_EVENT;
			progressNotification.contentIntent = progressPendingIntent;
			progressNotification.icon = R.drawable.up;
			progressNotification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.upload_layout);
			// Starts as an empty bar until the first chunk is written.
			progressNotification.contentView.setProgressBar(R.id.upload_progress, 0, 0, false);
			
			notificationManager.notify(id + 20000, progressNotification);
		}
		
		private void updateProgressBar(int total, int value, int current)
		{
			progressNotification.contentView.setProgressBar(R.id.upload_progress, total, value, false);
			progressNotification.contentView.setTextViewText(R.id.upload_text, getString(R.string.sending_label) + " " + current + "/" + files.length + " : " + name);
			progressNotification.contentIntent = progressPendingIntent;
			notificationManager.notify(id + 20000, progressNotification);
		}
		
		private void cancelProgressBar()
		{
			notificationManager.cancel(id + 20000);
		}
		
		private void showFailed(int successfulFiles, int files)
		{
			Notification result = new Notification();
			result.icon = R.drawable.upfail;
			result.flags = Notification.FLAG_AUTO_CANCEL;
			Intent confirmIntent = new Intent(getApplicationContext(), TransferResultActivity.class);
			confirmIntent.putExtra("connection", id);
			confirmIntent.putExtra("direction", "up");
			PendingIntent pendingConfirmIntent = PendingIntent.getActivity(getApplicationContext(), id, confirmIntent, 0);
			// For example, 3 of 5 files sent gives "3 <sent> 2 <failed>" using the string
			// resources.
			result.setLatestEventInfo(getApplicationContext(), name, successfulFiles + " " + getString(R.string.sent_msg) + "    " + (files - successfulFiles) + " " + getString(R.string.failed_msg), pendingConfirmIntent);
			notificationManager.notify(id + 30000,result);
		}
		
		private void showRejected()
		{
			Notification result = new Notification();
			result.icon = R.drawable.upfail;
			result.flags = Notification.FLAG_AUTO_CANCEL;
			Intent confirmIntent = new Intent(getApplicationContext(), EmptyActivity.class);
			PendingIntent pendingConfirmIntent = PendingIntent.getActivity(getApplicationContext(), id, confirmIntent, 0);
			result.setLatestEventInfo(getApplicationContext(), name, getString(R.string.rejected_msg), pendingConfirmIntent);
			// Offsets 30000 and 40000 keep the failure and rejection notices apart from the
			// progress notification, which uses 20000.
			notificationManager.notify(id + 40000,result);
		}
	}
}
