/*
 * Holds application-wide settings as statics: the user's display name, the known-device store, the
 * settings file name, network ports, protocol identity fields and buffer sizes. NAME and
 * KNOWN_DEVICES are mutable and shared by every class that reads them. It also provides a helper
 * that computes the screen diagonal and one that generates a random default name.
 */
package com.dratefen.atg.l.application;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.util.Random;

public final class Configuration {

	//APPLICATION SETTINGS PART 1
	public static String NAME = "AirLine User";
	public static String DEFAULT_NAME = "AirLine User";

	public static KnownDevices KNOWN_DEVICES;
	
	//APPLICATION SETTINGS PART 2
	public static final String SETTINGS_FILE = "configuration.ser";
	
	//APPLICATION SETTINGS PART 3
	public static final int BROADCASTER_INTERVAL = 1000;
	/**
	 * Protocol.generateDatagram sends discovery packets to LISTENER_LOCAL_PORT; the other ports
	 * are separate so that each socket binds to its own port.
	 */
	public static final int TRANSFER_PORT = 21377;	
	public static final int LISTENER_LOCAL_PORT = 21378;
	public static final int BROADCASTER_LOCAL_PORT = 21379;
	public static final String PLATFORM = "Android";
	public static final String APP_NAME = "AirLine";
	/**
	 * Sent as the second field of every datagram and header, and parsed back into
	 * Host.getProtocolLevel.
	 */
	public static final int PROTOCOL_LEVEL = 110;
	
	//APPLICATION SETTINGS - DEBUG 
	public static final boolean DEBUG = false;
	
	//APPLICATION SETTINGS - Class Setup
	public static final int BUFFER1 = 1024*1024;
	/**
	 * These are 1 MiB, 2 MiB and 5 MiB.
	 */
	public static final int BUFFER10 = 2048*1024;
	public static final int BUFFER100 = 5120*1024;
	
	
	private Configuration(){
	}	
	
	/**
	 * Divides each pixel count by its axis dpi to get inches, then applies Pythagoras. Example:
	 * 1080x1920 at 480 dpi gives 2.25 and 4, and sqrt(5.0625 + 16) ≈ 4.59.
	 */
	public static double screenInches(Activity mainActivity){
	    DisplayMetrics dm = new DisplayMetrics();
	    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    double screenInches = Math.sqrt(
                    Math.pow(dm.widthPixels/dm.xdpi, 2)+
                    Math.pow(dm.heightPixels/dm.ydpi, 2)
	    	);
	    return screenInches;
	}
	
	/**
	 * Builds "AL " plus 10 characters, each randomly a digit, an uppercase letter or a lowercase
	 * letter, so the result is always 13 characters long.
	 */
	public static String generateDefaultName(){
		StringBuilder sb = new StringBuilder();
		sb.append("AL ");
		Random r = new Random();
		for(int i=0; i<10; i++){//10 - max length
			switch(r.nextInt(3)){
				case 0: sb.append(String.valueOf(r.nextInt(10))); break;
				case 1: sb.append(((char) ('A'+(r.nextInt(26)))));break;
				case 2: sb.append((char) ('a'+(r.nextInt(26))));break;
			}
		}
		return sb.toString();
	}
	
	
}
