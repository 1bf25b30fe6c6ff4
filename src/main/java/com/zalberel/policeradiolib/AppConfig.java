package com.zalberel.policeradiolib;

import com.zalberel.policeradiolib.ads.InterstitialAdProvider;

/**
 * The build's configuration: the free version, with the upgrade offered and interstitial ads.
 */
public class AppConfig {
	public boolean isFreeVersion() {
		return true;
	}

	public boolean isUpgradeAvailable() {
		return true;
	}

	public Class<?> getAdProviderClass() {
		return InterstitialAdProvider.class;
	}
}
