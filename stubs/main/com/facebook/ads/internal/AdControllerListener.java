/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads.internal;

import android.view.View;

/** Hears the ad controller. */
public interface AdControllerListener {
	void onAdLoaded();

	void onAdViewReady(View view);

	void onError(AdControllerError error);

	void onAdClicked();

	void onLoggingImpression();

	void onInterstitialDisplayed();

	void onInterstitialDismissed();
}
