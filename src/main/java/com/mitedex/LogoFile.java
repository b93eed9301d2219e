/*
 * An in-memory entry whose name, size and children are given directly, so no file is read; reset
 * and invalidate leave it unchanged.
 */
package com.mitedex;

import java.io.File;

public class LogoFile implements IFolderFile{
	private long _size;
	private String _name;
	private String _path;
	private IFolderFile[] _subs;
	private File _file;
	public LogoFile(String name, long size, IFolderFile[] logoFiles){
		_size=size;
		_name=name;
		// The path is a single space and stays that way, because setFile does not update it.
		_path=" ";
		_subs=logoFiles;
	}
	public long size(){
		return _size;
	}
	public String path(){
		return _path;
	}
	public String name(){
		return _name;
	}
	public IFolderFile[] subs(){
		return _subs;
	}
	public int compareTo(IFolderFile compareTo){
		// Orders by size alone, largest first, so two entries of equal size compare as 0 with no
		// name tiebreak.
		return (size() > compareTo.size()) ? -1 : ((size() < compareTo.size()) ? 1 : 0);
	}
	public File file(){
		return _file;
	}
	public void setName(String name){
		_name = name;
	}
	public void setFile(File file){
		_file = file;
	}
	public void setSubs(IFolderFile[] subs){
		_subs = subs;
	}
	public void reset(File file) {
		
	}
	//does nothing
	public void invalidate(){
		
	}
}
