/*
 * Checks that the two-line and three-line list adapters fill a row through the subclass's bindView
 * and reuse a row passed back in. Both adapters write the item plus each view's slot index, so
 * check() can predict every text.
 */
package com.zalberel.policeradiolib.util;

import static com.zalberel.policeradiolib.TestSupport.app;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.zalberel.policeradiolib.TestSupport;
import com.zalberel.policescannerradio.R;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest extends TestSupport {
	/**
	 * Expects the k-th id's text to be s followed by k, so ids {title, subtitle, news} with s "b"
	 * must read "b0", "b1", "b2".
	 */
	static void check(View v, String s, int... ids) {
		for (int k = 0; k < ids.length; k++) {
			assertEquals(s + k, ((TextView) v.findViewById(ids[k])).getText().toString());
		}
	}

	@Test
	public void adaptersBindAndRecycle() {
		List<String> items = Arrays.asList("a", "b");
		TwoLineListAdapter<String> two = new TwoLineListAdapter<String>(app(), items) {
			public void bindView(String s, TwoLineViewHolder h) {
				h.title.setText(s + 0);
				h.subtitle.setText(s + 1);
				h.news.setText(s + 2);
			}
		};
		ThreeLineListAdapter<String> three = new ThreeLineListAdapter<String>(app(), items) {
			public void bindView(String s, ThreeLineViewHolder h) {
				h.title.setText(s + 0);
				h.subtitle1.setText(s + 1);
				h.subtitle2.setText(s + 2);
				h.news.setText(s + 3);
			}
		};
		int[][] ids = {{R.id.title, R.id.subtitle, R.id.news}, {R.id.title, R.id.subtitle1, R.id.subtitle2, R.id.news}};
		BaseAdapter[] adapters = {two, three};
		for (int n = 0; n < 2; n++) {
			View v = adapters[n].getView(0, null, null);
			check(v, "a", ids[n]);
			Object holder = v.getTag();
			// Handing the first row back as convertView must return that same row with the same
			// tag holder, rebound to item 1.
			assertSame(v, adapters[n].getView(1, v, null));
			assertSame(holder, v.getTag());
			check(v, "b", ids[n]);
		}
	}
}
