/*
 * Decides whether a free build runs in trial mode with ads, and holds the ad and upgrade settings
 * that control it. On construction, a free build compares an MD5-hashed device ID stored in shared
 * preferences with the current one; a match ends trial mode. Otherwise a gzip-cached config and a
 * downloaded config are each read on a background task and applied on the main thread, and a
 * downloaded config overrides the cache and is saved as the new cache. Activity resume and pause
 * events keep a count of resumed activities, and a broadcast saying the app entered the background
 * is posted after a short delay once that count reaches zero. completePurchase stores the hashed
 * ID, records the upgrade and broadcasts the status change.
 */
package com.zalberel.policeradiolib.feed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.ads.AdProvider;
import com.zalberel.policeradiolib.util.DebugLog;
import com.zalberel.policeradiolib.task.AsyncTaskExecutor;
import com.zalberel.policeradiolib.task.StreamCloser;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;

public class LicenseManager {

	private static final String TAG = "LicenseManager";

	/**
	 * Shared preferences file holding the hashed device ID under GID, a legacy UID entry and the
	 * upgrade-completed flag under UR.
	 */
	private static final String PREF_FILE = "LDATA";
	private static final String PREF_GID = "GID";
	private static final String PREF_UID = "UID";
	private static final String PREF_UPGRADE_COMPLETED = "UR";

	/**
	 * Private app file holding the last downloaded config as gzip-compressed properties; this
	 * String constant is also the lock that keeps reads and writes of that file from overlapping.
	 */
	private static final String CACHED_CONFIG_FILE = "CachedConfig";
	private static final String CONFIG_PROP_INTERS_AD_FACTOR = "InterstitialAdFactor";
	private static final String CONFIG_PROP_IAP = "IAP";
	private static final String CONFIG_PROP_PRICE = "PaidAppPrice";
	private static final String CONFIG_PROP_UPGRADE_STRICT = "UpgradeStrict";
	/**
	 * Both timeout properties are read as whole seconds and stored in milliseconds.
	 */
	private static final String CONFIG_PROP_INITIAL_TIMEOUT = "UpgradeInitialTimeout";
	private static final String CONFIG_PROP_NEXT_TIMEOUT = "UpgradeNextTimeout";
	private static final String CONFIG_PROP_RESUME_AFTER = "ResumePlaybackAfterTimeout";

	/**
	 * Ads show when the config offers no upgrade, or while the trial is still active.
	 */
	public boolean shouldShowAds() {
		return !app.getAppConfig().isUpgradeAvailable() || trialActive;
	}
	public long getInitialTimeout() {
		return initialTimeout;
	}
	public long getNextTimeout() {
		return nextTimeout;
	}
	public boolean isResumePlaybackAfterTimeout() {
		return resumePlaybackAfterTimeout;
	}
	public boolean isUpgradeStrict() {
		return upgradeStrict;
	}
	/**
	 * Starts the tracking request on its own thread and leaves trial mode at once, without waiting
	 * for that request.
	 */
	public void completePurchase() {
		trackPurchase("IAP");
		markUpgraded();
	}

	private static final int MILLIS_PER_SECOND = 1000;
	/**
	 * 30 and 120 seconds in milliseconds, kept until a config supplies valid timeouts.
	 */
	private static final long DEFAULT_INITIAL_TIMEOUT = 30 * MILLIS_PER_SECOND;
	private static final long DEFAULT_NEXT_TIMEOUT = 120 * MILLIS_PER_SECOND;

	private static final int ENTERED_BACKGROUND_DELAY = 2 * MILLIS_PER_SECOND;

	private boolean trialActive;
	private boolean upgraded;
	private PoliceRadioApplication app;
	private String partnerId;
	/**
	 * Number of currently resumed activities; the background broadcast is scheduled only when a
	 * pause brings it to zero.
	 */
	private int resumedCount;
	private boolean backgroundSuppressed;
	private Handler handler;

	private boolean inAppBillingAllowed;
	/**
	 * Defaults stay in place until a config supplies a parseable value.
	 */
	private double interstitialAdFactor = 1.0;
	private double paidAppPrice = 1.99;
	/**
	 * Set only after a downloaded config is applied, so a cached config that finishes loading
	 * later cannot overwrite newer remote values.
	 */
	private boolean configLoaded;
	private boolean upgradeStrict;
	private long initialTimeout = DEFAULT_INITIAL_TIMEOUT;
	private long nextTimeout = DEFAULT_NEXT_TIMEOUT;
	private boolean resumePlaybackAfterTimeout;

