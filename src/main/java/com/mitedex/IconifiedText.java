/*
 * Holds one list row's text and icon, both set once in the constructor and read back by
 * IconifiedTextListAdapter when it draws that row.
 */
package com.mitedex;

import android.graphics.drawable.Drawable;

/**
 * One row of the file list: its text and the icon shown beside it.
 */
public class IconifiedText {
	private String _text;
	private Drawable _icon;
	public IconifiedText(String text, Drawable icon){
		_text = text;
		_icon = icon;
	}
	public String getText(){
		return _text;
	}
	public Drawable getIcon(){
		return _icon;
	}
}
