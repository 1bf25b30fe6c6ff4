/* Stand-in for part of the ad SDK that com.facebook.ads.g and com.facebook.ads.i use: no network, only the members they call. */
package com.facebook.ads.a.g;

import com.facebook.ads.a.f_2;
import com.facebook.ads.e;

/** Maps ad types to formats. */
public class h {
	public static f_2 a(e type) {
		return f_2.valueOf(type.name());
	}
}
