/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads.internal;

/** Ad formats. */
public enum AdFormat {
	INTERSTITIAL
}
