/*
 * Defines the wire format. Discovery is a UDP datagram "APP_NAME|level|platform|name|MAC|" sent to
 * the subnet broadcast address on LISTENER_LOCAL_PORT and decoded into a Host. A transfer starts
 * with a stream header made of the same five fields, then name|size| pairs, ending with '?'. The
 * receiver answers with a single '+' or '-' byte. Outgoing names pass through field() so they
 * cannot break this framing, and both decoders return null on any malformed input.
 */
package com.dratefen.atg.l.protocol;

import com.dratefen.atg.l.application.Configuration;
import com.dratefen.atg.l.application.WiFiAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class Protocol{

	public static final String DELIMITER = "|";
	public static final int HEADER_END = '?';
	
	private Protocol(){
	}
	
	public static DatagramPacket generateDatagram(WiFiAdapter ci) throws UnknownHostException{
		
		final String content = 
				new StringBuilder().
				append(Configuration.APP_NAME).
				append(DELIMITER).
				append(Configuration.PROTOCOL_LEVEL).
				append(DELIMITER).
				append(Configuration.PLATFORM).
				append(DELIMITER).
				append(field(Configuration.NAME)).
				append(DELIMITER).
				append(ci.getMAC()).
				append(DELIMITER).
				toString();
		
		// The length is the encoded byte count, not the character count, so names with multibyte
		// characters are sent whole.
		DatagramPacket dp = new DatagramPacket(content.getBytes(), content.getBytes().length);

		dp.setAddress(InetAddress.getByName(
						ci.getIPAddress().getBroadcastAddress(ci.getNetmask()).toString()
					)
				);
		
		dp.setPort(Configuration.LISTENER_LOCAL_PORT);
		return dp;
	}
	
	public static Host decodeDatagram(DatagramPacket dp){
		// The whole receive buffer is decoded, but the delimiter the sender writes after the MAC
		// ends the last token read, so leftover bytes are never parsed.
		StringTokenizer st = new StringTokenizer(new String(dp.getData()), DELIMITER);
		Host host = null;
		try{
			if(!st.nextToken().equals(Configuration.APP_NAME)) throw new Exception("Illegal APP_NAME");
				// Token order is level, platform, name, MAC; the IP comes from the packet's source
				// address, not from the payload.
				host = new Host(Integer.parseInt(st.nextToken()), st.nextToken(), st.nextToken(), st.nextToken(), new IPv4Address(dp.getAddress()));
		}
		catch(Exception e){
		}
		return host;
	}
	
	public static TransferRequest decodeHeader(Socket socket, BufferedInputStream bin){
		
		ArrayList<Byte> hdr = new ArrayList<Byte>();
		int r;
		TransferRequest tr = null;
		
		try{
			// Reads one byte at a time up to '?'. Zero bytes are skipped, and end of stream (-1)
			// becomes an IOException, so the method returns null.
			while((r = bin.read()) != Protocol.HEADER_END){
				if( r != 0){
					if(r < 0) throw new IOException();
					hdr.add( (byte) r);
				}
			}
		}catch(IOException e){
			return tr;
		}
		
		byte[] ba = new byte[hdr.size()];
		for(int i=0; i<ba.length; i++)
			ba[i] = hdr.get(i);
		// Uses the default charset, matching the getBytes call in generateHeader.
		String hds = new String(ba);
		
		StringTokenizer st = new StringTokenizer(hds, Protocol.DELIMITER);
	
		try{
			if(!st.nextToken().equals(Configuration.APP_NAME)) throw new Exception("Illegal APP_NAME");
			Host h = new Host(Integer.parseInt(st.nextToken()), st.nextToken(), st.nextToken(), st.nextToken(), new IPv4Address(socket.getInetAddress()));
			tr = new TransferRequest(h);
		
			// Reads name/size pairs until the tokens run out; the NoSuchElementException ends the
			// list. A trailing name with no size is dropped, and a header with no files gives an
			// empty request.
			try{ while(true){
					String name = st.nextToken();
					long size = Long.parseLong(st.nextToken());
					// A non-numeric size or a name failing isPlainFileName throws here, and the
					// outer catch then discards the whole request.
					if(!isPlainFileName(name)) throw new IllegalArgumentException("Illegal file name");
					tr.addFile(new FileInfo(name, size));
				}
			}	catch(NoSuchElementException ex){ }
		}
		catch(Exception e){
			tr = null;
		}
		return tr;
	}
	
	/**
	 * Accepts only a single non-empty path component with no separators, no NUL, and not "." or
	 * "..".
	 */
	private static boolean isPlainFileName(String name){
		return name.length() > 0
				&& !name.equals(".")
				&& !name.equals("..")
				&& name.indexOf('/') < 0
				&& name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0;
	}
	
	// A name can't hold the delimiter or the header end: one splits a field, the other ends the header
	private static String field(String name){
		// Example: "a|b?.txt" becomes "a_b_.txt".
		return name.replace(DELIMITER, "_").replace((char) HEADER_END, '_');
	}
	
	/**
	 * Example output: "AirLine|110|Android|Phone|<mac>|photo.jpg|2048|?".
	 */
	public static void generateHeader(BufferedOutputStream os, WiFiAdapter ci, ArrayList<FileInfo> files) throws IOException{
		
		final StringBuilder content = new StringBuilder();
		
		content.append(Configuration.APP_NAME).
				append(DELIMITER).
				append(Configuration.PROTOCOL_LEVEL).
				append(DELIMITER).
				append(Configuration.PLATFORM).
				append(DELIMITER).
				append(field(Configuration.NAME)).
				append(DELIMITER).
				append(ci.getMAC()).
				append(DELIMITER);
		
		for(FileInfo fi : files)
			content.append(field(fi.getName())).
					append(DELIMITER).
					append(fi.getSize()).
					append(DELIMITER);
		
		final String output = content.toString()+(char) HEADER_END;
		os.write(output.getBytes());
		// Flushing pushes the terminator out so the receiver can finish decodeHeader while this
		// side waits in waitForReply.
		os.flush();
	}
	
	public static boolean sendReply(BufferedOutputStream out, boolean reply){
		// Writes one byte, '+' to accept or '-' to refuse. An IOException is reported as false
		// instead of being thrown.
		int value = (reply)?'+':'-';
		
		boolean sent = false;
		try{ out.write(value); out.flush(); sent = true; }
		catch(IOException e){ }
		
		return sent;
	}
	
	/**
	 * Bytes other than '+' and '-' are skipped with a 200 ms pause; end of stream throws
	 * IOException.
	 */
	public static boolean waitForReply(BufferedInputStream bis) throws Exception{
		while(true){
			final int r = bis.read();
			if (r == '+') return true;
			else if (r == '-') return false;
			else if (r == -1) throw new IOException();
			Thread.sleep(200);
		}
	}

}
