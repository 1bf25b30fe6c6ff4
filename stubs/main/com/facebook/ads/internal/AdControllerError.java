/* Stand-in for part of the ad SDK that com.facebook.ads.g and com.facebook.ads.i use: no network, only the members they call. */
package com.facebook.ads.a;

import com.facebook.ads.b;

/** An error of the ad controller. */
public class c_2 {
	private final String message;

	public c_2(String message) {
		this.message = message;
	}

	/** The error as the ad's listener sees it. */
	public b b() {
		return new b(message);
	}
}
