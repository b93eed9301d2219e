package com.mitedex;

import java.io.File;

/**
 * Natural order is by size, largest first; Logo sorts entries with this order.
 */
public interface IFolderFile extends Comparable<IFolderFile>{
	public long size();
	public String name();
	public String path();
	public IFolderFile[] subs();
	public File file();
	//setName and setFile needed for renaming
	public void setName(String name);
	public void setFile(File file);
	/**
	 * Entries without children, such as GridFile, ignore this.
	 */
	public void setSubs(IFolderFile[] subs);
	//can be called to initialize or reset the object or subobjects.
	public void reset(File file);
	//marks cached information such as the size as stale
	public void invalidate();
}
