package com.dratefen.atg.l.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.WiFiAdapter;
import com.dratefen.atg.l.protocol.Protocol;

import java.net.DatagramSocket;

/**
 * Announces this device to scanning devices while AirLine is switched on, and keeps the Receiver
 * running meanwhile, since being on also means accepting transfers.
 */
public class Broadcaster extends Service
{
	/**
	 * Static so that other classes can read the state without binding; onBind returns null.
	 */
	private static boolean running = false;
	private BroadcastThread broadcastThread;
	
	public static boolean isRunning()
	{
		return running;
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
		running = true;
		// The toggle may start the service again while it runs; one thread announces it
		if(broadcastThread == null)
		{
			broadcastThread = new BroadcastThread();
			broadcastThread.start();
			startService(new Intent(this, Receiver.class));
		}
		// If the system kills the service it is restarted, and a fresh thread starts announcing
		// again.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		running = false;
		if(broadcastThread != null)
		{
			broadcastThread.stopThread();
		}
		stopService(new Intent(this, Receiver.class));
	}
	
	class BroadcastThread extends Thread
	{
		private volatile boolean run = true;
		private DatagramSocket socket;
		
		/**
		 * Each step wakes the loop: the flag stops it, interrupt cuts the sleep short, and closing
		 * the socket makes a blocked send throw.
		 */
		public void stopThread()
		{
			run = false;
			interrupt();
			if(socket != null)
			{
				socket.close();
			}
		}
		
		public void run()
		{
			WiFiAdapter wifiAdapter = new WiFiAdapter(getApplicationContext());
			// Any exception, including the ones stopThread causes, ends announcing with no report.
			try
			{
				// Bound to the Wi-Fi address, so announcements go out on that interface.
				socket = new DatagramSocket(Configuration.BROADCASTER_LOCAL_PORT, wifiAdapter.getIPAddress().toInetAddress());
				while(run)
				{
					// Built anew each time, so a changed name is announced
					socket.send(Protocol.generateDatagram(wifiAdapter));
					Thread.sleep(Configuration.BROADCASTER_INTERVAL);
				}
			}
			catch(Exception e)
			{
			}
			finally
			{
				if(socket != null)
				{
					socket.close();
				}
			}
		}
	}
}
