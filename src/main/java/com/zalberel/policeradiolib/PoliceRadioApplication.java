package com.zalberel.policeradiolib;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.zalberel.policeradiolib.feed.FeedManager;
import com.zalberel.policeradiolib.feed.LicenseManager;
import com.zalberel.policescannerradio.R;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Creates the configuration, the license manager and the feed manager, and hands out the server
 * addresses, which are string resources.
 */
public class PoliceRadioApplication extends Application {
	private AppConfig appConfig;
	private LicenseManager licenseManager;
	private FeedManager feedManager;

	@Override
	public void onCreate() {
		super.onCreate();

		// The license manager reads the config, and the feed manager starts its refreshes at once.
		appConfig = new AppConfig();
		licenseManager = new LicenseManager(this);
		feedManager = new FeedManager(this);
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public LicenseManager getLicenseManager() {
		return licenseManager;
	}

	public FeedManager getFeedManager() {
		return feedManager;
	}

	/**
	 * A new client for each call, since callers run on several threads at once.
	 */
	public HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	public String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.w("PoliceRadioApplication", "Failed to read version name", e);
			return "";
		}
	}

	public boolean isDebugLoggingEnabled() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * The device's ANDROID_ID. Context.getDeviceId() means another thing since API 34, hence the name.
	 */
	public String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getMarketUriPrefix() {
		return "market://details?id=";
	}

	public String getFeedsUrl() {
		return getString(R.string.feeds_url);
	}

	public String getPopularFeedsUrl() {
		return getString(R.string.popular_feeds_url);
	}

	public String getConfigUrl() {
		return getString(R.string.config_url);
	}

	public String getBreakingNewsUrl() {
		return getString(R.string.breaking_news_url);
	}

	public String getFeedBreakingNewsUrl(String feedId, String dir) {
		return getString(R.string.feed_breaking_news_url, Uri.encode(feedId), Uri.encode(dir));
	}

	public String getPurchaseTrackingUrl(String sku) {
		return getString(R.string.purchase_tracking_url, Uri.encode(sku));
	}
}
