package com.zalberel.policeradiolib.util;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over the items of a list; subclasses make the views.
 * 
 * @param <T> Object that this adapter binds to
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
	private List<T> items;
	
	public BaseListAdapter(List<T> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
