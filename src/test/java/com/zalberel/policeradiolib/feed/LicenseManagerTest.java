/*
 * Tests LicenseManager's trial, remote config, purchase and background detection. load builds a
 * fresh manager while each AsyncTask it starts is captured in q instead of run. It then runs the
 * tasks one at a time on the test thread and idles the main looper after each, so each task's
 * results are posted before the next task starts. remoteFirst reverses the queued order so the
 * download runs first.
 */
package com.zalberel.policeradiolib.feed;

import static com.zalberel.policeradiolib.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import com.zalberel.policeradiolib.TestSupport;
import com.zalberel.policeradiolib.ads.InterstitialAdProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest extends TestSupport {
	/**
	 * Static and shared, but load drains it completely on each call, so no task carries over.
	 */
	static final List<Runnable> q = new ArrayList<>();

	/** A new LicenseManager whose background work runs here, the download first if asked. */
	static LicenseManager load(boolean remoteFirst) {
		// From here on, each executed AsyncTask is added to q instead of going to a thread pool.
		ShadowPausedAsyncTask.overrideExecutor(q::add);
		LicenseManager lm = new LicenseManager(app());
		if (remoteFirst) {
			Collections.reverse(q);
		}
		while (!q.isEmpty()) {
			q.remove(0).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return lm;
	}

	static LicenseManager serving(int status, String body, boolean remoteFirst) {
		app().getServer().override("/config.properties", status, body);
		return load(remoteFirst);
	}

	@Test
	public void trialAppliesAndCachesConfig() throws Exception {
		LicenseManager lm = app().getLicenseManager();
		assertTrue(lm.isTrialActive());
		assertTrue(lm.shouldShowAds());
		settle();
		waitFor(app().getFileStreamPath("CachedConfig")::exists);
		assertEquals(0.5, lm.getInterstitialAdFactor(), 0);
		assertTrue(lm.isInAppBillingAllowed());
		assertTrue(lm.isUpgradeStrict());
		assertEquals(20000, lm.getInitialTimeout());
		assertEquals(60000, lm.getNextTimeout());
		assertTrue(lm.isResumePlaybackAfterTimeout());
		app().getServer().stop();
		// With the server stopped, a new manager can only get these values from the cached file.
		lm = load(false);
		assertEquals(0.5, lm.getInterstitialAdFactor(), 0);
		assertEquals(60000, lm.getNextTimeout());
		assertTrue(lm.isUpgradeStrict());
	}

	@Test
	public void configFaults() throws Exception {
		waitFor(() -> app().getFileStreamPath("CachedConfig").exists());
		// A factor that is not a number leaves the cached 0.5 in place.
		assertEquals(0.5, serving(200, "InterstitialAdFactor=abc\nUpgradeNextTimeout=5", false).getInterstitialAdFactor(), 0);
		// A 203 status is accepted: IAP=false turns billing off, and UpgradeNextTimeout=9 becomes
		// 9000 ms, which shows the value is given in seconds.
		LicenseManager lm = serving(203, "InterstitialAdFactor=0.25\nUpgradeNextTimeout=9\nIAP=false", true);
		assertFalse(lm.isInAppBillingAllowed());
		assertEquals(0.25, lm.getInterstitialAdFactor(), 0);
		assertEquals(9000, lm.getNextTimeout());
		assertFalse(lm.isUpgradeStrict());
		// A 500 response is ignored; the values from the previous, 203 load remain.
		lm = serving(500, "InterstitialAdFactor=0.75\nUpgradeNextTimeout=7", false);
		assertEquals(0.25, lm.getInterstitialAdFactor(), 0);
		assertEquals(9000, lm.getNextTimeout());
	}

	@Test
	public void purchaseEndsTrial() throws Exception {
		settle();
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		LicenseManager lm = app().getLicenseManager();
		assertTrue(lm.isTrialActive());
		lm.completePurchase();
		assertFalse(lm.isTrialActive());
		assertTrue(lm.isUpgraded());
		assertFalse(lm.shouldShowAds());
		// The purchase is stored as UR in the LDATA preferences, and exactly one status-change
		// broadcast is sent.
		SharedPreferences ld = app().getSharedPreferences("LDATA", 0);
		assertTrue(ld.getBoolean("UR", false));
		assertEquals(1, sent("APP_STATUS_CHANGED"));
		// The purchase is also reported to the server in the background.
		waitFor(() -> app().getServer().getPurchases().contains("IAP"));
		// A new manager reads the stored purchase and starts outside the trial.
		assertFalse(new LicenseManager(app()).isTrialActive());
		// Overwriting GID makes the stored purchase stop counting, so the trial is active again.
		ld.edit().putString("GID", "0123456789abcdef0123456789abcdef").commit();
		assertTrue(load(false).isTrialActive());
	}

	@Test
	public void backgroundBroadcastAfterLastPause() {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		c.pause();
		// A resume within 2 seconds of a pause cancels the broadcast, and after a later pause 1
		// second is not enough; the broadcast arrives after 2 seconds.
		idleFor(1);
		c.resume();
		idleFor(2);
		assertEquals(0, sent("ENTERED_BACKGROUND"));
		c.pause();
		idleFor(1);
		assertEquals(0, sent("ENTERED_BACKGROUND"));
		idleFor(1);
		assertEquals(1, sent("ENTERED_BACKGROUND"));
		// After a purchase, pausing no longer sends the background broadcast.
		app().getLicenseManager().completePurchase();
		c.resume();
		c.pause();
		idleFor(2);
		assertEquals(1, sent("ENTERED_BACKGROUND"));
	}

	static void idleFor(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	@Test
	public void createProviderMakesConfiguredProvider() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(app().getLicenseManager().createProvider(a) instanceof InterstitialAdProvider);
	}
}
