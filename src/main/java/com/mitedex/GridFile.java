/*
 * A plain file as a leaf entry with no children: its size, name and absolute path are read from
 * the File when it is built or reset and then kept, so later changes on disk stay unseen until
 * reset is called again.
 */
package com.mitedex;

import java.io.File;

public class GridFile implements IFolderFile{
	private long _size;
	private String _name;
	private String _path;
	private File _file;
	public GridFile(File file){
		reset(file);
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
		return new IFolderFile[0];
	}
	public int compareTo(IFolderFile compareTo){
		// Larger entries sort first, and equal sizes fall back to name order; for example, sizes
		// 100 against 40 give -1.
		return (size() > compareTo.size()) ? -1 : ((size() < compareTo.size()) ? 1 : _name.compareTo(compareTo.name()));
	}
	public File file(){
		return _file;
	}
	public void setName(String name){
		_name = name;
	}
	public void setFile(File file){
		_file = file;
		_path = file.getAbsolutePath();
	}
	//doesn't do anything, a file has no subentries
	public void setSubs(IFolderFile[] subs){
	}
	//does nothing
	public void invalidate(){
		
	}
	//can be called to reset the object
	public void reset(File file){
		_size = file.length();
		_name = file.getName();
		_path = file.getAbsolutePath();
		_file = file;			
	}
}