	public LicenseManager(PoliceRadioApplication app) {

		// Paid builds start with trialActive false and skip license and config loading; only
		// lifecycle tracking is set up.
		trialActive = app.getAppConfig().isFreeVersion();
		this.app = app;
		// The delayed background broadcast runs on the Looper of the thread that constructs this
		// object.
		handler = new Handler();
		if(trialActive) {
			loadLicenseState();
			// loadLicenseState may clear trialActive, so the flag is tested again; a previously
			// upgraded device loads no config and keeps in-app billing off.
			if(trialActive) {
				inAppBillingAllowed = true;
				// The cached config supplies the last known settings while the download is still
				// running or if it fails.
				loadCachedConfigAsync();
				fetchRemoteConfigAsync();
			}
		}

		registerLifecycleCallbacks();
	}

	@TargetApi(14)
	private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
		// Only resume and pause are forwarded; the other callbacks do nothing.
		return new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				handleResume();
			}
			public void onActivityPaused(Activity activity) {
				handlePause();
			}
			public void onActivityCreated(Activity activity, Bundle state) {
			}
			public void onActivityDestroyed(Activity activity) {
			}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
			public void onActivityStarted(Activity activity) {
			}
			public void onActivityStopped(Activity activity) {
			}
		};
	}

	public AdProvider createProvider(Context activity) throws IllegalAccessException,
		InstantiationException, NoSuchMethodException, InvocationTargetException {

		// Instantiates the configured ad provider class through its public single-Context
		// constructor; a class without that constructor throws NoSuchMethodException to the
		// caller.
		return (AdProvider) app.getAppConfig().getAdProviderClass().getConstructor(Context.class).newInstance(activity);
	}

	public void resumeCompat(Activity activity) {

		// Below API 14, activities call this from onResume themselves; on 14 and above the
		// registered callbacks count resumes, so this does nothing and nothing is counted twice.
		if(Build.VERSION.SDK_INT < 14) {
			handleResume();
		}
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public void setBackgroundSuppressed(boolean suppressed) {
		this.backgroundSuppressed = suppressed;
	}

	/**
	 * Check to see if we should fetch an interstitial ad.
	 * Works off the interstitial ad factor configuration property.
	 */
	public boolean shouldShowInterstitial() {
		// A factor of zero or below disables interstitials; any positive value enables them while
		// the trial is active.
		return isTrialMode() && interstitialAdFactor > 0.0;
	}

	/**
	 * Return the current interstitial ad factor.
	 */
	public double getInterstitialAdFactor() {
		return interstitialAdFactor;
	}

	public void pauseCompat(Activity activity) {
		if(Build.VERSION.SDK_INT < 14) {
			handlePause();
		}
	}

	public boolean isInAppBillingAllowed() {
		return inAppBillingAllowed;
	}

	public boolean isUpgraded() {
		return upgraded;
	}

	/**
	 * Clears only the in-memory flag; the stored hashed ID stays, so the next launch still leaves
	 * trial mode.
	 */
	public void clearUpgraded() {
		upgraded = false;
	}

	public boolean isTrialActive() {
		return trialActive;
	}

	public boolean isTrialMode() {
		return trialActive;
	}

	public boolean isTrialRunning() {
		return trialActive;
	}

	/**
	 * Once no activity is resumed any more, schedule the entered background broadcast.
	 */
	private void handlePause() {

		resumedCount--;
		// When one activity replaces another, the old one pauses first (1 to 0, broadcast posted)
		// and the new one resumes within the delay (0 to 1), which cancels the broadcast in
		// handleResume.
		if(resumedCount == 0 && shouldShowAds() && !backgroundSuppressed) {
			handler.postDelayed(enteredBackgroundTask, ENTERED_BACKGROUND_DELAY);
		}
	}

	@TargetApi(14)
	private void registerLifecycleCallbacks() {

		if(Build.VERSION.SDK_INT >= 14) {
			app.registerActivityLifecycleCallbacks(createLifecycleCallbacks());
		}
	}

	private void handleResume() {

		resumedCount++;
		// When ads are off, nothing is posted, because handlePause checks the same condition and
		// markUpgraded removes any pending post.
		if(shouldShowAds()) {
			handler.removeCallbacks(enteredBackgroundTask);
		}
	}

	private Runnable enteredBackgroundTask = new Runnable() {

		public void run() {

			app.sendBroadcast(new Intent("com.zalberel.policeradiolib.ENTERED_BACKGROUND"));
		}
	};

	/**
	 * Load the cached config asynchronously and apply it.
	 * If at this point there has been no remote config loaded, apply the cached config.
	 */
	private void loadCachedConfigAsync() {

		AsyncTaskExecutor.executeCompat(
		new AsyncTask<Void, Void, Properties>() {

			protected Properties doInBackground(Void... params) {

				synchronized(CACHED_CONFIG_FILE) {
					return readCachedConfig();
				}
			}

			protected void onPostExecute(Properties config) {

				// Skipped when a download was already applied, or when the cache file is missing
				// or unreadable.
				if(!configLoaded && config != null) {
					applyConfig(config);
				}
			}

		});
	}

	/**
	 * Fetch the remote config file and apply it.
	 * Then asynchronously write the remote config out as the new "cached" config.
	 */
	private void fetchRemoteConfigAsync() {

		AsyncTaskExecutor.executeCompat(
		new AsyncTask<Void, Void, Properties>() {

			protected Properties doInBackground(Void... params) {

				return downloadConfig();
			}

			protected void onPostExecute(Properties config) {

				// A failed download yields null, which leaves the cached or default values in
				// place with configLoaded still false.
				if(config != null) {
					applyConfig(config);
					saveConfigInBackground(config);
					configLoaded = true;
				}
			}

		});
	}

	private void saveConfigInBackground(final Properties config) {

		AsyncTaskExecutor.executeCompat(
		new AsyncTask<Properties, Void, Void>() {

			protected Void doInBackground(Properties... params) {

				synchronized(CACHED_CONFIG_FILE) {
					// params[0] is the config passed as the execute argument below.
					writeCachedConfig(params[0]);
				}
				return null;
			}

		}, config);
	}

	private ResponseHandler<Properties> configResponseHandler = new ResponseHandler<Properties>() {

		public Properties handleResponse(HttpResponse response) {

			Properties config = null;
			try {
				int statusCode = response.getStatusLine().getStatusCode();
				// Integer division accepts any 2xx status, such as 200 or 204; 304 or 404 are
				// logged and give null.
				if(statusCode / 100 == 2) {
					InputStream responseStream = response.getEntity().getContent();
					Properties prop = new Properties();
					prop.load(responseStream);
					config = prop;
				} else {
					Log.w(TAG, "Bad HTTP status code: " + statusCode);
				}
			} catch(Exception ex) {
				// Any stream or parse failure gives null, so callers keep their current settings.
				Log.w(TAG, "Failed to process config file", ex);
			}
			return config;
		}
	};

	private Properties readCachedConfig() {

		GZIPInputStream in = null;
		File cacheFile = app.getFileStreamPath(CACHED_CONFIG_FILE);
		if(cacheFile != null && cacheFile.exists()) {
			try {
				Properties prop = new Properties();
				in = new GZIPInputStream(app.openFileInput(CACHED_CONFIG_FILE));
				prop.load(in);
				return prop;
			} catch(Exception ex) {
				Log.w(TAG, "Failed to load local config properties", ex);
			} finally {
				StreamCloser.close(in);
			}
		}
		return null;
	}

	private void writeCachedConfig(Properties config) {

		GZIPOutputStream out = null;
		try {
			// MODE_PRIVATE replaces the previous cache file.
			out = new GZIPOutputStream(app.openFileOutput(CACHED_CONFIG_FILE, Context.MODE_PRIVATE));
			config.store(out, null);
		} catch(Exception ex) {
			Log.w(TAG, "Failed to store local config properties", ex);
		} finally {
			StreamCloser.close(out);
		}
	}

	private Properties downloadConfig() {

		Properties config = null;
		try {
			String configUrl = app.getConfigUrl();
			Log.v(TAG, "Config URL = " + configUrl);
			HttpGet req = new HttpGet(configUrl);
			config = app.getHttpClient().execute(req, configResponseHandler);
		} catch(Exception ex) {
			Log.w(TAG, "Failed to download config file", ex);
		}
		return config;
	}

	private void applyConfig(Properties config) {

		readInterstitialFactor(config);
		readInAppBilling(config);
		readPaidAppPrice(config);
		readUpgradeStrict(config);
		readTimeouts(config);
		// Sent after every applied config, cached or downloaded, so listeners can read the new
		// settings.
		app.sendBroadcast(new Intent("com.zalberel.policeradiolib.APP_CONFIG_CHANGED"));
	}

	private void loadLicenseState() {

		SharedPreferences stg = app.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		String gid = stg.getString(PREF_GID, null);
		// A stored ID equal to the MD5 of this device's Android ID marks an earlier upgrade on
		// this device.
		if(matchesGid(gid)) {
			trialActive = false;
			// Sets the completed flag if it is still unset from an earlier run.
			if(!stg.getBoolean(PREF_UPGRADE_COMPLETED, false)) {
				recordUpgradeCompleted();
			}
		} else if(stg.getString(PREF_UID, null) != null) {
			DebugLog.log("Legacy License Detected");
		}
	}

	private void markUpgraded() {

		trialActive = false;
		upgraded = true;
		saveGid();
		recordUpgradeCompleted();
		// Ads stop after the upgrade, so any pending background broadcast is cancelled.
		handler.removeCallbacks(enteredBackgroundTask);
		app.sendBroadcast(new Intent("com.zalberel.policeradiolib.APP_STATUS_CHANGED"));
	}

	/**
	 * Check the current globally unique ID against the one stored in the shared preferences.
	 */
	private boolean matchesGid(String gid) {

		// A null stored ID never matches, and neither does any ID when currentGid returns null
		// after a hashing failure.
		return gid != null && gid.equals(currentGid());
	}

	private void saveGid() {

		SharedPreferences stg = app.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = stg.edit();
		ed.putString(PREF_GID, currentGid());
		ed.commit();
	}

	/**
	 * Create the MD5 hashed unique ID for this device.
	 */
	private String currentGid() {

		// If getAndroidId returns null, md5Hex catches the resulting exception and returns null.
		return md5Hex(app.getAndroidId());
	}

	private String md5Hex(String input) {

		String hexString = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			md5.update(input.getBytes());
			byte[] digest = md5.digest();
			StringBuffer hexBuf = new StringBuffer();
			for(int i = 0; i < digest.length; i++) {
				// Each byte is masked to 0 to 255 and padded to two hex digits, e.g. -1 becomes
				// "ff" and 10 becomes "0a", giving 32 characters for the 16-byte digest.
				String hex = Integer.toHexString(0xFF & digest[i]);
				while(hex.length() < 2) {
					hex = "0" + hex;
				}
				hexBuf.append(hex);
			}
			hexString = hexBuf.toString();
		} catch(Exception ex) {
			Log.w(TAG, "Failed to create MD5 hash", ex);
		}
		return hexString;
	}

	private void recordUpgradeCompleted() {

		DebugLog.log("Upgrade: Completed");

		SharedPreferences stg = app.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = stg.edit();
		ed.putBoolean(PREF_UPGRADE_COMPLETED, true);
		ed.commit();
	}

	private void readInterstitialFactor(Properties config) {

		String prop = config.getProperty(CONFIG_PROP_INTERS_AD_FACTOR, null);
		if(prop != null) {
			try {
				interstitialAdFactor = Double.parseDouble(prop);
			} catch(Exception ex) {
				Log.w(TAG, "Bad value for interstitial ad factor: [" + prop + "]");
			}
		}
	}

	private void trackPurchase(String sku) {

		// A null URL skips tracking; failures of the request are only logged.
		final String url = app.getPurchaseTrackingUrl(sku);
		if(url != null) {
			new Thread(new Runnable() {
				public void run() {
					try {
						app.getHttpClient().execute(new HttpGet(url));
					} catch(Exception ex) {
						Log.w(TAG, "Failed to track purchase for SKU " + sku, ex);
					}
				}
			}).start();
		}
	}

	private void readInAppBilling(Properties config) {

		// A missing key defaults to true, and Boolean.valueOf treats anything other than
		// case-insensitive "true" as false, so "yes" turns billing off.
		String prop = config.getProperty(CONFIG_PROP_IAP, "true");
		try {
			inAppBillingAllowed = Boolean.valueOf(prop);
		} catch(Exception ex) {
			Log.w(TAG, "Bad value for in app billing allowed: [" + prop + "]");
		}
	}

	private void readPaidAppPrice(Properties config) {

		// A missing key gives an empty string, which fails to parse and keeps the current price,
		// 1.99 unless an earlier config set another.
		String prop = config.getProperty(CONFIG_PROP_PRICE, "");
		try {
			paidAppPrice = Double.parseDouble(prop);
		} catch(Exception ex) {
			Log.w(TAG, "Bad value for paid app price: [" + prop + "]");
		}
	}

	private void readUpgradeStrict(Properties config) {

		String prop = config.getProperty(CONFIG_PROP_UPGRADE_STRICT);
		// A missing key gives null, which Boolean.valueOf maps to false, so each applied config
		// resets strict mode unless it says true.
		upgradeStrict = Boolean.valueOf(prop);
	}

	private void readTimeouts(Properties config) {

		String prop = config.getProperty(CONFIG_PROP_INITIAL_TIMEOUT);
		if(prop != null) {
			try {
				// Example: a value of 45 gives 45000 ms; a non-integer such as 45.5 fails to parse
				// and the old value is kept.
				initialTimeout = Long.parseLong(prop) * MILLIS_PER_SECOND;
			} catch(Exception ex) {
				Log.w(TAG, "Bad value for initial timeout: [" + prop + "]");
			}
		}
		prop = config.getProperty(CONFIG_PROP_NEXT_TIMEOUT);
		if(prop != null) {
			try {
				nextTimeout = Long.parseLong(prop) * MILLIS_PER_SECOND;
			} catch(Exception ex) {
				Log.w(TAG, "Bad value for subsequent timeout: [" + prop + "]");
			}
		}
		prop = config.getProperty(CONFIG_PROP_RESUME_AFTER);
		// As with strict mode, a missing key turns resuming off.
		resumePlaybackAfterTimeout = Boolean.valueOf(prop);
	}
}
