/*
 * Shows a grid of the device's folders and files and runs file operations on it: open, rename, new
 * folder, delete, and copy or cut followed by paste. The activity switches between the main layout
 * and the grid layout, and inGrid records which one is shown; the back key steps up the grid's
 * path until goBack reports that the path has been left. Each operation reads the grid's selected
 * entry, its current folder and its location stack, changes the disk, then updates the in-memory
 * subs arrays and redraws. The clipboard entry, its saved path and the cut and copy flags are kept
 * in GlobalApplication, so they outlive this activity. A copy runs on a worker thread, which
 * reports progress through progressHandler and changes the grid through runOnUiThread.
 */
package com.mitedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

public class MainActivity extends Activity {
	
	/**
	 * Runs on the main thread, as the activity is built there, so copy workers report through
	 * messages instead of touching the dialog. Each message adds one step per 1024-byte buffer.
	 * Once progress reaches maximum, the dialog closes and the grid is shown. For a 5000-byte
	 * file, maximum is 4 and there are five reads: four steps, then the fifth message closes the
	 * dialog. Under 1024 bytes, maximum is 0 and the first message closes it. The copy sends one
	 * more message when it is done, which closes the dialog where the reads did not pass maximum;
	 * messages that come after the close do nothing.
	 */
	Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (dialog != null && dialog.isShowing()) {
				if (dialog.getProgress() >= maximum) {
					dialog.dismiss();
					_grid.invalidate();
				} else {
					dialog.incrementProgressBy(increment);
				}
			}
		}
	};
	
	/**
	 * The folder grid. It is registered for the context menu, so a long press opens the file
	 * operations. scanClick reuses it, and the rescan option replaces it.
	 */
	private Grid _grid;
	/**
	 * True while the grid layout is shown. It decides what the back key does and whether options
	 * menu items act.
	 */
	private boolean inGrid = false;
	/**
	 * Message set by menu actions and shown, then cleared, when the context menu closes. Empty
	 * means there is nothing to show.
	 */
	private String toastMessage = "";
	/**
	 * Progress dialog of the running copy. progressHandler reads it, and each copy paste replaces
	 * it.
	 */
	private ProgressDialog dialog;
	/**
	 * Progress maximum for the current copy, which is the clipboard size in whole kilobytes.
	 */
	private int maximum;
	/**
	 * Steps added per progress message. It is set to 1 before each copy starts.
	 */
	private int increment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the application's switch flag is set, the grid is rebuilt at the folder and
		// location stack that the application holds. The flag is then cleared, so the next
		// creation opens the main layout instead.
		if (((GlobalApplication) getApplication()).getSwitch()) {
			_grid = new Grid(this,
					((GlobalApplication) getApplication()).getGlobalFile(),
					((GlobalApplication) getApplication())
							.getGlobalLocation());
			((GlobalApplication) getApplication()).setSwitch(false);
			inGrid = true;
			// A long press on the grid opens the menu built in onCreateContextMenu.
			registerForContextMenu(_grid);
			setContentView(R.layout.grid);
			LinearLayout layout = (LinearLayout) findViewById(R.id.gridLayout);
			layout.addView(_grid);
			AdView adView = (AdView)this.findViewById(R.id.adGridView);
			// Ad requests on both layouts are marked as testing.
			AdRequest ad = new AdRequest();
			ad.setTesting(true);
		    adView.loadAd(ad);
		} else {
			setContentView(R.layout.main);
			AdView adView = (AdView)this.findViewById(R.id.adView);
			AdRequest ad = new AdRequest();
			ad.setTesting(true);
		    adView.loadAd(ad);
		}
	}
	
	/**
	 * When the application's list flag is set, this opens the list browser activity and finishes
	 * this one. Otherwise it shows the grid, reusing the existing Grid so that its folder and path
	 * survive leaving and re-entering the grid.
	 */
	public void scanClick(View view) {
		if (((GlobalApplication) getApplication()).getList()) {
			Intent myIntent = new Intent(getBaseContext(),
					AndroidFileBrowser.class);
			startActivityForResult(myIntent, 0);
			finish();
		} else {
			inGrid = true;
			// The grid is created only once; later calls add the same view to the freshly set
			// layout.
			if (_grid == null) {
				_grid = new Grid(this);
				registerForContextMenu(_grid);
			}
			setContentView(R.layout.grid);
			LinearLayout layout = (LinearLayout) findViewById(R.id.gridLayout);
			layout.addView(_grid);
			AdView adView = (AdView)this.findViewById(R.id.adGridView);
			AdRequest ad = new AdRequest();
			ad.setTesting(true);
		    adView.loadAd(ad);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first press counts; held-key repeats go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (inGrid) {
				// goBack returns whether the grid still has a folder to show. False means the path
				// was left, so the main layout comes back.
				inGrid = _grid.goBack();
				if (!inGrid) {
					LinearLayout layout = (LinearLayout) findViewById(R.id.gridLayout);
					// The grid is detached before the layout is replaced, because Android refuses
					// to add a view that still has a parent, and scanClick adds this one again
					// later.
					layout.removeView(_grid);
					setContentView(R.layout.main);
					AdView adView = (AdView)this.findViewById(R.id.adView);
					AdRequest ad = new AdRequest();
					ad.setTesting(true);
				    adView.loadAd(ad);
				}
				ret = true;
			} else {
				// Pressing back on the main layout closes the activity.
				finish();
				ret = true;
			}
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}  
  
    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v,  
            ContextMenu.ContextMenuInfo menuInfo) {  
        super.onCreateContextMenu(menu, v, menuInfo);  
        // The header shows the selected entry's name. Every item shares group 0, the view's id and
        // order 0, so onContextItemSelected can tell them apart only by title.
        menu.setHeaderTitle(_grid.getSelected().name());
        menu.add(0, v.getId(), 0, "Open");  
        menu.add(0, v.getId(), 0, "Cut");
        menu.add(0, v.getId(), 0, "Copy");
        menu.add(0, v.getId(), 0, "Paste");
        menu.add(0, v.getId(), 0, "Rename");
        menu.add(0, v.getId(), 0, "Delete");
        menu.add(0, v.getId(), 0, "New Folder");
    }  
  
    @Override  
    public boolean onContextItemSelected(MenuItem item) {  
        // Each title maps to one operation. An unknown title returns false, so the framework can
        // pass the item on.
        if (item.getTitle() == "Open"){  
           functionOpen();
        }  
        else if (item.getTitle() == "Rename"){  
           functionRename();   
        }  
        else if (item.getTitle() == "New Folder"){  
           functionNewFolder();  
        }  
        else if (item.getTitle() == "Delete"){  
           functionDelete();
        }  
        else if (item.getTitle() == "Copy"){  
           functionCopy();  
        }  
        else if (item.getTitle() == "Cut"){  
           functionCut();  
        }  
        else if (item.getTitle() == "Paste"){  
           functionPaste();    
        }  
        else {  
            return false;  
        }  
        return true;  
    }
    
    @Override
    public void onContextMenuClosed(Menu menu)
    {
    	// Shows the toastMessage left by the chosen action, then clears it so the next menu starts
    	// with nothing to show.
    	if (this.toastMessage != null && this.toastMessage.length() > 0)
    	{
    		this.runOnUiThread(new Runnable() {

    	    	   public void run() {
    	    		   Toast.makeText(getApplicationContext(), 
    	    				   MainActivity.this.toastMessage, 
    	    				   Toast.LENGTH_LONG).show();
    	    	   }
    	    });
    	}
    	this.toastMessage = "";
    }
    
    /**
     * The parameter shadows the field, so the text shown is the argument. It posts through
     * runOnUiThread, so the copy worker can call it too; null or empty text shows nothing.
     */
    private void showToast(final String toastMessage){
    	if (toastMessage != null && toastMessage.length() > 0)
    	{
    		this.runOnUiThread(new Runnable() {

    	    	   public void run() {
    	    		   Toast.makeText(getApplicationContext(), 
    	    				   toastMessage, 
    	    				   Toast.LENGTH_LONG).show();
    	    	   }
    	    });
    	}
    }
    
    private GlobalApplication getGlobalApplication()
    {
    	return ((GlobalApplication) getApplication());
    }
    
    private void functionOpen()
    {
    	// A file opens in another app through ACTION_VIEW; a folder is shown in the grid.
    	IFolderFile file = _grid.getSelected();
    	if (file.file().isFile()){
        	try{
        		String type = "*/*";
        		if (getExtension(file.name()).length() > 1){
        			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.name()).substring(1));
        		}
        		else{
        			type = "*/*";
        		}
        		// getMimeTypeFromExtension returns null for an unknown extension, so the wildcard
        		// type is restored.
        		if (type == null){
        			type = "*/*";
        		}
        		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
        		myIntent.setDataAndType(Uri.fromFile(file.file()), type);
        		startActivity(myIntent);    		
        	}
        	catch (Exception e){
        		// Failures, such as no app being able to view the type, are only printed.
        		e.printStackTrace();  
        	}
    	}
    	else{    		
    		// The current folder itself is redrawn rather than entered again.
    		_grid.changeDir(file, file == _grid.getCurDir());
    	}
    }
    
    /**
     * Renames the selected entry within its parent folder; the rename dialog's OK button calls it.
     * Empty input does nothing.
     */
    private void setRename(String rename){
		IFolderFile file = _grid.getSelected();
		int length = rename.length();
		try {
   		 if (length > 0) {
				File newFile = new File(file.file().getParent() + "/" + rename);
				boolean complete = file.file().renameTo(newFile);
				if (complete) {
					// Folders are shown with their names in square brackets, files without.
					if (newFile.isFile())
						file.setName(rename);
					else
						file.setName("[" + rename + "]");
					// The entry now points at the new path, so later operations act on the renamed
					// item.
					file.setFile(newFile);
					_grid.paintGrid();
					_grid.invalidate();
				}
				else
					this.showToast("Unable to rename!");
				}
			}
   		   catch (Exception e) {
   			this.showToast(this.toastMessage = e.getMessage());
		}
    }

    private void functionRename(){
    	IFolderFile file = _grid.getSelected();
		// An empty location stack with the current folder selected means the storage root. The
		// refusal is shown when the menu closes.
		if (file == _grid.getCurDir() && _grid.getLocation().empty())
			this.toastMessage = "You can't rename the storage";
		else 
		{
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Question");
			alertDialog.setMessage("What do you want to rename" + '\n'
					+ file.name() + " to?");
			final EditText input = new EditText(this);
			alertDialog.setView(input);
			android.content.DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					// The dialog text is read only when OK is pressed.
					setRename(input.getText().toString());
				}
			};
			// Cancel needs no work, because the dialog closes itself.
			android.content.DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
				}
			};
			// set the button and its listener
			alertDialog.setButton("OK", okButtonListener);
			alertDialog.setButton2("Cancel", cancelButtonListener);
			alertDialog.show();
		}
    }
    
    /**
     * Creates a folder with the user's name inside the selected folder, or beside the selected
     * file, then adds it to the grid's in-memory list without rereading the disk.
     */
    private void createNewFolder(String rename) {
		IFolderFile file = _grid.getSelected();
		if (rename.length() > 0) {
			try {
				File validFolder = null;
				if (file.file().isFile())
					validFolder = new File(file.file().getParent() + "/"
							+ rename);
				else
					validFolder = new File(file.file().getPath() + "/" + rename);
				// mkdir fails if the name already exists or the parent is missing, and that
				// produces the "Unable to create!" toast.
				boolean complete = validFolder.mkdir();
				if (complete) {
					if (file.file().isFile()) {
						// Arrays have a fixed size, so the list is copied into one that is a slot
						// longer, and the new folder goes last.
						IFolderFile[] list = new IFolderFile[_grid.getCurDir()
								.subs().length + 1];
						for (int i = 0; i < _grid.getCurDir().subs().length; i++)
							list[i] = _grid.getCurDir().subs()[i];
						list[_grid.getCurDir().subs().length] = new GridFolder(
								validFolder);
						_grid.getCurDir().setSubs(list);
						_grid.changeDir(_grid.getCurDir(), true);
					} else {
						IFolderFile[] list = new IFolderFile[file.subs().length + 1];
						for (int i = 0; i < file.subs().length; i++)
							list[i] = file.subs()[i];
						list[file.subs().length] = new GridFolder(validFolder);
						file.setSubs(list);
						// A selected subfolder is entered so the new folder shows; when the
						// current folder is selected, it is only redrawn.
						if (file != _grid.getCurDir()) {
							_grid.changeDir(file, false);
						} else {
							_grid.changeDir(_grid.getCurDir(), true);
						}
					}
				} else
					this.showToast("Unable to create!");
			} catch (Exception e) {
				this.showToast(e.getMessage());
			}
		}
	}
    
    private void functionNewFolder(){
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Question");
		alertDialog.setMessage("What do you want the folder named?");
		final EditText input = new EditText(this);
		alertDialog.setView(input);
		android.content.DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				createNewFolder(input.getText().toString());
			}
		};
		android.content.DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
			}
		};
		// set the button and its listener
		alertDialog.setButton("OK", okButtonListener);
		alertDialog.setButton2("Cancel", cancelButtonListener);
		alertDialog.show();
    }
    
    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. It stops at the
     * first failure and records that path in toastMessage. listFiles is null for plain files, and
     * that is treated as no children. A link back to a folder above it is deleted alone.
     */
    private boolean delete(File file) {
		boolean complete = true;
		File[] list = GridFolder.loops(file) ? null : file.listFiles();
		if (list == null)
			list = new File[0];
		for (int i = 0; i < list.length; i++) {
			if (!delete(list[i])) {
				complete = false;
				break;
			}
		}
		if (complete) {
			if (!file.delete()) {
				this.toastMessage = "Unable to delete!" + '\n'
						+ file.getPath();
				complete = false;
			}
		}
		return complete;
	}
    
    /**
     * Deletes the selected entry from disk after confirmation, then removes it from its parent's
     * list in memory. If the selected entry is the current folder, its parent is the top of the
     * location stack, and the grid steps back to that parent.
     */
    private void delete() {
		IFolderFile file = _grid.getSelected();
		try {
			boolean complete = delete(file.file());
			if (complete) {
				if (file == _grid.getCurDir()) {
					IFolderFile[] list = new IFolderFile[_grid.getLocation().peek()
							.subs().length - 1];
					// Removes one entry by copying into a list one shorter: c turns to 1 at the
					// deleted entry and shifts each later entry down. With [A, B, C] and B
					// deleted, i=0 copies A, then i=1 sees B and copies C, giving [A, C]. If C is
					// deleted it is never reached, and the result is [A, B].
					int c = 0;
					for (int i = 0; i < list.length; i++) {
						if (_grid.getLocation().peek().subs()[i] == file)
							c = 1;
						list[i] = _grid.getLocation().peek().subs()[i + c];
					}
					_grid.getLocation().peek().setSubs(list);
					// Each folder on the path is invalidated, since each one contains the removed
					// entry somewhere below it.
					for (int i = 0; i < _grid.getLocation().size(); i++) {
						_grid.getLocation().get(i).invalidate();
					}
					// The deleted folder can no longer be shown, so the grid returns to its
					// parent.
					_grid.goBack();
				} else {
					IFolderFile[] list = new IFolderFile[_grid.getCurDir()
							.subs().length - 1];
					int c = 0;
					for (int i = 0; i < list.length; i++) {
						if (_grid.getCurDir().subs()[i] == file)
							c = 1;
						list[i] = _grid.getCurDir().subs()[i + c];
					}
					_grid.getCurDir().setSubs(list);
					_grid.getCurDir().invalidate();
					for (int i = 0; i < _grid.getLocation().size(); i++) {
						_grid.getLocation().get(i).invalidate();
					}
					_grid.changeDir(_grid.getCurDir(), true);
				}
			} else {
				if (file == _grid.getCurDir()) {
					// A failed delete may already have removed some children, because it stops at
					// the first failure. The entry is therefore reset from its own file so it
					// reflects what is left.
					file.reset(file.file());
					for (int i = 0; i < _grid.getLocation().size(); i++) {
						_grid.getLocation().get(i).invalidate();
					}
					_grid.getLocation().peek().invalidate();
					_grid.changeDir(_grid.getCurDir(), true);
				} else {
					file.reset(file.file());
					_grid.getCurDir().invalidate();
					for (int i = 0; i < _grid.getLocation().size(); i++) {
						_grid.getLocation().get(i).invalidate();
					}
					_grid.changeDir(_grid.getCurDir(), true);
				}
				this.showToast("Unable to delete!" + '\n'
						+ file.file().getPath());
			}
		} catch (Exception e) {
			this.showToast(e.getMessage());
		}
	}
    
    private void functionDelete(){
    	 IFolderFile file = _grid.getSelected();
			// The storage root is refused as in rename. Otherwise a confirmation dialog opens, and
			// only Yes calls delete().
			if (file == _grid.getCurDir() && _grid.getLocation().empty())
				this.toastMessage = "Sorry, we aren't going to let you try"
						+ '\n' + "to delete your whole storage.";
			else {
				android.content.DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						delete();
					}
				};
				android.content.DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
					}
				};
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.create();
				alertDialog.setTitle("Question");
				alertDialog.setMessage("Are you sure you want to delete this?"
						+ '\n' + file.name());
				alertDialog.setButton("Yes", okButtonListener);
				alertDialog.setButton2("Cancel", cancelButtonListener);
				alertDialog.show();
			}
    }
    
    /**
     * Marks the selected entry for copying in GlobalApplication, clears any pending cut, and saves
     * the path to the entry.
     */
    private void functionCopy(){
    	((GlobalApplication) getApplication()).setCopy(true);
		((GlobalApplication) getApplication()).setCut(false);
		IFolderFile file = _grid.getSelected();
		((GlobalApplication) getApplication()).setClipboard(file);
		((GlobalApplication) getApplication())
				.setClipboardLocation((Stack<IFolderFile>) _grid
						.getLocation().clone());
		// The saved stack is a shallow clone, so later navigation does not change it. Pushing the
		// current folder makes the stack's top the folder that lists the clipboard entry. When the
		// current folder itself is selected, the top is already its parent.
		if (file != _grid.getCurDir()) {
			((GlobalApplication) getApplication())
					.getClipboardLocation().push(_grid.getCurDir());
		}
		// This text is shown when the context menu closes.
		this.toastMessage = file.name() + " copied to clipboard!";
    }
    
    private void functionCut(){
    	IFolderFile file = _grid.getSelected();
		// Works like copy but sets the cut flag and refuses the storage root; nothing moves until
		// paste.
		if (file == _grid.getCurDir() && _grid.getLocation().empty())
			this.toastMessage = "You can't move the storage";
		else {
			((GlobalApplication) getApplication()).setCut(true);
			((GlobalApplication) getApplication()).setCopy(false);
			((GlobalApplication) getApplication()).setClipboard(file);
			((GlobalApplication) getApplication())
					.setClipboardLocation((Stack<IFolderFile>) _grid.getLocation()
							.clone());
			if (file != _grid.getCurDir()) {
				((GlobalApplication) getApplication())
						.getClipboardLocation().push(_grid.getCurDir());
			}
			this.toastMessage = file.name() + " cut to clipboard!";
		}
    }
    
    private void functionPaste(){
    	try {
			// Both flags are cleared once a paste gets past its checks, so a clipboard entry
			// pastes at most once per copy or cut. The too-big case returns before clearing them,
			// so that paste can be tried again.
			boolean paste_cut = ((GlobalApplication) getApplication()).getCut();
			boolean paste_copy = ((GlobalApplication) getApplication()).getCopy();
			if (!paste_cut && !paste_copy) {
				this.toastMessage = "Nothing to paste!";
				return;
			}
			IFolderFile file = this._grid.getSelected();
			Stack<IFolderFile> location = _grid.getLocation();
			IFolderFile clipboard = ((GlobalApplication) getApplication()).getClipboard();
			Stack<IFolderFile> clipLocation = ((GlobalApplication) getApplication())
					.getClipboardLocation();
			String name = "";
			// The source may have been removed since it was copied or cut; both flags are then
			// cleared.
			if (!clipboard.file().exists()) {
				((GlobalApplication) getApplication()).setCut(false);
				((GlobalApplication) getApplication()).setCopy(false);
				this.toastMessage = "Clipboard does not exist anymore!";
			} else {
				String path = "";
				// The destination is the selected folder itself, or the folder of a selected file,
				// with a trailing slash.
				if (file.file().isFile()) {
					path = file.file().getParent() + "/";
				} else {
					path = file.file().getPath() + "/";
				}
				// Refuses pasting a folder into itself or anywhere below it. With a clipboard path
				// of /sdcard/a, the destination /sdcard/a/b/ contains "/sdcard/a/" and is refused,
				// while /sdcard/ab/ does not contain it.
				if (path.contains(clipboard.path() + "/")) {
					((GlobalApplication) getApplication()).setCut(false);
					((GlobalApplication) getApplication()).setCopy(false);
					this.toastMessage = "The destination is a subset of the source!";
					return;
				}
				if (paste_cut) {
					boolean complete = true;
					try {
						name = clipboard.file().getName();
						if (file.file().isFile()) {
							path = file.file().getParent() + "/";
						} else {
							path = file.file().getPath() + "/";
						}
						// Name clashes get a counter prefix: if x.txt exists, 1_x.txt is tried,
						// then 2_x.txt, until a free name is found.
						int c = 0;
						File newFile = new File(path + name);
						while (newFile.exists()) {
							newFile = new File(path + ++c + "_" + name);
						}
						// This is read before the move, because after renameTo the old path no
						// longer exists and isFile would report false.
						boolean fileEntry = clipboard.file().isFile();
						// renameTo moves the entry. On failure it returns false rather than
						// throwing, and it may fail across file systems.
						complete = clipboard.file().renameTo(newFile);
						if (complete) {
							if (fileEntry) {
								// The moved entry leaves the list of the folder on top of the
								// saved clipboard path, using the same shifting removal as
								// delete().
								IFolderFile[] list = new IFolderFile[clipLocation
										.peek().subs().length - 1];
								int c1 = 0;
								for (int i = 0; i < list.length; i++) {
									if (clipLocation.peek().subs()[i] == clipboard)
										c1 = 1;
									list[i] = clipLocation.peek()
											.subs()[i + c1];
								}
								clipLocation.peek().setSubs(list);
								for (int i = 0; i < clipLocation.size(); i++) {
									clipLocation.get(i).invalidate();
								}
								// The entry joins the current folder when a file is selected, or
								// the selected folder otherwise. It is added as a GridFile here
								// and as a GridFolder in the folder branch below.
								if (file.file().isFile()) {
									list = new IFolderFile[this._grid
											.getCurDir().subs().length + 1];
									for (int i = 0; i < this._grid.getCurDir()
											.subs().length; i++)
										list[i] = this._grid.getCurDir()
												.subs()[i];
									list[this._grid.getCurDir().subs().length] = new GridFile(
											newFile);
									this._grid.getCurDir().setSubs(list);
									this._grid.getCurDir().invalidate();
									for (int i = 0; i < location.size(); i++) {
										location.get(i)
												.invalidate();
									}
									_grid.changeDir(this._grid.getCurDir(),
											true);
								} else {
									list = new IFolderFile[file.subs().length + 1];
									for (int i = 0; i < file.subs().length; i++)
										list[i] = file.subs()[i];
									list[file.subs().length] = new GridFile(
											newFile);
									file.setSubs(list);
									file.invalidate();
									this._grid.getCurDir().invalidate();
									for (int i = 0; i < location.size(); i++) {
										location.get(i)
												.invalidate();
									}
									if (file != this._grid.getCurDir()) {
										this._grid.changeDir(file, false);
									} else {
										this._grid.changeDir(
												this._grid.getCurDir(), true);
									}
								}
							} else {
								// The folder branch takes the same steps as the file branch, but
								// adds the moved entry as a GridFolder.
								IFolderFile[] list = new IFolderFile[clipLocation
										.peek().subs().length - 1];
								int c1 = 0;
								for (int i = 0; i < list.length; i++) {
									if (clipLocation.peek().subs()[i] == clipboard)
										c1 = 1;
									list[i] = clipLocation.peek()
											.subs()[i + c1];
								}
								clipLocation.peek().setSubs(list);
								for (int i = 0; i < clipLocation.size(); i++) {
									clipLocation.get(i).invalidate();
								}
								if (file.file().isFile()) {
									list = new IFolderFile[this._grid
											.getCurDir().subs().length + 1];
									for (int i = 0; i < this._grid.getCurDir()
											.subs().length; i++)
										list[i] = this._grid.getCurDir()
												.subs()[i];
									list[this._grid.getCurDir().subs().length] = new GridFolder(
											newFile);
									this._grid.getCurDir().setSubs(list);
									this._grid.getCurDir().invalidate();
									for (int i = 0; i < location.size(); i++) {
										location.get(i)
												.invalidate();
									}
									this._grid.changeDir(this._grid.getCurDir(),
											true);
								} else {
									list = new IFolderFile[file.subs().length + 1];
									for (int i = 0; i < file.subs().length; i++)
										list[i] = file.subs()[i];
									list[file.subs().length] = new GridFolder(
											newFile);
									file.setSubs(list);
									file.invalidate();
									this._grid.getCurDir().invalidate();
									for (int i = 0; i < location.size(); i++) {
										location.get(i)
												.invalidate();
									}
									if (file != this._grid.getCurDir()) {
										this._grid.changeDir(file, false);
									} else {
										this._grid.changeDir(
												this._grid.getCurDir(), true);
									}
								}
							}

						} else
							this.toastMessage = "Unable to paste!";
					} catch (Exception e) {
						complete = false;
						this.toastMessage = e.getMessage();
					}
					// On success the success text replaces any earlier message; on failure
					// toastMessage keeps the error.
					if (complete)
						this.toastMessage = name + " was pasted to" + '\n'
								+ this._grid.getCurDir().path();
				}

				if (paste_copy) {
					// Free space is the available block count times the block size, kept in a
					// long: 1000 blocks of 4096 bytes give 4,096,000 bytes. It is read for the
					// external storage directory and compared with the clipboard entry's size.
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
							.getAbsolutePath());
					long availableBlocks = stat.getAvailableBlocks();
					long blockSize = stat.getBlockSize();
					long spaceLeft = availableBlocks * blockSize;
					if (spaceLeft < clipboard.size()) {
						this.toastMessage = clipboard.name()
								+ " is too big to paste!";
						return;
					}

					increment = 1;
					dialog = new ProgressDialog(this);
					// Cancelling only hides the dialog. The worker keeps copying, and
					// progressHandler ignores its messages once the dialog is no longer showing.
					dialog.setCancelable(true);
					dialog.setMessage("Copying...");
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setProgress(0);
					maximum = (int) (clipboard.size() / 1024);
					dialog.setMax(maximum);
					dialog.show();
					new Thread(new Runnable() {

						public void run() {
							try {
								// When it starts, the worker reads the selection, path and
								// clipboard again from the grid and GlobalApplication.
								IFolderFile file = _grid.getSelected();
								Stack<IFolderFile> location = _grid.getLocation();
								IFolderFile clipboard = getGlobalApplication().getClipboard();
								String name = clipboard.file().getName();
								String path = "";
								if (file.file().isFile()) {
									path = file.file().getParent() + "/";
								} else {
									path = file.file().getPath() + "/";
								}
								// The same counter prefix as in the cut branch picks a free
								// destination name.
								int c = 0;
								File newFile = new File(path + name);
								while (newFile.exists()) {
									newFile = new File(path + ++c + "_" + name);
								}

								if (clipboard.file().isFile()) {
									copyFile(clipboard.file(), newFile);
									// A file copy counts as done only when the new file's length
									// equals the source's. Otherwise a failure toast shows and the
									// grid is left unchanged.
									if (newFile.length() == clipboard.file()
											.length()) {
										final File copied = newFile;
										// The grid belongs to the main thread, so it changes there,
										// and then tells where the copy went.
										runOnUiThread(new Runnable() {
											public void run() {
												if (file.file().isFile()) {
													IFolderFile[] list = new IFolderFile[_grid
															.getCurDir().subs().length + 1];
													for (int i = 0; i < _grid.getCurDir()
															.subs().length; i++)
														list[i] = _grid.getCurDir()
																.subs()[i];
													list[_grid.getCurDir().subs().length] = new GridFile(
															copied);
													_grid.getCurDir().setSubs(list);
													_grid.getCurDir().invalidate();
													for (int i = 0; i < location.size(); i++) {
														location.get(i)
																.invalidate();
													}
													_grid.changeDir(_grid.getCurDir(), true);
												} else {
													IFolderFile[] list = new IFolderFile[file
															.subs().length + 1];
													for (int i = 0; i < file.subs().length; i++)
														list[i] = file.subs()[i];
													list[file.subs().length] = new GridFile(
															copied);
													file.setSubs(list);
													file.invalidate();
													_grid.getCurDir().invalidate();
													for (int i = 0; i < location.size(); i++) {
														location.get(i)
																.invalidate();
													}
													if (file != _grid.getCurDir()) {
														_grid.changeDir(file, false);
													} else {
														_grid.changeDir(_grid
																.getCurDir(), true);
													}
												}
												// This is shown after the grid changes, so the path
												// is that of the folder now shown.
												showToast(name + " was pasted to" + '\n'
														+ _grid.getCurDir().path());
											}
										});
									} else
										showToast("Failed to paste file!"
												+ '\n' + clipboard.name());
								} else {
									// Each file inside is copied through copyFile, so progress
									// counts the reads of every file. For a folder of two
									// 1500-byte files totalling 3000 bytes, maximum is 2 but four
									// read messages are sent, and the third one closes the dialog.
									copyDirectory(clipboard.file(), newFile);
									if (newFile.exists()) {
										GridFolder folder = new GridFolder(
												newFile);
										// A folder copy is checked by comparing the new folder's
										// size with the source's size.
										if (folder.size() == clipboard.size()) {
											final File copied = newFile;
											// The grid belongs to the main thread, so it changes there,
											// and then tells where the copy went.
											runOnUiThread(new Runnable() {
												public void run() {
													if (file.file().isFile()) {
														IFolderFile[] list = new IFolderFile[_grid
																.getCurDir().subs().length + 1];
														for (int i = 0; i < _grid
																.getCurDir().subs().length; i++)
															list[i] = _grid.getCurDir()
																	.subs()[i];
														list[_grid.getCurDir().subs().length] = new GridFolder(
																copied);
														_grid.getCurDir().setSubs(list);
														_grid.getCurDir().invalidate();
														for (int i = 0; i < location.size(); i++) {
															location.get(i)
																	.invalidate();
														}
														_grid.changeDir(
																_grid.getCurDir(), true);
													} else {
														IFolderFile[] list = new IFolderFile[file
																.subs().length + 1];
														for (int i = 0; i < file.subs().length; i++)
															list[i] = file.subs()[i];
														list[file.subs().length] = new GridFolder(
																copied);
														file.setSubs(list);
														file.invalidate();
														_grid.getCurDir().invalidate();
														for (int i = 0; i < location.size(); i++) {
															location.get(i)
																	.invalidate();
														}
														if (file != _grid.getCurDir()) {
															_grid.changeDir(file, false);
														} else {
															_grid.changeDir(_grid
																	.getCurDir(), true);
														}
													}
													showToast(name + " was pasted to" + '\n'
															+ _grid.getCurDir().path());
												}
											});
										} else
											showToast("Failed to paste file!"
													+ '\n' + clipboard.name());
									} else
										showToast("Failed to paste file!"
												+ '\n' + clipboard.name());
								}

								// The final message after the copy closes the dialog when the
								// reads did not reach maximum, as with an empty file.
								progressHandler.sendMessage(progressHandler.obtainMessage());
							} catch (Exception e) {
								// postInvalidate may be called from a thread other than the main
								// one, so the grid is redrawn from here.
								dialog.dismiss();
								showToast("Copy failed!");
								_grid.postInvalidate();
							}
						}
					}).start();
				}

				((GlobalApplication) getApplication()).setCut(false);
				((GlobalApplication) getApplication()).setCopy(false);
			}
		} catch (Exception e) {
			this.toastMessage = e.getMessage();
		}
    }
    
    /**
     * Copies bytes in reads of up to 1024 bytes and sends one progress message per read before
     * writing it, so an empty source sends none. The nested finally blocks close the output even
     * when closing the input throws.
     */
    private void copyFile(File source, File dest) throws IOException {
		if (!dest.exists()) {
			dest.createNewFile();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				this.progressHandler.sendMessage(progressHandler.obtainMessage());
				out.write(buf, 0, len);
			}
		} finally {
			try {
				if (in != null)
					in.close();
			} finally {
				if (out != null)
					out.close();
			}
		}
	}
    
    /**
     * Recreates the folder tree depth-first, copying files through copyFile so each read adds to
     * the progress count. An existing destination folder is reused.
     */
    private void copyDirectory(File sourceDir, File destDir)
			throws IOException {
		if (!destDir.exists()) {
			destDir.mkdir();
		}
		File[] children = GridFolder.loops(sourceDir) ? null : sourceDir.listFiles();
		// An unreadable folder lists as null, and is copied as an empty folder, as is a link back
		// to a folder above it.
		if (children == null)
			children = new File[0];

		for (File sourceChild : children) {
			String name = sourceChild.getName();
			File destChild = new File(destDir, name);
			// Directories recurse; every other entry is copied as a file.
			if (sourceChild.isDirectory()) {
				copyDirectory(sourceChild, destChild);
			} else {
				copyFile(sourceChild, destChild);
			}
		}
	}
    
    /**
     * Returns everything from the last dot, with the dot included. "a.tar.gz" gives ".gz",
     * "README" gives "", and null input gives null.
     */
    private static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }

        int dot = uri.lastIndexOf(".");
        if (dot >= 0) {
            return uri.substring(dot);
        }
        else {
            // No extension.
            return "";
        }
    }
	    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
       super.onConfigurationChanged(newConfig);
    }
 
    /**
     * Grid menu entries act only while inGrid is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gridmenu, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	if (inGrid){
    		switch( item.getItemId() ){
        
				// Hands the current folder and path to GlobalApplication for the list browser,
				// sets the list flag so that scanClick also goes there, and finishes this
				// activity.
				case R.id.text:
					Intent myIntent = new Intent(this._grid.getContext(), AndroidFileBrowser.class);
					((GlobalApplication) getApplication()).setGlobalFile(this._grid.getCurDir());
					((GlobalApplication) getApplication()).setGlobalLocation(this._grid.getLocation());
					((GlobalApplication) getApplication()).setList(true);
					LinearLayout layout0 = (LinearLayout) findViewById(R.id.gridLayout);
					layout0.removeView(_grid);
					startActivityForResult(myIntent, 0);
					finish();
					return true;
				// Clears the list and switch flags, detaches the old grid and replaces it with a
				// new one.
				case R.id.rescan:
					((GlobalApplication) getApplication()).setList(false);
					((GlobalApplication) getApplication()).setSwitch(false);
					LinearLayout layout = (LinearLayout) findViewById(R.id.gridLayout);
					layout.removeView(_grid);
					_grid = new Grid(this);
					registerForContextMenu(_grid);
					setContentView(R.layout.grid);
					LinearLayout layout2 = (LinearLayout) findViewById(R.id.gridLayout);
					layout2.addView(_grid);
					AdView adView = (AdView)this.findViewById(R.id.adGridView);
					AdRequest ad = new AdRequest();
					ad.setTesting(true);
				    adView.loadAd(ad);
					return true;
				// Unknown items are consumed with no action, and so is every item when the grid is
				// not shown.
				default:
					return true;
    		}
    	}
    	return true;
	}

}
