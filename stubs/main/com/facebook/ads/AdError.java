/* Stand-in for part of the ad SDK that com.facebook.ads.g and com.facebook.ads.i use: no network, only the members they call. */
package com.facebook.ads;

/** An ad error. */
public class b {
	/** No ad was loaded when one was to be shown. */
	public static final b e = new b("Ad not loaded");

	private final String message;

	public b(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
