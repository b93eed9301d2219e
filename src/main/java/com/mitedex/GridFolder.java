package com.mitedex;

import java.io.File;
import java.io.IOException;

public class GridFolder implements IFolderFile{
	private long _size;
	private String _name;
	private String _path;
	private IFolderFile[] _subs;
	private File _file;
	public GridFolder(File file){
		reset(file);
	}
	//size is calculated lazily and recursively from the subentries, then cached until invalidated
	public long size(){
		// -1 means the size has not been summed yet; reset and invalidate set it back to -1.
		if(_size==-1){
			_size=0;
			for(int i=0;i<_subs.length;i++)
				_size+=_subs[i].size();
			return _size;
		}
		return _size;
	}
	public String name(){
		return _name;
	}
	public String path(){
		return _path;
	}
	public IFolderFile[] subs(){
		return _subs;
	}
	public int compareTo(IFolderFile compareTo){
		return (size() > compareTo.size()) ? -1 : ((size() < compareTo.size()) ? 1 : _name.compareTo(compareTo.name()));
	}
	public File file(){
		return _file;
	}
	public void setName(String name){
		_name = name;
	}
	//the path and the children's files follow a rename
	public void setFile(File file){
		_file=file;
		_path=file.getAbsolutePath();
		for(int i=0;i<_subs.length;i++)
			_subs[i].setFile(new File(file, _subs[i].file().getName()));
	}
	public void setSubs(IFolderFile[] subs){
		_subs = subs;
	}
	//can be called to reset the object
	public void reset(File file){
		_size = -1;
		// Brackets around the name mark the entry as a folder in the display.
		_name = "["+file.getName()+"]";
		_path = file.getAbsolutePath();
		// listFiles gives null for an unreadable path or a non-directory, so that case is treated
		// as an empty folder. So is a link back to a folder above it, which would list itself again.
		File[] files = loops(file) ? null : file.listFiles();
		if(files==null)
			files = new File[0];
		_subs = new IFolderFile[files.length];
		for(int i=0;i<files.length;i++){
			// Anything that is not a plain file becomes a GridFolder, so the whole tree below is
			// scanned during construction.
			if(files[i].isFile())
				_subs[i]=new GridFile(files[i]);
			else
				_subs[i]=new GridFolder(files[i]);
		}
		_file=file;
	}
	public void invalidate(){
		_size=-1;
	}
	//true for a link to the folder that holds it or to one above that
	static boolean loops(File file){
		try{
			File target=file.getCanonicalFile(), up=file.getAbsoluteFile().getParentFile();
			for(up=(up==null)?null:up.getCanonicalFile();up!=null;up=up.getParentFile())
				if(up.equals(target))
					return true;
		}catch(IOException e){
		}
		return false;
	}
}
