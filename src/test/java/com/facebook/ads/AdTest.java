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
		g ad = new g(app(), "p");
		ad.a(new h() {
			public void onAdLoaded(a_2 a) { log.append("L"); }
			public void onError(a_2 a, b e) { log.append(e == b.e ? "E" : "?"); }
			public void onAdClicked(a_2 a) { log.append("C"); }
			public void onInterstitialDisplayed(a_2 a) { log.append("D"); }
			public void onInterstitialDismissed(a_2 a) { log.append("X"); }
		});
		assertFalse(ad.d());
		ad.a();
		idle();
		assertTrue(ad.c());
		assertTrue(ad.d());
		assertThrows(IllegalStateException.class, ad::a);
		idle();
		ad.a();
		idle();
		assertEquals("ELDXL", log.toString());
		ad.a();
		ad.b();
		idle();
		assertEquals("ELDXL", log.toString());
	}

	static Object f(Object o, String name) throws Exception {
		java.lang.reflect.Field fd = o.getClass().getDeclaredField(name);
		fd.setAccessible(true);
		return fd.get(o);
	}

	@Test
	public void imageAndRatingFromJson() throws Exception {
		i.a_2 img = i.a_2.a(new JSONObject("{\"url\":\"u\",\"width\":3}"));
		assertEquals("u", f(img, "a"));
		assertEquals(3, f(img, "b"));
		assertEquals(0, f(img, "c"));
		assertNull(i.a_2.a(null));
		i.b r = i.b.a(new JSONObject("{\"value\":4.5,\"scale\":5}"));
		assertEquals(4.5, f(r, "a"));
		assertEquals(5.0, f(r, "b"));
		assertNull(i.b.a(null));
		assertNull(i.b.a(new JSONObject("{\"value\":4.5}")));
		assertNull(i.b.a(new JSONObject("{\"value\":4.5,\"scale\":0}")));
	}
}
