/*
 * Waits half a second on a background thread and then calls grid.longPress on the main thread; an
 * interrupted sleep still leads to that call.
 */
package com.mitedex;

import android.os.AsyncTask;

public class LongPressTimer extends AsyncTask<Void, Void, Void>{
	Grid grid;
	public LongPressTimer(Grid grid){
		this.grid=grid;
	}
	@Override
	protected Void doInBackground(Void... params) {
		//wait for the long press duration
		try{
			Thread.sleep(500);
		}catch(InterruptedException e){
			
		}
		return null;
	}
	@Override
	protected void onPostExecute(Void params){
		grid.longPress();
	}
}
