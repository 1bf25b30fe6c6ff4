/*
 * Exercises the interstitial ad's load, show and destroy cycle and the JSON factories for
 * native-ad images and ratings under Robolectric. Each listener callback appends one letter to the
 * shared log, so the whole order of callbacks is checked as one string. idle() runs the main
 * looper so that posted callbacks arrive before each check.
 */
package com.facebook.ads;

import static com.zalberel.policeradiolib.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.json.JSONObject;
import com.zalberel.policeradiolib.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest extends TestSupport {
	final StringBuilder log = new StringBuilder();

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void interstitialLoadShowDestroy() {
		InterstitialAd ad = new InterstitialAd(app(), "p");
		ad.setAdListener(new InterstitialAdListener() {
			public void onAdLoaded(Ad a) { log.append("L"); }
			public void onError(Ad a, AdError e) { log.append(e == AdError.AD_NOT_LOADED ? "E" : "?"); }
			public void onAdClicked(Ad a) { log.append("C"); }
			public void onInterstitialDisplayed(Ad a) { log.append("D"); }
			public void onInterstitialDismissed(Ad a) { log.append("X"); }
		});
		assertFalse(ad.show());
		ad.loadAd();
		idle();
		assertTrue(ad.isAdLoaded());
		assertTrue(ad.show());
		// While the ad is on screen, another load is refused with an exception rather than queued.
		assertThrows(IllegalStateException.class, ad::loadAd);
		idle();
		ad.loadAd();
		idle();
		// E is the show before any load, L the first load, D the display, X the dismissal
		// delivered by idle(), and the last L the reload after it.
		assertEquals("ELDXL", log.toString());
		ad.loadAd();
		// Destroying before the looper runs drops the pending load result, so no further letter is
		// logged.
		ad.destroy();
		idle();
		assertEquals("ELDXL", log.toString());
	}

	/**
	 * Reads a declared field of the object's own class by reflection, so the parsed values can be
	 * checked directly.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field fd = o.getClass().getDeclaredField(name);
		fd.setAccessible(true);
		return fd.get(o);
	}

	@Test
	public void imageAndRatingFromJson() throws Exception {
		NativeAd.Image img = NativeAd.Image.fromJSONObject(new JSONObject("{\"url\":\"u\",\"width\":3}"));
		assertEquals("u", field(img, "url"));
		assertEquals(3, field(img, "width"));
		// height is missing from the JSON and comes back as 0.
		assertEquals(0, field(img, "height"));
		assertNull(NativeAd.Image.fromJSONObject(null));
		NativeAd.Rating r = NativeAd.Rating.fromJSONObject(new JSONObject("{\"value\":4.5,\"scale\":5}"));
		assertEquals(4.5, field(r, "value"));
		assertEquals(5.0, field(r, "scale"));
		assertNull(NativeAd.Rating.fromJSONObject(null));
		// A rating with no scale yields null, and a scale of 0 does too, on the next line.
		assertNull(NativeAd.Rating.fromJSONObject(new JSONObject("{\"value\":4.5}")));
		assertNull(NativeAd.Rating.fromJSONObject(new JSONObject("{\"value\":4.5,\"scale\":0}")));
	}
}
