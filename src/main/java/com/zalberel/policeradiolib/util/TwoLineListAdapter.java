package com.zalberel.policeradiolib.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberel.policescannerradio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter implementation for binding multiple views for each list item.
 * 
 * @param <T> Object that this adapter binds to
 */
public abstract class TwoLineListAdapter<T> extends BaseListAdapter<T> {
	private LayoutInflater inflater;
	
	public TwoLineListAdapter(Context context) {
		// Starts with an empty list handed to the base class.
		this(context, new ArrayList<T>());
	}
	
	public TwoLineListAdapter(Context context, List<T> items) {
		super(items);

		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Binds an item to a view holder when the list control needs it.
	 * 
	 * @param item Item to bind
	 * @param holder Holder control bindings that recycle with the list
	 */
	public abstract void bindView(T item, TwoLineViewHolder holder);

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TwoLineViewHolder holder;
		// Recycled views already carry their holder in the tag, so findViewById runs once per
		// inflated row.
		if (view == null) {
			view = inflater.inflate(R.layout.two_line_list_item, null);
			
			holder = new TwoLineViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
			holder.news = (TextView) view.findViewById(R.id.news);
			
			view.setTag(holder);
		} else {
			// Assumes every recycled view came from this adapter with this layout; any other tag
			// type fails this cast.
			holder = (TwoLineViewHolder) view.getTag();
		}
		
		// Holders are reused across rows, so bindView must set every field it uses, or earlier
		// text stays visible.
		bindView(getItem(position), holder);
		
		return view;
	}
	
	/**
	 * Instances of this class contain references to controls in a list item view, so they
	 * don't have to be retrieved every time a list view needs them.
	 */
	public static class TwoLineViewHolder {
		public TextView title;
		public TextView subtitle;
		public TextView news;
	}
}
