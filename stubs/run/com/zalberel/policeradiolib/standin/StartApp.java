/* The start of the app on this machine: Robolectric stands in for the phone, StandInApplication for the app as it is installed. */
package com.zalberel.policeradiolib.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policescannerradio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches the launcher activity as Android does, runs the main looper until the popular feeds
 * are listed, and prints each row of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		StandInApplication app = (StandInApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		long deadline = System.currentTimeMillis() + 20000;
		while (list.getCount() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println();
		System.out.println(activity.getTitle() + ": " + list.getCount() + " popular feeds");
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.subtitle) + " | " + text(row, R.id.news));
		}
		System.out.println();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
