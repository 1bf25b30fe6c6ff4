package com.zalberel.policeradiolib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;

import java.util.Calendar;
import java.util.Date;

/**
 * Assists with prompting the user to leave a market rating/review. Will determine whether
 * the user should be prompted to review the application given a set of launch patterns.
 * Supports opening the marketplace application listing as well as postponing the prompt.
 */
public class RatingHelper {
	private static final String TAG = "RatingHelper";
	/**
	 * All rating state lives in this private preferences file; loadPreferences reads it only once
	 * CURRENT_VERSION has been saved.
	 */
	private static final String PREFERENCES_NAME = "rating_preferences";
	private static final String CURRENT_VERSION = "CURRENT_VERSION";
	private static final String LAUNCH_COUNT = "LAUNCH_COUNT";
	private static final String FIRST_LAUNCH_DATE = "FIRST_LAUNCH_DATE";
	private static final String NEXT_PROMPT_DATE = "NEXT_PROMPT_DATE";
	private static final String DECLINED_TO_RATE = "DECLINED_TO_RATE";
	private static final String RATED_CURRENT_VERSION = "RATED_CURRENT_VERSION";
	private static final int DAYS_ONE = 1;
	private static final int DAYS_TWO = 2;
	/**
	 * Prompting needs at least this many recorded launches of the same version, e.g. the third
	 * launch after an install or update.
	 */
	private static final int CLIENT_LAUNCHES_FOR_PROMPT = 3;
	
	private Context context;
	private int currentVersion;
	private int launchCount;
	private Date firstLaunchDate;
	private Date nextPromptDate;
	private boolean ratedCurrentVersion;
	private boolean declinedToRate;
	
	public RatingHelper(Context context) {
		this.context = context;
		
		loadPreferences();
	}
	
	/**
	 * Creates a {@link Date} instance corresponding to the current date/time plus the
	 * number of specified days.
	 * 
	 * @param days Number of days to add
	 * 
	 * @return {@link Date} the specified amount of days ahead
	 */
	private Date dateAfterDays(int days) {
		Calendar cal = Calendar.getInstance();
		// Adding to DAY_OF_MONTH rolls over month ends: two days after January 31 is February 2,
		// at the same time of day.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}
	
	/**
	 * Loads the rating preferences from the application's preferences file.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// With no saved version every field keeps its default (version 0, count 0, null dates,
		// false flags), so the first recordLaunch sees a version change unless the real version
		// code is 0.
		if (prefs.contains(CURRENT_VERSION)) {
			// -1 is the stored marker for an unset date and maps back to null.
			long firstLaunchMillis = prefs.getLong(FIRST_LAUNCH_DATE, -1);
			if (firstLaunchMillis != -1) {
				this.firstLaunchDate = new Date(firstLaunchMillis);
			}
			
			long nextPromptMillis = prefs.getLong(NEXT_PROMPT_DATE, -1);
			if (nextPromptMillis != -1) {
				this.nextPromptDate = new Date(nextPromptMillis);
			}
			
			this.launchCount = prefs.getInt(LAUNCH_COUNT, 0);
			this.currentVersion = prefs.getInt(CURRENT_VERSION, 0);
			this.ratedCurrentVersion = prefs.getBoolean(RATED_CURRENT_VERSION, false);
			this.declinedToRate = prefs.getBoolean(DECLINED_TO_RATE, false);
		}
	}
	
	/**
	 * Persists the rating preferences to the application's preferences file.
	 */
	private void savePreferences() {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putLong(FIRST_LAUNCH_DATE, this.firstLaunchDate != null ? this.firstLaunchDate.getTime() : -1);
		editor.putLong(NEXT_PROMPT_DATE, this.nextPromptDate != null ? this.nextPromptDate.getTime() : -1);
		editor.putInt(LAUNCH_COUNT, this.launchCount);
		editor.putInt(CURRENT_VERSION, this.currentVersion);
		editor.putBoolean(RATED_CURRENT_VERSION, this.ratedCurrentVersion);
		editor.putBoolean(DECLINED_TO_RATE, this.declinedToRate);
		
		// commit writes synchronously, so the state is stored before the caller continues.
		editor.commit();
	}
	
	/**
	 * Sets whether the current application version has been rated.
	 * 
	 * @param rated Whether the user has rated the current version.
	 */
	public void setRatedCurrentVersion(boolean rated) {
		this.ratedCurrentVersion = rated;
		savePreferences();
	}
	
	/**
	 * Records a launch and checks whether the user should be prompted for a market rating.
	 * 
	 * @return Whether the user should be prompted.
	 */
	public boolean shouldShowPrompt() {
		// Every call counts as a launch, so call this once per launch; calling it twice counts two
		// launches.
		recordLaunch();
		
		boolean prompt = false;
		if (launchCount >= CLIENT_LAUNCHES_FOR_PROMPT && !declinedToRate && !ratedCurrentVersion) {
			// A null date means no postponement; otherwise the prompt waits until that moment has
			// passed.
			if (nextPromptDate == null || nextPromptDate.before(new Date())) {
				prompt = true;
			}
		}
		
		return prompt;
	}
	
	/**
	 * Opens the marketplace listing for this application.
	 * 
	 * @param activity Activity used to launch the market intent.
	 * 
	 * @return Whether the market activity launched correctly
	 */
	public boolean openMarketPage(Activity activity) {
		boolean success;
		try {
			// Any failure, including an application that is not a PoliceRadioApplication or no
			// activity for the URI, is caught and reported as false.
			String uriBase = ((PoliceRadioApplication) activity.getApplication()).getMarketUriPrefix();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriBase + context.getPackageName()));
			activity.startActivity(intent);
			success = true;
		} catch (Exception e) {
			Log.w(TAG, "Failed to start market activity", e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Postpones the rating prompt by two days.
	 */
	public void postponePrompt() {
		nextPromptDate = dateAfterDays(DAYS_TWO);
		savePreferences();
	}
	
	/**
	 * Sets whether the user declined to rate the application.
	 * 
	 * @param declinedToRate Whether the user declined to rate
	 */
	public void setDeclinedToRate(boolean declinedToRate) {
		this.declinedToRate = declinedToRate;
		savePreferences();
	}
	
	/**
	 * Records an application launch. When the application version has changed, the launch
	 * count and rating state are reset and the next prompt is delayed by one day.
	 */
	public void recordLaunch() {
		// Determine the version code. If unable to retrieve, set it to -1
		int versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					0).versionCode;
		} catch (Exception e) {
			Log.w(TAG, "Failed to retrieve version code", e);
			versionCode = -1;
		}
		
		// A stored -1 means an earlier lookup failed; the current code is adopted so this launch
		// is not treated as a version change.
		if (currentVersion == -1) {
			currentVersion = versionCode;
		}
		
		// Determine if this is a new version of the app
		if (currentVersion == versionCode) {
			
			if (firstLaunchDate == null) {
				firstLaunchDate = new Date();
			}
			
			launchCount++;
		} else {
			// New version: counting restarts at 1 and earlier rated or declined answers are
			// cleared, so the user may be asked again, no sooner than one day later.
			currentVersion = versionCode;
			
			firstLaunchDate = new Date();
			nextPromptDate = dateAfterDays(DAYS_ONE);
			launchCount = 1;
			ratedCurrentVersion = false;
			declinedToRate = false;
		}
		
		savePreferences();
	}
}
