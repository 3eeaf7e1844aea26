/*
 * Holds a peer's protocol level, platform, name, MAC and IP, as decoded from a discovery datagram
 * or a transfer header. toString returns the name, so list views show the peer's name.
 */
package com.dratefen.atg.l.protocol;

/**
 * Class containing information about device connected to Network
 * */
public class Host
{
	private String name;
	private IPv4Address ip;
	private int protocolLevel;
	private String MAC;
	private String platform;
	
	/**
	 * The parameters follow the order of the fields on the wire, with the IP, taken from the
	 * socket or packet, at the end.
	 */
	public Host(int protocolLevel_, String platform_, String name_, String MAC_, IPv4Address ip_){
		name = name_;
		ip = ip_;
		protocolLevel = protocolLevel_;
		MAC = MAC_;
		platform = platform_;
	}
	
	public String getName(){ return name; }
	public IPv4Address getIP(){ return ip; }
	public int getProtocolLevel(){ return protocolLevel; }
	public String getMAC(){ return MAC; }
	public String getPlatform(){ return platform; }
	
	public String toString(){ return name; }
}
