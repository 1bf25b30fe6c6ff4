/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads.internal;

import com.facebook.ads.AdError;

/** An error of the ad controller. */
public class AdControllerError {
	private final String message;

	public AdControllerError(String message) {
		this.message = message;
	}

	/** The error as the ad's listener sees it. */
	public AdError getAdError() {
		return new AdError(message);
	}
}
