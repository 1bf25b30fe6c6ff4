/*
 * Constructing the provider runs the whole cycle: it registers itself as listener, requests a
 * load, shows the ad as soon as it loads and destroys it on dismissal; errors are only logged,
 * with no retry.
 */
package com.zalberel.policeradiolib.ads;

import android.content.Context;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zalberel.policescannerradio.R;

/**
 * Loads an interstitial ad for the context and shows it once it has loaded.
 */
public class InterstitialAdProvider implements AdProvider, InterstitialAdListener {
	private InterstitialAd interstitial;

	public InterstitialAdProvider(Context context) {
		interstitial = new InterstitialAd(context, context.getString(R.string.interstitial_placement_id));
		// Set before loadAd so the load's callbacks reach this object.
		interstitial.setAdListener(this);
		interstitial.loadAd();
	}

	public void onAdLoaded(Ad ad) {
		interstitial.show();
	}

	public void onError(Ad ad, AdError error) {
		Log.w("InterstitialAdProvider", "Interstitial ad failed: " + error);
	}

	public void onAdClicked(Ad ad) {
	}

	public void onInterstitialDisplayed(Ad ad) {
	}

	public void onInterstitialDismissed(Ad ad) {
		interstitial.destroy();
	}
}
