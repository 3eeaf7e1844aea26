/*
 * Pairs the peer Host with the ordered FileInfo list that decodeHeader fills in. getFiles returns
 * the live list, so the order of its entries is the order the files were announced in.
 */
package com.dratefen.atg.l.protocol;

import java.util.ArrayList;

/**
 * Class containing information about transfer request
 * */
public class TransferRequest{
	
	private ArrayList<FileInfo> files;
	private Host host;

	public TransferRequest(Host host_){
		files = new ArrayList<FileInfo>();
		host = host_;
	}
	
	public Host getHost(){ return host; }
	public void addFile(FileInfo fileInfo_){ files.add(fileInfo_); }
	public ArrayList<FileInfo> getFiles(){ return files; }
	public int getFilesCount(){ return files.size(); }
	/**
	 * Example: sizes 100 and 250 give 350; an empty list gives 0.
	 */
	public long getSizeSum(){ 
		long s = 0;
		for(FileInfo f : files) 
			s+=f.getSize(); 
		return s;
	}
}
