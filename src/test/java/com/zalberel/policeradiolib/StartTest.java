/*
 * Starts the home screen and checks that the application built its license and feed managers and
 * that the popular-feeds list fills in. The list loads in the background, so waitFor pumps the
 * main looper until all 8 rows are there, then the first row is checked by name.
 */
package com.zalberel.policeradiolib;

import static com.zalberel.policeradiolib.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.model.Feed;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {
	@Test
	public void startListsPopularFeeds() throws Exception {
		assertNotNull(app().getLicenseManager());
		assertNotNull(app().getFeedManager());
		ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(android.R.id.list);
		waitFor(() -> list.getCount() == 8);
		assertEquals("New York City Fire Dispatch", ((Feed) list.getItemAtPosition(0)).getName());
	}
}
