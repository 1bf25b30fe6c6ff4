package com.zalberel.policeradiolib.c;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.a_2;
import com.facebook.ads.b;
import com.facebook.ads.g;
import com.facebook.ads.h;
import com.zalberel.policescannerradio.R;

/**
 * Loads an interstitial ad for the context and shows it once it has loaded.
 */
public class InterstitialAdProvider implements AdProvider, h {
	private g interstitial;

	public InterstitialAdProvider(Context context) {
		interstitial = new g(context, context.getString(R.string.interstitial_placement_id));
		interstitial.a(this);
		interstitial.a();
	}

	public void onAdLoaded(a_2 ad) {
		interstitial.d();
	}

	public void onError(a_2 ad, b error) {
		Log.w("InterstitialAdProvider", "Interstitial ad failed: " + error);
	}

	public void onAdClicked(a_2 ad) {
	}

	public void onInterstitialDisplayed(a_2 ad) {
	}

	public void onInterstitialDismissed(a_2 ad) {
		interstitial.b();
	}
}
