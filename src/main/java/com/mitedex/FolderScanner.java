/*
 * Builds a GridFolder for the external storage directory and calls size() on it on a background
 * thread, then calls the owning Grid's doneScanning on the UI thread, after which root() returns
 * the folder.
 */
package com.mitedex;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

public class FolderScanner extends AsyncTask <Void, Void, Void>{
	private GridFolder root;
	private File currentDir;
	Grid grid;
	
	public FolderScanner(Grid grid) {
		super();
		this.grid = grid;
	}

	private void readFiles(File dir) {
		root = new GridFolder(dir);
	}

	public GridFolder root() {
		return root;
	}
	
	protected Void doInBackground(Void... params) {
		currentDir = Environment.getExternalStorageDirectory();
		readFiles(currentDir);
		root.size();
		return null;
	}
	
	protected void onPostExecute(Void param) {
		grid.doneScanning();
	}
}
