/*
 * Dialog click handler that opens the entry it was built with through the Grid, whatever button
 * was pressed.
 */
package com.mitedex;

import android.content.DialogInterface;

public class GridOnClickListener implements DialogInterface.OnClickListener{
	Grid grid;
	IFolderFile file;
	public GridOnClickListener(Grid grid, IFolderFile file){
		this.grid=grid;
		this.file=file;
	}
	public void onClick(DialogInterface dialog, final int which) {
    	grid.openFile(file);
    }
}
