// The app as this machine runs it: every server address points at a StandInServer on loopback.
package com.zalberel.policeradiolib.standin;

import android.net.Uri;

import com.zalberel.policeradiolib.PoliceRadioApplication;

/**
 * Starts the stand-in server before the managers are created, since they fetch at once, and
 * hands out its addresses with the same query parameters as the app's string resources.
 */
public class StandInApplication extends PoliceRadioApplication {
	private StandInServer server;

	@Override
	public void onCreate() {
		server = new StandInServer();
		server.start();
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		if (server != null) {
			server.stop();
		}
		super.onTerminate();
	}

	public StandInServer getServer() {
		return server;
	}

	@Override
	public String getFeedsUrl() {
		return server.url("/audio/?a=feeds&type=xml&key=YOUR_API_KEY");
	}

	@Override
	public String getPopularFeedsUrl() {
		return server.url("/audio/?a=feeds&top=50&type=xml&key=YOUR_API_KEY");
	}

	@Override
	public String getConfigUrl() {
		return server.url("/config.properties");
	}

	@Override
	public String getBreakingNewsUrl() {
		return server.url("/breakingnews");
	}

	@Override
	public String getFeedBreakingNewsUrl(String feedId, String dir) {
		return server.url("/breakingnews?feedId=" + Uri.encode(feedId) + "&dir=" + Uri.encode(dir));
	}

	@Override
	public String getPurchaseTrackingUrl(String sku) {
		return server.url("/purchase?sku=" + Uri.encode(sku));
	}
}
