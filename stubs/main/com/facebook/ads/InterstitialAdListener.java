/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads;

/** Hears what happens to an interstitial ad. */
public interface InterstitialAdListener {
	void onAdLoaded(Ad ad);

	void onError(Ad ad, AdError error);

	void onAdClicked(Ad ad);

	void onInterstitialDisplayed(Ad ad);

	void onInterstitialDismissed(Ad ad);
}
