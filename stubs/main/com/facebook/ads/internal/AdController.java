/* Stand-in for part of the ad SDK that com.facebook.ads.g and com.facebook.ads.i use: no network, only the members they call. */
package com.facebook.ads.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.e;

/**
 * The ad controller. A load answers loaded; a show answers displayed and then dismissed. Answers
 * are posted on the main thread, and none comes after c() destroyed the controller.
 */
public class i {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private b_2 listener;
	private boolean destroyed;

	public i(Context context, String placementId, f_2 format, e type, d_2 serves, int count, boolean interstitial) {
	}

	public void a(b_2 listener) {
		this.listener = listener;
	}

	/** Loads an ad. */
	public void a() {
		post(new Runnable() {
			public void run() {
				listener.a();
			}
		});
	}

	/** Shows the loaded ad; with no one to look at it here, it is dismissed at once. */
	public void b() {
		post(new Runnable() {
			public void run() {
				listener.d();
				listener.e();
			}
		});
	}

	/** Destroys the controller. */
	public void c() {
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
