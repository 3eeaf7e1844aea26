/*
 * Keeps a serializable, ordered list of devices, each with a MAC, a name and a mode. The MAC acts
 * as the lookup key, but addDevice does not check for duplicates. With duplicates,
 * removeDevice(String) drops every match, setDeviceName renames every match and getDeviceMode
 * returns the first match. Mode lookups return -1 when nothing matches.
 */
package com.dratefen.atg.l.application;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Quick class to store known devices information.
 * No need to worry about MAC format (it's passed through, so can contain anything)
 * */
public class KnownDevices implements Serializable {
	
	private static final long serialVersionUID = 1;
	
	private ArrayList<Device> devicesList;

	public KnownDevices(){
		devicesList = new ArrayList<Device>();
	}
	
	/**
	 * Adds new device
	 */
	public void addDevice(String MAC_, String name_, int mode_){
		devicesList.add(new Device(MAC_, name_, mode_));
	}
	
	/**
	 * Removes device
	 */
	public void removeDevice(String MAC_){
		// Removing through the iterator avoids a ConcurrentModificationException while looping.
		for(Iterator<Device> it = devicesList.iterator(); it.hasNext();)
			if(it.next().getMAC().equals(MAC_))
				it.remove();
	}
	
	public void removeDevice(int index_){
		// Unlike getDeviceMode(int), an index out of range throws here.
		devicesList.remove(index_);
	}
	
	/**
	 * Returns device mode ID
	 */
	public int getDeviceMode(String MAC_){
		for(Device d : devicesList)
			if(d.getMAC().equals(MAC_))
				return d.getMode();
		return -1;
	}
	
	public int getDeviceMode(int index_){
		int i = -1; 
		// Any exception, such as an index out of range, leaves the result at -1.
		try{ i = devicesList.get(index_).getMode(); }catch(Exception e){}
		return i; 
	}
	
	public Device[] getDevices(){
		// The array is new, but it holds the stored Device objects, so renaming one through it
		// also changes the list.
		return devicesList.toArray(new Device[devicesList.size()]);
	}
	
	public void setDeviceName(String MAC_, String newName_){
		for(Device d : devicesList)
			if(d.getMAC().equals(MAC_))
				d.setName(newName_);
	}
	
	/**
	 * As a non-static inner class, each Device holds a reference to its enclosing KnownDevices,
	 * and serializing a Device also writes that list.
	 */
	public class Device implements Serializable{
		
		private static final long serialVersionUID = 1;
		
		private String MAC;
		private String name;
		private int mode;
		
		/**
		 * Private, so new devices can only be created through addDevice.
		 */
		private Device(String MAC_, String name_, int mode_){
			MAC = MAC_;
			name = name_;
			mode = mode_;
		}
	
		public String getMAC(){ return MAC; }
		public String getName(){ return name; }
		public int getMode(){ return mode; }
		public void setName(String name_){ name = name_; }
	}
}
