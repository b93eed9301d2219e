/*
 * A list-based file browser that shows the current folder's entries, each with its share of the
 * folder's size, and the folder's own share of external storage. Navigation keeps the folder being
 * listed in _curDir and the folders above it on the _parentDir stack. Both are read from
 * GlobalApplication on start and written back before this activity hands over to MainActivity or
 * restarts itself. A long press picks an entry into the field file, and the context actions act on
 * it: open, rename, delete, new folder, and cut, copy and paste through a clipboard held in
 * GlobalApplication. A copy runs on a background thread and drives a progress dialog through
 * progressHandler, then restarts the activity to rebuild the listing.
 */
package com.mitedex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class AndroidFileBrowser extends ListActivity {
	protected static final int SUB_ACTIVITY_REQUEST_CODE = 1337;
	/**
	 * Progress dialog of the running copy, shown by functionPaste and stepped or closed only
	 * through progressHandler.
	 */
	private ProgressDialog dialog;
	/**
	 * Folder being listed; fill() builds the rows from its subs(), and row clicks map back into
	 * subs() by position.
	 */
	private IFolderFile _curDir;
	/**
	 * Folders above _curDir, with the nearest parent on top; empty means the listing is at the
	 * folder where browsing began, treated as the storage root.
	 */
	private Stack<IFolderFile> _parentDir;
	/**
	 * Entry chosen when the context menu opened, which every context action works on; it is
	 * _curDir itself when the first row was long-pressed.
	 */
	IFolderFile file;
	/**
	 * Progress step per copied buffer and the dialog's maximum, both in 1 KB units.
	 */
	private int increment, maximum;
	/**
	 * Rows in display order: the current-folder summary at index 0, the up row at index 1 when a
	 * parent exists, then one row per child in sorted order.
	 */
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	/**
	 * Set when a long press on the up row has already navigated, so the list click that follows is
	 * ignored once and then cleared.
	 */
	private boolean longPress = false;
	/**
	 * Message held back while a context menu is open; onContextMenuClosed shows it and empties it.
	 */
	private String toastMessage = "";
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Both must be restored before fill() runs, as fill() reads _curDir and _parentDir.
		_curDir = ((GlobalApplication) this.getApplication()).getGlobalFile();
		_parentDir = ((GlobalApplication) this.getApplication()).getGlobalLocation();
		
		try {
			// The header is added before fill() sets the adapter, since older platforms allow
			// header views only before an adapter is set. It takes list position 0, which is why
			// click positions below are one higher than row indexes.
			View myAd = View.inflate(this, R.layout.mylistadd, null);
			getListView().addHeaderView(myAd);
			
			AdView adView = (AdView)this.findViewById(R.id.adListView);
		    AdRequest ad = new AdRequest();
		    ad.setTesting(true);
		    adView.loadAd(ad);
		} catch (Exception e) {
			showToast("FUCK");
		}
		
		fill();
		setSelection(0);
		
		// Long presses on rows now reach onCreateContextMenu.
		registerForContextMenu(this.getListView());
	}
	
    /**
     * At the root the stack is empty and nothing happens; otherwise the popped parent becomes
     * current and the rows are rebuilt.
     */
    private void upOneLevel() {
		if (!_parentDir.empty()) {
			_curDir = _parentDir.pop();
			fill();
		}
	}

	/**
	 * With goback false a file asks before opening and a folder is entered, pushing the old
	 * folder; with goback true the target becomes current without a push, which is how callers
	 * refresh or return to the same folder.
	 */
	private void browseTo(final IFolderFile aDirectory, boolean goback) {
		if (!goback && aDirectory.file().isFile()) {
			OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					openFile(aDirectory.file());
				}
			};

			OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			};

			AlertDialog	alertDialog = new AlertDialog.Builder(AndroidFileBrowser.this).create();
			alertDialog.setTitle("Question");
			alertDialog.setMessage("Do you want to open that file?\n" + aDirectory.file().getName());
			alertDialog.setButton("OK", okButtonListener);
			alertDialog.setButton2("Cancel", cancelButtonListener);
			alertDialog.show();
		} else {
			// Skipping the push on goback keeps the stack from growing when the current folder is
			// only being redrawn.
			if (!goback) _parentDir.push(_curDir);
			_curDir = aDirectory;
			fill();
		}
	}

	private void openFile(File aFile) {
		try {
			String webkitMimeType;
			if (getExtension(aFile.getName()).length() > 1) {
				webkitMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(aFile.getName()).substring(1));
			} else {
				webkitMimeType = "*/*";
			}

			// An extension the MIME map does not know also comes back null and takes the wildcard.
			if (webkitMimeType == null) {
				webkitMimeType = "*/*";
			}

			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
			myIntent.setDataAndType(Uri.fromFile(aFile), webkitMimeType);
			startActivity(myIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text from the last dot inclusive: "a.tar.gz" gives ".gz", "README" gives "", and
	 * null gives null.
	 */
	private static String getExtension(String uri) {
		if (uri == null) {
			return null;
		}
		int dot = uri.lastIndexOf(".");
		if (dot >= 0) {
			return uri.substring(dot);
		} else {
			return "";
		}
	}

	private void fill() {
		directoryEntries.clear();

		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		// The cast makes the multiply run in long, since block count times block size passes the
		// int range on large cards: 4,000,000 blocks of 4096 bytes is about 16 GB.
		long totalSize = (long) stats.getBlockCount() * stats.getBlockSize();

		// Percent of the whole external storage taken by the current folder.
		float val = (float) _curDir.size() / totalSize * 100;
		
		String tPercent;
		// Values under 0.1 show as "0.0", which also keeps exponent forms out of the text; NaN
		// compares false and lands here too.
		if (val >= 0.1) {
			tPercent = val + ".0";
			// The appended ".0" ensures a dot exists, then the text is cut one digit past the
			// first dot: 12.3456 becomes "12.3456.0", then "12.3".
			tPercent = tPercent.substring(0, tPercent.indexOf('.') + 2);	
		} else {
			tPercent = "0.0";
		}
		
		directoryEntries.add(new IconifiedText(getString(R.string.current_dir) + " " + _curDir.path() + " {" + tPercent + "%}", getResources().getDrawable(R.drawable.folder)));

		// The up row appears only when a parent exists, so child rows start at index 2 with a
		// parent and at index 1 without one.
		if (!_parentDir.isEmpty()) {
			directoryEntries.add(new IconifiedText(getString(R.string.up_one_level), getResources().getDrawable(R.drawable.uponelevel)));
		}

		Drawable currentIcon = null;
		IFolderFile[] list = _curDir.subs();
		// Sorted in place by the entries' natural order; click and long-press handling rely on
		// subs() giving back this same order.
		Arrays.sort(list);
		for (IFolderFile currentFile : list) {
			// Folders get the folder icon; files are matched by name suffix against the resource
			// lists in the order image, web text, package, audio, and the first list that matches
			// wins, else the text icon.
			if (currentFile.file().isDirectory()) {
				currentIcon = getResources().getDrawable(R.drawable.folder);
			} else {
				String fileName = currentFile.file().getName();

				if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingImage))) {
					currentIcon = getResources().getDrawable(R.drawable.image);
				} else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingWebText))) {
					currentIcon = getResources().getDrawable(R.drawable.webtext);
				} else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingPackage))) {
					currentIcon = getResources().getDrawable(R.drawable.packed);
				} else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingAudio))) {
					currentIcon = getResources().getDrawable(R.drawable.audio);
				} else {
					currentIcon = getResources().getDrawable(R.drawable.text);
				}
			}
			
			// Child's share of the current folder, formatted the same way; a folder of size 0 with
			// a child of size 0 gives NaN and shows "0.0".
			val = (float) currentFile.size() / _curDir.size() * 100;
			
			if (val >= 0.1) {
				tPercent = val + ".0";
				tPercent = tPercent.substring(0, tPercent.indexOf('.') + 2);	
			} else {
				tPercent = "0.0";
			}

			directoryEntries.add(new IconifiedText("{" + tPercent + "%} " + currentFile.name(), currentIcon));
		}

		// A new adapter is built on each fill and replaces the old one.
		IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
		itla.setListItems(directoryEntries);

		try {
			setListAdapter(itla);
		} catch (Exception e) {
			showToast("FUCK");
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// A click right after a long press on the up row is swallowed here, and the flag is reset.
		if (!longPress) {
			// The adapter row id indexes directoryEntries.
			int selectionRowID = (int) id;
			String selectedFileString = directoryEntries.get(selectionRowID).getText();

			// The current-folder row redraws the same folder.
			if (selectionRowID == 0) {
				browseTo(_curDir, true);
			} else {
				if (selectedFileString.equals(getString(R.string.up_one_level))) {
					upOneLevel();
				} else {
					// position also counts the header, the summary row and the up row, so 3 is
					// subtracted, or 2 at the root where there is no up row: with a parent,
					// position 3 is subs()[0].
					int sub = 3;
					if (_parentDir.isEmpty()) sub--;
					final IFolderFile clickedFile = _curDir.subs()[position - sub];
					if (clickedFile != null) browseTo(clickedFile, false);
				}
			}
		} else {
			longPress = false;
		}
	}

	/**
	 * Null or empty messages are dropped. Posting through runOnUiThread lets the copy thread call
	 * this too.
	 */
	private void showToast(final String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * True on the first suffix that matches; case-sensitive, and false for an empty array.
	 */
	private boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
		for (String aEnd : fileEndings) {
			if (checkItsEnd.endsWith(aEnd)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listmenu, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts; held-key repeats fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (!_parentDir.empty()) { //if this isn't the root directory
				upOneLevel(); //go back one directory
			} else { //if this is the root directory then go back a view
				// At the root, back stores the location with the switch flag false and goes to
				// MainActivity, closing this activity.
				Intent myIntent;
				myIntent = new Intent(getBaseContext(), MainActivity.class);
								
				((GlobalApplication) this.getApplication()).setGlobalFile(_curDir);
				((GlobalApplication) this.getApplication()).setGlobalLocation(_parentDir);
				((GlobalApplication) this.getApplication()).setSwitch(false);
				
				startActivityForResult(myIntent, 0);
				finish();
			}
			
			// Returning true consumes the key so the default back handling does not also close the
			// activity.
			return true;
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Both items store the location in GlobalApplication, open MainActivity and finish; they
	    // differ only in the switch flag, true for text and false for rescan.
	    switch (item.getItemId()) {
	        case R.id.text:
	        	Intent myIntent;
	    		myIntent = new Intent(getBaseContext(), MainActivity.class);
	    				
	    		((GlobalApplication) this.getApplication()).setGlobalFile(_curDir);
	    		((GlobalApplication) this.getApplication()).setGlobalLocation(_parentDir);	    	
	    		((GlobalApplication) this.getApplication()).setSwitch(true);	
	    		((GlobalApplication) this.getApplication()).setList(false);
	    		
	    		startActivityForResult(myIntent, 0);
	    		finish();
	    		
	            return true;
	            
	        case R.id.rescan:
	        	Intent myIntent1;
	    		myIntent1 = new Intent(getBaseContext(), MainActivity.class);
	    				
	    		((GlobalApplication) this.getApplication()).setGlobalFile(_curDir);
	    		((GlobalApplication) this.getApplication()).setGlobalLocation(_parentDir);	    		
	    		((GlobalApplication) this.getApplication()).setSwitch(false);	
	    		((GlobalApplication) this.getApplication()).setList(false);
	    		
	    		startActivityForResult(myIntent1, 0);
	    		finish();
	    		
	            return true;
	    
	        default:
	            // Unknown items are reported as handled too.
	            return true;
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info;
	    try {
	         // Menus from views other than an adapter view carry no row position, and then no menu
	         // is built.
	         info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    } catch (ClassCastException e) {
	         return;
	    }
	    long id = getListAdapter().getItemId(info.position);
	    		
		int selectionRowID = (int) id;
		// The adapter position still counts the header row, so one is taken off to index
		// directoryEntries.
		selectionRowID--;
		String selectedFileString = directoryEntries.get(selectionRowID).getText();
		
		// Row 0 targets the current folder itself, which later lets rename and delete refuse the
		// root.
		if (selectionRowID == 0) {
			file = _curDir;
		} else {
			if (selectedFileString.equals(getString(R.string.up_one_level))) {
				// Long-pressing the up row navigates at once and builds no menu; the flag makes
				// the next list click do nothing.
				longPress = true;
				upOneLevel();
				return;
			} else {
				// These indexes exclude the header, so only the summary and up rows are taken off,
				// or just the summary at the root.
				int sub = 2;
				if (_parentDir.isEmpty()) sub--;
				file = _curDir.subs()[selectionRowID - sub];
			}
		}
		
		menu.setHeaderTitle(file.name());
		// Every item shares group, id and order, so onContextItemSelected can only tell them apart
		// by title.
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
		// Titles are compared by reference against the same literals passed to menu.add in
		// onCreateContextMenu.
		if (item.getTitle() == "Open") {
			functionOpen();
		} else if (item.getTitle() == "Rename"){
			functionRename();
		} else if (item.getTitle() == "New Folder") {
			functionNewFolder();
		} else if (item.getTitle() == "Delete") {
			functionDelete();
		} else if (item.getTitle() == "Copy") {
			functionCopy();
		} else if (item.getTitle() == "Cut") {
			functionCut();
		} else if (item.getTitle() == "Paste") {
			functionPaste();
		} else {
			// Returning false leaves unknown items to other handlers.
			return false;
		}
		return true;
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		if (toastMessage != null && toastMessage.length() > 0) {
			// Called on the UI thread, runOnUiThread runs the action at once, so the toast reads
			// the message before the next line empties it.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
		toastMessage = "";
	}
	
	/**
	 * Files open through the same MIME lookup as openFile.
	 */
	private void functionOpen() {
		if (file.file().isFile()) {
			try {
				String webkitMimeType;
				if (getExtension(file.name()).length() > 1) {
					webkitMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.name()).substring(1));
				} else {
					webkitMimeType = "*/*";
				}
	
				if (webkitMimeType == null) {
					webkitMimeType = "*/*";
				}
	
				Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
				myIntent.setDataAndType(Uri.fromFile(file.file()), webkitMimeType);
				startActivity(myIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  else {
			// The current folder's own row refreshes it rather than entering it again.
			browseTo(file, file == _curDir);
		}
	}
	
	/**
	 * An empty name does nothing. The new path keeps the same parent folder, so this renames in
	 * place.
	 */
	private void setRename(String rename) {
		int length = rename.length();
		try {
			if (length > 0) {
				File renamedFile = new File(file.file().getParent() + "/" + rename);
				boolean complete = file.file().renameTo(renamedFile);
				if (complete) {
					// On success the in-memory entry is updated to match disk: files take the
					// plain name and folders the name in square brackets, then the rows are
					// rebuilt.
					if (renamedFile.isFile()) {
						file.setName(rename);
					} else  {
						file.setName("[" + rename + "]");
					}
					file.setFile(renamedFile);
					fill();
				} else {
					showToast("Unable to rename!");
				}
			}
		} catch (Exception e) {
			// Errors such as a security failure are shown as a toast.
			showToast(e.getMessage());
		}
	}
	
	private void functionRename() {
		// The current-folder row at the root is the storage itself; the refusal is shown when the
		// menu closes.
		if (file == _curDir && _parentDir.empty()) {
			toastMessage = "You can't rename the storage";
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(AndroidFileBrowser.this).create();
			alertDialog.setTitle("Question");
			alertDialog.setMessage("What do you want to rename\n" +
			file.name() + " to?");
			final EditText input = new EditText(AndroidFileBrowser.this);
			alertDialog.setView(input);
					
			OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// The typed text is read only when OK is pressed.
					setRename(input.getText().toString());
				}
			};
			
			OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			};
			
			alertDialog.setButton("OK", okButtonListener);
			alertDialog.setButton2("Cancel", cancelButtonListener);
			alertDialog.show();									
		}				
	}
	
	/**
	 * A new folder goes next to the chosen entry when it is a file, and inside it when it is a
	 * folder, which is the current folder when row 0 was picked. An empty name does nothing.
	 */
	private void createNewFolder(String rename) {
		if (rename.length() > 0) {
			try {
				File newFile;
				if (file.file().isFile()) {
					newFile = new File(file.file().getParent() + "/" + rename);
				} else {
					newFile = new File(file.file().getPath() + "/" + rename);
				}
				// mkdir returns false when the name already exists or the folder cannot be made,
				// and the user gets a toast.
				boolean complete = newFile.mkdir();
				if (complete) {
					// A file's parent is the current folder, so the new folder is appended to
					// _curDir's entries and the listing redrawn, instead of rescanning the disk.
					if (file.file().isFile()) {
						IFolderFile[] list = new IFolderFile[_curDir.subs().length + 1];
						
						for (int i = 0; i < _curDir.subs().length; i++) {
							list[i] = _curDir.subs()[i];
						}
						
						list[_curDir.subs().length] = new GridFolder(newFile);
						_curDir.setSubs(list);
						
						browseTo(_curDir, true);
					} else {
						IFolderFile[] list = new IFolderFile[file.subs().length + 1];
						
						for (int i = 0; i < file.subs().length; i++) {
							list[i] = file.subs()[i];
						}
						
						list[file.subs().length] = new GridFolder(newFile);
						file.setSubs(list);
						
						// Created inside a child folder, the browser then enters that folder;
						// created in the current folder, it only redraws.
						if (file != _curDir) {
							browseTo(file, false);
						} else {
							browseTo(_curDir, true);
						}
					}
				} else {
					showToast("Unable to create!");
				}
			} catch (Exception e) {	
				showToast(e.getMessage());
			}
		}				
	}
	
	private void functionNewFolder() {
		AlertDialog alertDialog = new AlertDialog.Builder(AndroidFileBrowser.this).create();
		alertDialog.setTitle("Question");
		alertDialog.setMessage("What do you want the folder named?");
		
		final EditText input = new EditText(AndroidFileBrowser.this);
		alertDialog.setView(input);
				
		OnClickListener okButtonListener = new OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				createNewFolder(input.getText().toString());
			}
		};
				
		OnClickListener cancelButtonListener = new OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		};
		
		alertDialog.setButton("OK", okButtonListener);
		alertDialog.setButton2("Cancel", cancelButtonListener);
		alertDialog.show();							
	}
	
	/**
	 * Deletes depth-first and stops at the first child that fails, leaving the rest in place.
	 * listFiles() gives null for a plain file, which is treated as having no children. A link back
	 * to a folder above it is deleted alone.
	 */
	private boolean delete(File file) {
		File[] childFiles = GridFolder.loops(file) ? null : file.listFiles();
		if (childFiles == null) childFiles = new File[0];
		boolean b = true;
		boolean complete = true;
		
		for (int i = 0; i < childFiles.length; i++) {
			b = delete(childFiles[i]);
			if (!b) {
				complete = false;
				break;
			}
		}
		
		if (complete) {
			// A folder is deleted only after every child is gone, since a non-empty folder cannot
			// be deleted. On failure the innermost path that failed is what remains in
			// toastMessage, because the folders above skip their own delete.
			complete = file.delete();
			if (!complete) {
				toastMessage = "Unable to delete!\n" + file.getPath();
			}
		}
		
		return complete;
	}
	
	/**
	 * Deletes the chosen entry on disk, then takes it out of its parent's in-memory entries.
	 * functionDelete refuses the root, so when the entry is the current folder the stack has a
	 * parent to peek at.
	 */
	private void delete() {
		try {
			boolean result = delete(file.file());
			if (result) {
				if (file == _curDir) {
					// Copies all entries but the deleted one, shifting by one after it is met:
					// parent entries [A, B, C] without B give [A, C]. When the entry is last it is
					// never met, and copying the first n-1 drops it all the same.
					IFolderFile[] list = new IFolderFile[_parentDir.peek().subs().length - 1];
					
					boolean b = false;
					for (int i = 0; i < list.length; i++) {
						if (_parentDir.peek().subs()[i] == file) b = true;
						list[i] = _parentDir.peek().subs()[i + ((b)?1:0)];
					}
					
					_parentDir.peek().setSubs(list);
					
					// Each folder on the stack contains the deleted entry, so each is invalidated.
					for (int i = 0; i < _parentDir.size(); i++) {
						_parentDir.get(i).invalidate();
					}
					
					// The deleted folder was the one on screen, so the view moves to its parent.
					upOneLevel();
				} else {
					IFolderFile[] list = new IFolderFile[_curDir.subs().length - 1];
					
					boolean b = false;
					for (int i = 0; i < list.length; i++) {
						if (_curDir.subs()[i] == file) b = true;
						list[i] = _curDir.subs()[i + ((b)?1:0)];
					}
					
					_curDir.setSubs(list);
					_curDir.invalidate();
					
					for (int i = 0; i < _parentDir.size(); i++) {
						_parentDir.get(i).invalidate();
					}
					
					browseTo(_curDir, true);
				}
			} else {		
				// A failed delete may already have removed part of a folder's contents, so the
				// entry is reset from its file and the folders above are invalidated before the
				// redraw.
				if (file == _curDir) {
					file.reset(file.file());
					for (int i = 0; i < _parentDir.size(); i++) {
						_parentDir.get(i).invalidate();
					}
					_parentDir.peek().invalidate();
				} else {
					file.reset(file.file());
					_curDir.invalidate();
					for (int i = 0; i < _parentDir.size(); i++) {
						_parentDir.get(i).invalidate();
					}
				}
				browseTo(_curDir, true);
				
				showToast("Unable to delete!\n" + file.file().getPath());
			}
		} catch (Exception e) {
			showToast(e.getMessage());
		}
	}
	
	private void functionDelete() {
		// The current-folder row at the root is the storage itself; the refusal shows when the
		// menu closes.
		if (file == _curDir && _parentDir.empty()) {		
			toastMessage = "Sorry, we aren't going to let you try\nto delete your whole storage.";
		} else {
			OnClickListener okButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					delete();
				}
			};
			
			OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			};
						
			AlertDialog alertDialog = new AlertDialog.Builder(AndroidFileBrowser.this).create();
			alertDialog.setTitle("Question");
			alertDialog.setMessage("Are you sure you want to delete this?\n" +
			file.name());
			
			alertDialog.setButton("Yes", okButtonListener);
			alertDialog.setButton2("Cancel", cancelButtonListener);
			alertDialog.show();
		}									
	}
	
	/**
	 * The clipboard location is a copy of the stack, so later navigation does not change it. For a
	 * child row the current folder is pushed, so the top of the copy is always the folder holding
	 * the clipboard entry, which paste relies on.
	 */
	private void functionCopy() {
		((GlobalApplication) this.getApplication()).setCopy(true);
		((GlobalApplication) this.getApplication()).setCut(false);
		((GlobalApplication) this.getApplication()).setClipboard(file);
		((GlobalApplication) this.getApplication()).setClipboardLocation((Stack<IFolderFile>) _parentDir.clone());
		if (file != _curDir) ((GlobalApplication) this.getApplication()).getClipboardLocation().push(_curDir);
		toastMessage = file.name() + " copied to clipboard!";
	}
	
	/**
	 * Same as copy, with the cut flag instead, and refused for the storage root.
	 */
	private void functionCut() {
		if (file == _curDir && _parentDir.empty()) {		
			toastMessage = "You can't move the storage";
		} else {	
			((GlobalApplication) this.getApplication()).setCut(true);
			((GlobalApplication) this.getApplication()).setCopy(false);
			((GlobalApplication) this.getApplication()).setClipboard(file);
			((GlobalApplication) this.getApplication()).setClipboardLocation((Stack<IFolderFile>) _parentDir.clone());
			if (file != _curDir) ((GlobalApplication) this.getApplication()).getClipboardLocation().push(_curDir);
			toastMessage = file.name() + " cut to clipboard!";
		}						
	}
	
	private void functionPaste() {
		try {
			boolean cut = ((GlobalApplication) this.getApplication()).getCut();
			boolean copy = ((GlobalApplication) this.getApplication()).getCopy();
			if (!cut && !copy) {
				toastMessage = "Nothing to paste!";
			} else {
				// Same stack object as _parentDir, not a copy.
				final Stack<IFolderFile> location = _parentDir;
				final IFolderFile clipboard = ((GlobalApplication) this.getApplication()).getClipboard();
				final Stack<IFolderFile> clipboardLocation = ((GlobalApplication) this.getApplication()).getClipboardLocation();
				
				// When the source is gone from disk both flags are cleared, so the clipboard is
				// emptied.
				if (!clipboard.file().exists()) {
					((GlobalApplication) this.getApplication()).setCut(false);
					((GlobalApplication) this.getApplication()).setCopy(false);
					
					toastMessage = "Clipboard does not exist anymore!";
					
				} else {		
					// The destination is the chosen entry's folder when it is a file, else the
					// chosen folder itself.
					String parent;
					if (file.file().isFile()) {
						parent = file.file().getParent() + "/";
					} else {
						parent = file.file().getPath() + "/";
					}
					
					// Pasting into the source or any folder below it is refused. Appending "/"
					// keeps a sibling such as "ab" from matching a source named "a".
					if (parent.contains(clipboard.path() + "/")) {
						((GlobalApplication) this.getApplication()).setCut(false);
						((GlobalApplication) this.getApplication()).setCopy(false);
						
						toastMessage = "The destination is a subset of the source!";
					} else {	
						if (cut) {
							try {
								String name = clipboard.file().getName();
								String path;
								if (file.file().isFile()) {
									path = file.file().getParent() + "/";
								} else {
									path = file.file().getPath() + "/";
								}
															
								// Name clashes are avoided with a counter prefix: if "x.txt"
								// exists the next tries are "1_x.txt", "2_x.txt", and so on.
								int c = 0;
								File newFile = new File(path + name);	
								
								while (newFile.exists()) {
									c++;
									newFile = new File(path + c + "_" + name);
								}
								
								// Read before the move, since the old path no longer exists
								// afterwards and would no longer report as a file.
								boolean clipFile = clipboard.file().isFile();
								
								boolean complete = clipboard.file().renameTo(newFile);
								if (complete) {
									if (clipFile) {										
										// The moved entry is dropped from its old folder's list
										// with the same skip-one copy as in delete(), then every
										// folder on the clipboard's path is invalidated.
										IFolderFile[] list1 = new IFolderFile[clipboardLocation.peek().subs().length - 1];
										
										boolean b = false;
										for (int i = 0; i < list1.length; i++) {
											if (clipboardLocation.peek().subs()[i] == clipboard) b = true;
											list1[i] = clipboardLocation.peek().subs()[i + ((b)?1:0)];
										}
										
										clipboardLocation.peek().setSubs(list1);
										
										for (int i = 0; i < clipboardLocation.size(); i++) {
											clipboardLocation.get(i).invalidate();
										}
										
										// The moved item is appended to the destination folder's
										// entries as a file entry, then the view is redrawn or the
										// destination entered.
										if (file.file().isFile()) {
											IFolderFile[] list = new IFolderFile[_curDir.subs().length + 1];
											
											for (int i = 0; i < _curDir.subs().length; i++) {
												list[i] = _curDir.subs()[i];
											}
											
											list[_curDir.subs().length] = new GridFile(newFile);
											_curDir.setSubs(list);
											
											_curDir.invalidate();
											for (int i = 0; i < location.size(); i++) {
												location.get(i).invalidate();
											}
											
											browseTo(_curDir, true);
										} else {
											IFolderFile[] list = new IFolderFile[file.subs().length + 1];
											
											for (int i = 0; i < file.subs().length; i++) {
												list[i] = file.subs()[i];
											}
											
											list[file.subs().length] = new GridFile(newFile);
											file.setSubs(list);
											
											file.invalidate();
											_curDir.invalidate();
											for (int i = 0; i < location.size(); i++) {
												location.get(i).invalidate();
											}
											
											if (file != _curDir) {
												browseTo(file, false);
											} else {
												browseTo(_curDir, true);
											}
										}
									} else {
										// Same steps as the file branch, but the moved item is
										// added back as a folder entry.
										IFolderFile[] list1 = new IFolderFile[clipboardLocation.peek().subs().length - 1];
										
										boolean b = false;
										for (int i = 0; i < list1.length; i++) {
											if (clipboardLocation.peek().subs()[i] == clipboard) b = true;
											list1[i] = clipboardLocation.peek().subs()[i + ((b)?1:0)];
										}
										
										clipboardLocation.peek().setSubs(list1);								
										
										for (int i = 0; i < clipboardLocation.size(); i++) {
											clipboardLocation.get(i).invalidate();
										}
										
										if (file.file().isFile()) {
											IFolderFile[] list = new IFolderFile[_curDir.subs().length + 1];
									
											for (int i = 0; i < _curDir.subs().length; i++) {
												list[i] = _curDir.subs()[i];
											}
											
											list[_curDir.subs().length] = new GridFolder(newFile);
											_curDir.setSubs(list);
											
											_curDir.invalidate();
											for (int i = 0; i < location.size(); i++) {
												location.get(i).invalidate();
											}
											
											browseTo(_curDir, true);
										} else {
											IFolderFile[] list = new IFolderFile[file.subs().length + 1];
											
											for (int i = 0; i < file.subs().length; i++) {
												list[i] = file.subs()[i];
											}
											
											list[file.subs().length] = new GridFolder(newFile);
											file.setSubs(list);
											
											file.invalidate();
											_curDir.invalidate();
											for (int i = 0; i < location.size(); i++) {
												location.get(i).invalidate();
											}
											
											if (file != _curDir) {
												browseTo(file, false);
											} else {
												browseTo(_curDir, true);
											}
										}
									}
								} else {
									// Failure is shown once the context menu closes.
									toastMessage = "Unable to paste!";
								}
							} catch (Exception e) {
								toastMessage = e.getMessage();
							}
						}	
										
						if (copy) {			
							// The copy is refused when free space on external storage is below the
							// source size. This returns before the flags are cleared, so the
							// clipboard stays set.
							StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
							long availableSize = (long) stats.getAvailableBlocks() * stats.getBlockSize();
							if (availableSize < clipboard.size()) {
								toastMessage = clipboard.name() + " is too big to paste!";
								return;
							}
							
							increment = 1;
							// progress is counted in 1 KB steps, one per copied buffer
							maximum = (int) (clipboard.size() / 1024);

						    dialog = new ProgressDialog(this);
						    dialog.setCancelable(true);
						    dialog.setMessage("Copying...");
						    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					        dialog.setProgress(0);
						    dialog.setMax(maximum);
						    dialog.show();
							
							// The copy runs off the UI thread. Its results return through
							// progressHandler and runOnUiThread, and the flags cleared after
							// start() do not affect it, as it holds the clipboard entry itself.
							new Thread(new Runnable() {
								public void run() {
									try {
										IFolderFile file = getFile();
										Stack<IFolderFile> location = getLocation();
										IFolderFile clipboard = getGlobalApplication().getClipboard();

										String name = clipboard.file().getName();
										String path;
										if (file.file().isFile()) {
											path = file.file().getParent() + "/";
										} else {
											path = file.file().getPath() + "/";
										}
										
										// The same numbered-prefix rule as a cut picks a free
										// destination name.
										int c = 0;
										File newFile = new File(path + name);	
										
										while (newFile.exists()) {
											c++;
											newFile = new File(path + c + "_" + name);
										}
									
										if (clipboard.file().isFile()) {
											copyFile(clipboard.file(), newFile);
											// The copy counts as done only when the new file has
											// the source's length.
											if (newFile.length() == clipboard.file().length()) {
												final File copied = newFile;
												// The listing belongs to the main thread, so it changes there,
												// and then tells where the copy went.
												runOnUiThread(new Runnable() {
													public void run() {
														if (file.file().isFile()) {
															IFolderFile[] list = new IFolderFile[_curDir.subs().length + 1];
												
															for (int i = 0; i < _curDir.subs().length; i++) {
																list[i] = _curDir.subs()[i];
															}
												
															list[_curDir.subs().length] = new GridFile(copied);
															_curDir.setSubs(list);

															_curDir.invalidate();
															for (int i = 0; i < location.size(); i++) {
																location.get(i).invalidate();
															}
															browseTo(_curDir, true);
														} else {
															IFolderFile[] list = new IFolderFile[file.subs().length + 1];
												
															for (int i = 0; i < file.subs().length; i++) {
																list[i] = file.subs()[i];
															}
												
															list[file.subs().length] = new GridFile(copied);
															file.setSubs(list);
													
															file.invalidate();
															_curDir.invalidate();
															for (int i = 0; i < location.size(); i++) {
																location.get(i).invalidate();
															}
															if (file != _curDir) {
																browseTo(file, false);
															} else {
																browseTo(_curDir, true);
															}
														}
														showToast(name + " was pasted to\n" + _curDir.path());
													}
												});
											} else {	
												showToast("Failed to paste file!\n" + clipboard.name());
											}
											toastMessage = name + " was pasted to\n" + _curDir.path();
										} else {
											copyDirectory(clipboard.file(), newFile);
										
											if (newFile.exists()) {
												GridFolder newFolder = new GridFolder(newFile);
												// A folder copy counts as done only when the new
												// folder's total size equals the source's.
												if (newFolder.size() == clipboard.size()) {
													final File copied = newFile;
													// The listing belongs to the main thread, so it changes there,
													// and then tells where the copy went.
													runOnUiThread(new Runnable() {
														public void run() {
															if (file.file().isFile()) {
																IFolderFile[] list = new IFolderFile[_curDir.subs().length + 1];
												
																for (int i = 0; i < _curDir.subs().length; i++) {
																	list[i] = _curDir.subs()[i];
																}
												
																list[_curDir.subs().length] = new GridFolder(copied);
																_curDir.setSubs(list);

																_curDir.invalidate();
																for (int i = 0; i < location.size(); i++) {
																	location.get(i).invalidate();
																}
																browseTo(_curDir, true);
															} else {
																IFolderFile[] list = new IFolderFile[file.subs().length + 1];
												
																for (int i = 0; i < file.subs().length; i++) {
																	list[i] = file.subs()[i];
																}
												
																list[file.subs().length] = new GridFolder(copied);
																file.setSubs(list);
													
																file.invalidate();
																_curDir.invalidate();
																for (int i = 0; i < location.size(); i++) {
																location.get(i).invalidate();
																}
																if (file != _curDir) {
																	browseTo(file, false);
																} else {
																	browseTo(_curDir, true);
																}
															}
															showToast(name + " was pasted to\n" + _curDir.path());
														}
													});
												} else {
													showToast("Failed to paste file!\n" + clipboard.name());
												}
											} else {
												showToast("Failed to paste file!\n" + clipboard.name());
											}
										}
										// Queued after the listing update posted above, so on the
										// main looper the update runs before this message closes
										// the dialog and restarts the activity.
										progressHandler.sendMessage(progressHandler.obtainMessage(1));
									} catch (Exception e) {
										// On any failure the dialog is closed and the activity
										// restarts at the current folder, so the listing is
										// rebuilt from disk.
										dialog.dismiss();
																		
										Intent myIntent = new Intent(getBaseContext(), AndroidFileBrowser.class);
					    			
										getGlobalApplication().setGlobalFile(_curDir);
										getGlobalApplication().setGlobalLocation(_parentDir);	
										getGlobalApplication().setSwitch(true);	
										getGlobalApplication().setList(false);				    										
										
										showToast("Copy failed!");
										
										startActivityForResult(myIntent, 0);
										finish();
									}
								}
							}).start();
						}	

						((GlobalApplication) this.getApplication()).setCut(false);
						((GlobalApplication) this.getApplication()).setCopy(false);
					}
				}
			}
		} catch (Exception e) {
			// Shown when the context menu closes.
			toastMessage = e.getMessage();
		}
	}
	
	/**
	 * Creates the target if missing and copies in 1 KB reads. Each read sends a what 0 message,
	 * which steps the bar by increment.
	 */
	private void copyFile(File source, File dest) throws IOException {
		if (!dest.exists()) dest.createNewFile();

	    InputStream in = null;
	    OutputStream out = null;
	    try {
	      in = new FileInputStream(source);
	      out = new FileOutputStream(dest);

	      byte[] buf = new byte[1024];
	      int len;
	      while ((len = in.read(buf)) > 0) {
	    	  progressHandler.sendMessage(progressHandler.obtainMessage());
	    	  out.write(buf, 0, len);			    		  
	      }
	    } finally {
	      // The nested finally closes the output stream even when closing the input stream throws.
	      try {
	        if (in != null) in.close();
	      } finally {
	        if (out != null) out.close();
	      }
	    }
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * main looper and may touch the dialog. Each read's message steps the bar. The copy sends one
	 * last message, of what 1, when it is done and after its listing change has been posted; that
	 * one closes the dialog and the activity restarts at the current folder so the listing is
	 * rebuilt from disk, also where the user cancelled the dialog. Once the activity is finishing,
	 * messages do nothing.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null && !isFinishing()) {
				if (msg.what == 1) {
					dialog.dismiss();
																						
					Intent myIntent = new Intent(getBaseContext(), AndroidFileBrowser.class);
    			
					getGlobalApplication().setGlobalFile(_curDir);
					getGlobalApplication().setGlobalLocation(_parentDir);	    		
					getGlobalApplication().setSwitch(true);	
					getGlobalApplication().setList(false);
			    		
					startActivityForResult(myIntent, 0);
					finish();
				} else {
					dialog.incrementProgressBy(increment);
				}
			}	  
		}
	};
	
	/**
	 * Rebuilds the folder tree under destDir, copying each file through copyFile so every read
	 * also steps the progress bar.
	 */
	private void copyDirectory(File sourceDir, File destDir) throws IOException {
		if (!destDir.exists()) {
			destDir.mkdir();
		}
		File[] children = GridFolder.loops(sourceDir) ? null : sourceDir.listFiles();
		// An unreadable folder lists as null, and is copied as an empty folder, as is a link back
		// to a folder above it.
		if (children == null) children = new File[0];
		for (File sourceChild : children) {
			String name = sourceChild.getName();
			File destChild = new File(destDir, name);
			// Subfolders recurse with the same name under the destination; everything else is
			// copied as a file.
			if (sourceChild.isDirectory()) {
				copyDirectory(sourceChild, destChild);
			} else {
				copyFile(sourceChild, destChild);
			}
		}
	}
	
	/**
	 * These getters let the copy thread read the current fields from inside its runnable.
	 */
	private IFolderFile getFile() {
		return file;
	}
	
	private Stack<IFolderFile> getLocation() {
		return _parentDir;
	}
	
	private GlobalApplication getGlobalApplication() {
		return ((GlobalApplication) this.getApplication());
	}
}
