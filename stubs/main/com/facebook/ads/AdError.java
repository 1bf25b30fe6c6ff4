/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads;

/** An ad error. */
public class AdError {
	/** No ad was loaded when one was to be shown. */
	public static final AdError AD_NOT_LOADED = new AdError("Ad not loaded");

	private final String message;

	public AdError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
