/* Stand-in for part of the ad SDK that com.facebook.ads.g and com.facebook.ads.i use: no network, only the members they call. */
package com.facebook.ads;

/** Hears what happens to an interstitial ad. */
public interface h {
	void onAdLoaded(a_2 ad);

	void onError(a_2 ad, b error);

	void onAdClicked(a_2 ad);

	void onInterstitialDisplayed(a_2 ad);

	void onInterstitialDismissed(a_2 ad);
}
