/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads.internal.util;

import com.facebook.ads.AdType;
import com.facebook.ads.internal.AdFormat;

/** Maps ad types to formats. */
public class AdFormats {
	public static AdFormat fromType(AdType type) {
		return AdFormat.valueOf(type.name());
	}
}
