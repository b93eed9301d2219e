/*
 * Holds process-wide state as plain getters and setters with no checks: switch, list, cut and copy
 * flags, a current file and a clipboard file, and a stack of folders for each of those two files.
 * The flags start false, the other fields start null, and onCreate does nothing.
 */
package com.mitedex;

import android.app.Application;

import java.util.Stack;

public class GlobalApplication extends Application
{
	   private boolean didSwitch = false, inList = false, copy = false, cut = false;
	   private IFolderFile globalFile, clipboard;
	   /**
	    * Both stacks are kept by reference, so later pushes or pops by whoever passed them show
	    * through the getters.
	    */
	   private Stack<IFolderFile> globalLocation, clipboardLocation;
	   
	   public void onCreate()
	   {
		   
	   }
	   
	   public void setSwitch(boolean s) {
		   didSwitch = s;
	   }
	   
	   public boolean getSwitch() {
		   return didSwitch;
	   }
	   
	   public void setList(boolean s) {
		   inList = s;
	   }
	   
	   public boolean getList() {
		   return inList;
	   }
	   
	   public IFolderFile getGlobalFile()
	   {
		   return globalFile;
	   }

	   public void setGlobalFile(IFolderFile globalVariable)
	   {
		   this.globalFile = globalVariable;
	   }
	   
	   public Stack<IFolderFile> getGlobalLocation()
	   {
		   return globalLocation;
	   }

	   public void setGlobalLocation(Stack<IFolderFile> globalVariable)
	   {
		   this.globalLocation = globalVariable;
	   }
	   
	   public IFolderFile getClipboard()
	   {
		   return clipboard;
	   }

	   public void setClipboard(IFolderFile globalVariable)
	   {
		   this.clipboard = globalVariable;
	   }
	   
	   public Stack<IFolderFile> getClipboardLocation()
	   {
		   return clipboardLocation;
	   }

	   public void setClipboardLocation(Stack<IFolderFile> globalVariable)
	   {
		   this.clipboardLocation = globalVariable;
	   }
	   
	   public void setCut(boolean s)
	   {
		   cut = s;
	   }
	   
	   public boolean getCut()
	   {
		   return cut;
	   }
	   
	   public void setCopy(boolean s)
	   {
		   copy = s;
	   }
	   
	   public boolean getCopy()
	   {
		   return copy;
	   }
}
