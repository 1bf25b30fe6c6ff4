/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads;

/** Hears that an ad made an impression. */
public interface ImpressionListener {
	void onLoggingImpression(Ad ad);
}
