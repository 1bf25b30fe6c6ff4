/* Stand-in for part of the ad SDK that com.facebook.ads.g and com.facebook.ads.i use: no network, only the members they call. */
package com.facebook.ads.a;

/** What the controller serves. */
public enum d_2 {
	ADS
}
