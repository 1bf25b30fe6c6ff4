/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads;

/** Ad types. */
public enum AdType {
	INTERSTITIAL
}
