/*
 * Runs RatingHelper.shouldShowPrompt through a series of launches that share the
 * rating_preferences store, and checks that openMarketPage starts a market view intent. Each
 * assertion depends on the state left by the calls before it, so their order matters.
 */
package com.zalberel.policeradiolib.util;

import static com.zalberel.policeradiolib.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.zalberel.policeradiolib.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingHelperTest extends TestSupport {
	static boolean launch() {
		return new RatingHelper(app()).shouldShowPrompt();
	}

	/** A day passes: the stored next-prompt date moves into the past. */
	static void dayPasses() {
		// Storing 1 puts the date before any real clock reading, and commit() writes at once, so
		// the next launch sees it.
		app().getSharedPreferences("rating_preferences", 0).edit().putLong("NEXT_PROMPT_DATE", 1).commit();
	}

	@Test
	public void promptsAtThirdLaunchOfAVersion() {
		assertFalse(launch());
		dayPasses();
		assertFalse(launch());
		assertTrue(launch());
		RatingHelper r = new RatingHelper(app());
		r.setDeclinedToRate(true);
		assertFalse(launch());
		r.setDeclinedToRate(false);
		r.setRatedCurrentVersion(true);
		assertFalse(launch());
		r.setRatedCurrentVersion(false);
		assertTrue(launch());
		r.postponePrompt();
		assertFalse(launch());
		r.setDeclinedToRate(true);
		// A higher versionCode counts as a new version: the declined flag no longer blocks the
		// prompt, and the launch count starts again, so the third launch after a day shows it.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
		assertFalse(launch());
		dayPasses();
		assertFalse(launch());
		assertTrue(launch());
	}

	@Test
	public void openMarketPageStartsMarket() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(new RatingHelper(app()).openMarketPage(a));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=" + app().getPackageName(), i.getDataString());
	}
}
