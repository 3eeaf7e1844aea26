package com.dratefen.atg.l.protocol;

/**
 * Class containing information about sending/receiving file
 * instances of this class are not serializable
 * */
public class FileInfo{
	/**
	 * A file's name and size as written to or read from the transfer header.
	 */
	private String name;
	private long size;
	
	public FileInfo(String name_, long size_){
		name = name_;
		size = size_;
	}
	
	public String getName(){ return name; }
	public long getSize(){ return size; } 
}
