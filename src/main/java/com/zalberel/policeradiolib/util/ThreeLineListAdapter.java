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
public abstract class ThreeLineListAdapter<T> extends BaseListAdapter<T> {
	private LayoutInflater inflater;
	
	public ThreeLineListAdapter(Context context) {
		// Starts with an empty list handed to the base class.
		this(context, new ArrayList<T>());
	}
	
	public ThreeLineListAdapter(Context context, List<T> items) {
		super(items);

		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Binds an item to a view holder when the list control needs it.
	 * 
	 * @param item Item to bind
	 * @param holder Holder control bindings that recycle with the list
	 */
	public abstract void bindView(T item, ThreeLineViewHolder holder);

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ThreeLineViewHolder holder;
		// Recycled views already carry their holder in the tag, so findViewById runs once per
		// inflated row.
		if (view == null) {
			view = inflater.inflate(R.layout.three_line_list_item, null);
			
			holder = new ThreeLineViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.subtitle1 = (TextView) view.findViewById(R.id.subtitle1);
			holder.subtitle2 = (TextView) view.findViewById(R.id.subtitle2);
			holder.news = (TextView) view.findViewById(R.id.news);
			
			view.setTag(holder);
		} else {
			// Assumes every recycled view came from this adapter with this layout; any other tag
			// type fails this cast.
			holder = (ThreeLineViewHolder) view.getTag();
		}
		
		// Holders are reused across rows, so bindView must set every field it uses, or text from
		// an earlier item stays visible.
		bindView(getItem(position), holder);
		
		return view;
	}
	
	/**
	 * Instances of this class contain references to controls in a list item view, so they
	 * don't have to be retrieved every time a list view needs them.
	 */
	public static class ThreeLineViewHolder {
		public TextView title;
		public TextView subtitle1;
		public TextView subtitle2;
		public TextView news;
	}
}
