/*
 * Stores an IPv4 address as four shorts from 0 to 255, with the first octet at index 0. It can be
 * built from dotted text, a short array, a little-endian int or an InetAddress. The subnet helpers
 * combine the octets with a netmask one by one using bitwise operations.
 */
package com.dratefen.atg.l.protocol;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Class representing IPv4 Address (IP 'Quad) 
 * */
public class IPv4Address {

	private short[] bAddress;
	
	public IPv4Address(String address_){
		
		bAddress = new short[4];
		
		StringTokenizer st = new StringTokenizer(address_, ".");

		// Exactly four dot-separated parts are required.
		if(st.countTokens()!=4)
			throw new IllegalArgumentException("Invalid IPv4 Address: Tokens count");

		for(int i=0; i<4; i++){
			try{
				// parseShort accepts a sign, so "-1" parses, and the range check then rejects it.
				bAddress[i] = Short.parseShort(st.nextToken());
				if( bAddress[i] < 0  ||  bAddress[i] > 255 )
					throw new IllegalArgumentException("Invalid IPv4 Address: Invalid value");
			}
			catch(NumberFormatException e){
				throw new IllegalArgumentException("Invalid IPv4 Address: Number format");
			}
		}
	}
	
	public IPv4Address(short[] address_){
		
		if(address_.length!=4)
			throw new IllegalArgumentException("Invalid IPv4 Address: Array size");
		
		for(int i=0; i<4; i++)
			if( address_[i] < 0  ||  address_[i] > 255 )
				throw new IllegalArgumentException("Invalid IPv4 Address: Invalid value");
		
		// Stores the caller's array itself, so getBytes returns that same array.
		bAddress = address_;
	}
	
	public IPv4Address(int address_){ //Little endian
		
		// Masking with 0xffffffffL makes negative ints unsigned. Example: 0x0100A8C0 = 16820416
		// gives octet 3 = 1, remainder 43200, octet 2 = 0, octet 1 = 43200/256 = 168, octet 0 =
		// 192, so the address is 192.168.0.1.
		long laddr = address_ & 0x00000000ffffffffL; // cast as long to get unsigned from signed int.
		
		bAddress = new short[4];
		
		bAddress[3] = (short)(laddr/(256*256*256));
		int ip3mod = (int) (laddr % (256*256*256));
		
		bAddress[2] = (short)(ip3mod/(256*256));
		int ip2mod = ip3mod % (256*256);
		
		bAddress[1] = (short)(ip2mod/(256));	
		bAddress[0] = (short)(ip2mod % (256));
		
		for(int i=0; i<4; i++)
			if( bAddress[i] < 0  ||  bAddress[i] > 255 )
				throw new IllegalArgumentException("Invalid IPv4 Address: Invalid value");
		
	}
	
	public IPv4Address(InetAddress address_){
		
		bAddress = new short[4];
		
		for(int i=0; i<4; i++)
			bAddress[i] = (short)(address_.getAddress()[i] & 0xff);
	}
	
	public String toString(){
		return new StringBuilder().append(bAddress[0]).append(".").append(bAddress[1]).append(".").append(bAddress[2]).append(".").append(bAddress[3]).toString();
	}
	
	public short[] getBytes(){
		return bAddress;
	}
	
	public IPv4Address getNetworkAddress(IPv4Address netmask_){
		
		short[] ta = new short[4];
		
		for(int i=0; i<ta.length; i++)
			ta[i] = (short) ( this.bAddress[i] & netmask_.getBytes()[i] );
		
		return new IPv4Address(ta);
	}
	
	public IPv4Address getHostAddress(IPv4Address netmask_){
		
		short[] ta = new short[4];
		short[] net = getNetworkAddress(netmask_).getBytes();
		
		for(int i=0; i<ta.length; i++)
			ta[i] = (short) ( this.bAddress[i] ^ net[i] );
		
		return new IPv4Address(ta);
		
	}
	
	public IPv4Address getBroadcastAddress(IPv4Address netmask_){
		
		short[] notm = new short[4];
		short[] ta = new short[4];
		
		for(int i=0; i<notm.length; i++)
			notm[i] = (short) Math.abs((netmask_.getBytes()[i]) - 255);	
		
		for(int i=0; i<notm.length; i++)
			ta[i] = (short) (this.bAddress[i] | notm[i]);
		
		return new IPv4Address(ta);
	}
	
	public InetAddress toInetAddress(){
		InetAddress address = null;
		try {
			// A dotted literal is parsed without a DNS lookup; if it fails, null is returned.
			address = InetAddress.getByName(this.toString());
		} catch (UnknownHostException e) { }
		return address;
	}
	
}
