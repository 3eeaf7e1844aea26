/*
 * Wraps Android's WifiManager and gives back the device's IP, netmask and MAC, with the addresses
 * turned into IPv4Address. refresh replaces the manager with one obtained from a new context.
 */
package com.dratefen.atg.l.application;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dratefen.atg.l.protocol.IPv4Address;

public class WiFiAdapter{

	private WifiManager wifi;
	
	public WiFiAdapter(Context context_){
		refresh(context_);
	}
	
	public void refresh(Context context_){
		wifi = (WifiManager) context_.getSystemService(Context.WIFI_SERVICE);
	}
	
	public boolean isWiFiEnabled(){
		return wifi.isWifiEnabled();
	}
	
	public IPv4Address getIPAddress(){
		// WifiManager gives the address as a little-endian int, which the IPv4Address(int)
		// constructor unpacks so the first octet is the lowest byte.
		return new IPv4Address(wifi.getConnectionInfo().getIpAddress());
	}
	
	public IPv4Address getNetmask(){
		return new IPv4Address(wifi.getDhcpInfo().netmask);
	}
	
	public String getMAC(){
		return wifi.getConnectionInfo().getMacAddress();
	}
	
	public boolean isIPAssigned(){
		// WifiManager reports 0 when there is no address, which shows up here as a zero first
		// octet.
		return getIPAddress().getBytes()[0]!=0;
	}

}
