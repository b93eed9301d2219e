/*
 * Turns a list of IconifiedText into plain TextView rows, each with its icon drawn to the left at
 * the icon's own size. setListItems must be called before the list asks for rows, because getCount
 * and getView read the items without a null check.
 */
package com.mitedex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each IconifiedText as a row with its icon left of its text. The item id is the row's
 * index, which AndroidFileBrowser uses to index its entries.
 */
public class IconifiedTextListAdapter extends BaseAdapter{
	private Context _context;
	private List<IconifiedText> _items;
	public IconifiedTextListAdapter(Context context){
		_context = context;
	}
	public void setListItems(List<IconifiedText> items){
		_items = items;
	}
	public int getCount(){
		return _items.size();
	}
	public Object getItem(int position){
		return _items.get(position);
	}
	public long getItemId(int position){
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled row is reused only when it is a TextView; any other view is replaced by a new
		// one.
		TextView row = (convertView instanceof TextView) ? (TextView) convertView : new TextView(_context);
		row.setText(_items.get(position).getText());
		row.setCompoundDrawablesWithIntrinsicBounds(_items.get(position).getIcon(), null, null, null);
		row.setCompoundDrawablePadding(8);
		row.setPadding(8, 8, 8, 8);
		return row;
	}
}
