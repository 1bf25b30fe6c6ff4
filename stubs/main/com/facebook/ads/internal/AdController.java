/* Stand-in for part of the ad SDK that InterstitialAd and NativeAd use: no network, only the members they call. */
package com.facebook.ads.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.AdType;

/**
 * The ad controller. A load answers loaded; a show answers displayed and then dismissed. Answers
 * are posted on the main thread, and none comes after destroy() destroyed the controller.
 */
public class AdController {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdControllerListener listener;
	private boolean destroyed;

	public AdController(Context context, String placementId, AdFormat format, AdType type, AdRequestType requestType, int count, boolean interstitial) {
	}

	public void setListener(AdControllerListener listener) {
		this.listener = listener;
	}

	/** Loads an ad. */
	public void loadAd() {
		post(new Runnable() {
			public void run() {
				listener.onAdLoaded();
			}
		});
	}

	/** Shows the loaded ad; with no one to look at it here, it is dismissed at once. */
	public void showAd() {
		post(new Runnable() {
			public void run() {
				listener.onInterstitialDisplayed();
				listener.onInterstitialDismissed();
			}
		});
	}

	/** Destroys the controller. */
	public void destroy() {
		destroyed = true;
	}

	private void post(final Runnable answer) {
		handler.post(new Runnable() {
			public void run() {
				if (!destroyed && listener != null) {
					answer.run();
				}
			}
		});
	}
}
