/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads.internal;

/** What the controller is asked for. */
public enum AdRequestType {
	ADS
}
