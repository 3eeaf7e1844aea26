/*
 * Receives files sent over TCP to the Wi-Fi address and stores them in the AirLine folder of
 * external storage. onStartCommand binds the listening socket once and starts run, which passes
 * each accepted connection to a new RecieveThread. That thread decodes the header, then either
 * takes the sender's known-device mode or waits for the user's answer from an approval
 * notification. It replies, then reads the files in header order, posting progress and finally a
 * result notification. Activities opened from those notifications find the thread through the
 * "connection" extra and call notifyAboutAnswer or cancel on it.
 */
package com.dratefen.atg.l.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.dratefen.atg.l.R;
import com.dratefen.atg.l.activity.ApproveTransferActivity;
import com.dratefen.atg.l.activity.CancelTransferActivity;
import com.dratefen.atg.l.activity.TransferResultActivity;
import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.WiFiAdapter;
import com.dratefen.atg.l.protocol.FileInfo;
import com.dratefen.atg.l.protocol.Protocol;
import com.dratefen.atg.l.protocol.TransferRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class Receiver extends Service implements Runnable
{
	/**
	 * Connection ids start at a random value in [100000, 110000); each id, plus 20000 or 30000,
	 * gives the approval, progress and result notification ids, all below the Sender's.
	 */
	private static int conCount = 100000 + (new Random()).nextInt(10000);
	/**
	 * Read by the activities through getConnectionThread; entries stay after the transfer ends so
	 * that its result can still be shown.
	 */
	private static Map<Integer, RecieveThread> connections = new ConcurrentHashMap<Integer, RecieveThread>();
	/**
	 * Non-null once bound; onStartCommand tests it so a repeated start keeps the existing listener
	 * and accept thread.
	 */
	private ServerSocket serverSocket;
	
	public static RecieveThread getConnectionThread(int id)
	{
		return connections.get(id);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		if(serverSocket == null)
		{
			try
			{
				serverSocket = new ServerSocket(Configuration.TRANSFER_PORT, 50, new WiFiAdapter(this).getIPAddress().toInetAddress());
			}
			catch(IOException e)
			{
				// A failed bind, such as a port already taken, stops the service and asks the
				// system not to restart it.
				stopSelf();
				return START_NOT_STICKY;
			}
			new Thread(this).start();
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Closing makes the blocked accept in run throw, so the loop returns; if the bind had
			// failed the field is null and the exception lands in the same catch.
			serverSocket.close();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Accepts connections until the listening socket is closed, each on its own thread.
	 */
	public void run()
	{
		ServerSocket listening = serverSocket;
		while(true)
		{
			try
			{
				// The constructor registers the thread in connections before it starts, so its id
				// resolves from the moment a notification can carry it.
				new RecieveThread(listening.accept()).start();
			}
			catch(IOException e)
			{
				return;
			}
		}
	}
	
	public class RecieveThread extends Thread
	{
		private boolean answered, accepted, canceled;
		private int successfulFiles, id;
		private Socket socket;
		private TransferRequest transferRequest;
		private File[] files;
		private NotificationManager notificationManager;
		private Notification progressNotification;
		
		public RecieveThread(Socket socket)
		{
			this.socket = socket;
			// Only the accepting thread creates these, one at a time
			this.id = Receiver.conCount ++;
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Receiver.connections.put(this.id, this);
		}
		
		public TransferRequest getTransferRequest()
		{
			return transferRequest;
		}
		
		public int getSuccessful()
		{
			return successfulFiles;
		}
		
		public File[] getFiles()
		{
			return files;
		}
		
		public synchronized void notifyAboutAnswer(boolean answer)
		{
			accepted = answer;
			answered = true;
			notifyAll();
		}
		
		/**
		 * Ends the transfer: a thread waiting for the user's answer wakes, and a blocking read or
		 * write throws once the socket is closed.
		 */
		public synchronized void cancel()
		{
			canceled = true;
			try
			{
				socket.close();
			}
			catch(Exception e)
			{
			}
			notifyAll();
		}
		
		public void run()
		{
			// Every failure breaks out of this labelled block to the shared ending, which removes
			// the progress notification, shows a result only when one is due, and closes the
			// socket.
			transfer:
			{
				BufferedOutputStream bufferedOutput;
				DataInputStream input;
				try
				{
					bufferedOutput = new BufferedOutputStream(socket.getOutputStream());
					BufferedInputStream bufferedInput = new BufferedInputStream(socket.getInputStream());
					transferRequest = Protocol.decodeHeader(socket, bufferedInput);
					// Wraps the same buffered stream decodeHeader read from, so bytes already
					// buffered past the header remain for the file data.
					input = new DataInputStream(bufferedInput);
				}
				catch(IOException e)
				{
					break transfer;
				}
				// A refused header, for example a file name holding a slash or "..", gives null:
				// nothing is replied, files stays null and no result is shown.
				if(transferRequest == null)
				{
					break transfer;
				}
				
				// 1 always accepts, 0 always rejects, -1 (unknown device) asks the user
				int mode = Configuration.KNOWN_DEVICES.getDeviceMode(transferRequest.getHost().getMAC());
				if(mode == -1)
				{
					showApproval();
					try
					{
						synchronized(this)
						{
							while(!answered && !canceled)
							{
								wait();
							}
						}
					}
					catch(InterruptedException e)
					{
						canceled = true;
					}
					notificationManager.cancel(id);
				}
				else
				{
					accepted = mode == 1;
				}
				
				// Checked in this order: after a cancel nothing is sent; a failed write ends the
				// transfer; a rejection is sent and then ends it with files still null, so no
				// result appears.
				if(canceled || !Protocol.sendReply(bufferedOutput, accepted) || !accepted)
				{
					break transfer;
				}
				
				files = new File[transferRequest.getFilesCount()];
				for(int f = 0; f < files.length; f ++)
				{
					files[f] = new File(Environment.getExternalStorageDirectory() + "/AirLine", transferRequest.getFiles().get(f).getName());
				}
				
				showProgressBar();
				
				for(FileInfo info : transferRequest.getFiles())
				{
					// The same chunks as the Sender's: whole buffers, then the remainder
					int buf = Configuration.BUFFER1;
					// With a buffer of 1000 and a size of 2500, chunks is 2 and k runs 0 to 2,
					// reading 1000, 1000 and 500 bytes; a size that divides evenly ends with a
					// zero-length read, as does an empty file's only pass.
					if(info.getSize() >= 10 * 1024 * 1024)
					{
						buf = Configuration.BUFFER10;
					}
					if(info.getSize() >= 100 * 1024 * 1024)
					{
						buf = Configuration.BUFFER100;
					}
					int chunks = (int) (info.getSize() / buf);
					// Never larger than the file, so small files do not allocate a whole buffer.
					byte[] buffer = new byte[(int) Math.min(buf, info.getSize())];
					
					// successfulFiles equals this file's position, since it counts completed files
					// in order and any failure leaves the loop.
					try(FileOutputStream output = new FileOutputStream(files[successfulFiles]))
					{
						for(int k = 0; k <= chunks; ++ k)
						{
							int length = (k < chunks) ? buf : (int) (info.getSize() % buf);
							input.readFully(buffer, 0, length);
							output.write(buffer, 0, length);
							updateProgressBar(chunks, k, successfulFiles + 1);
						}
					}
					catch(IOException e)
					{
						// Files completed before this one stay counted in the result.
						break transfer;
					}
					successfulFiles ++;
				}
				
				// The final reply that the Sender waits for
				Protocol.sendReply(bufferedOutput, true);
			}
			
			notificationManager.cancel(id + 20000);
			// Only a transfer that began (its files named) and was not cancelled has a result
			if(files != null && !canceled)
			{
				showResult();
			}
			
			try
			{
				socket.close();
			}
			catch(Exception e)
			{
			}
		}
		
		/**
		 * The extras give getConnectionThread's id and the "down" direction; intents for one
		 * activity differ only in extras, which PendingIntent matching ignores, so the request
		 * code keeps each connection's pending intent separate.
		 */
		private PendingIntent activityIntent(Class<?> activity, int requestCode)
		{
			Intent intent = new Intent(getApplicationContext(), activity);
			intent.putExtra("connection", id);
			intent.putExtra("direction", "down");
			return PendingIntent.getActivity(getApplicationContext(), requestCode, intent, 0);
		}
		
		private void showApproval()
		{
			Notification request = new Notification();
			request.icon = R.drawable.downnew;
			request.flags = Notification.FLAG_AUTO_CANCEL;
			String message = transferRequest.getHost().getName() + " " + getString(
					(transferRequest.getFilesCount() > 1) ? R.string.incoming_transfer_msgs : R.string.incoming_transfer_msg);
			request.setLatestEventInfo(getApplicationContext(), getString(R.string.incoming_approve_title), message, activityIntent(ApproveTransferActivity.class, id));
			notificationManager.notify(id, request);
		}
		
		private void showProgressBar()
		{
			progressNotification = new Notification();
			// Ongoing, so it stays until the thread cancels it; tapping opens the cancel screen
			// for this connection.
			progressNotification.flags = Notification.FLAG_ONGOING_EVENT;
			progressNotification.contentIntent = activityIntent(CancelTransferActivity.class, id + 20000);
			progressNotification.icon = R.drawable.down;
			progressNotification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_layout);
			progressNotification.contentView.setProgressBar(R.id.download_progress, 0, 0, false);
			
			notificationManager.notify(id + 20000, progressNotification);
		}
		
		private void updateProgressBar(int total, int value, int current)
		{
			progressNotification.contentView.setProgressBar(R.id.download_progress, total, value, false);
			progressNotification.contentView.setTextViewText(R.id.download_text, getString(R.string.receiving_label) + " " + current + "/" + files.length + " : " + transferRequest.getHost().getName());
			notificationManager.notify(id + 20000, progressNotification);
		}
		
		private void showResult()
		{
			Notification result = new Notification();
			// The done icon only when every file arrived; 3 of 5 files gives the counts 3 and 2
			// beside the received and failed labels.
			result.icon = (successfulFiles == files.length) ? R.drawable.downdone : R.drawable.downfail;
			result.flags = Notification.FLAG_AUTO_CANCEL;
			result.setLatestEventInfo(getApplicationContext(), transferRequest.getHost().getName(), successfulFiles + " " + getString(R.string.received_msg) + "    " + (files.length - successfulFiles) + " " + getString(R.string.failed_msg), activityIntent(TransferResultActivity.class, id + 30000));
			notificationManager.notify(id + 30000, result);
		}
	}
}
