/* Stand-in for part of the ad SDK that com.facebook.ads.g and com.facebook.ads.i use: no network, only the members they call. */
package com.facebook.ads;

/** Ad types. */
public enum e {
	INTERSTITIAL
}
