package com.zalberel.policeradiolib.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feed.LicenseManager;
import com.zalberel.policeradiolib.activity.HomeActivity;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policescannerradio.R;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A {@link Service} implementation that streams the selected feed with a radio streamer
 * and keeps a foreground notification while playing.
 */
public class RadioService extends Service implements StreamPlayer.PlayerListener {
	private Feed currentFeed;
	private StreamPlayer streamer;
	private boolean started;
	private LicenseManager settings;
	private boolean wasIdle;
	private boolean canResume = true;
	private boolean useShortDelay = true;
	/**
	 * Keys are held weakly, so listeners no longer referenced elsewhere drop out without
	 * removeListener; the values are unused.
	 */
	private Map<RadioServiceListener, Void> listeners;
	private Handler handler;
	private boolean bound;
	
	private Runnable resumeTask = new Runnable() {
		@Override
		public void run() {
			// This task stops playback when the trial timer fires; once the trial is no longer
			// running it does nothing.
			if (settings.isTrialRunning()) {
				canResume = false;
				// True when playback was active (playing or connecting) at the moment of the
				// timeout.
				wasIdle = !isIdle();
				// After the first timeout, later sessions wait the next timeout instead of the
				// initial one.
				useShortDelay = false;
				stopPlayback();
				// Iterating a synchronized map requires holding its lock, or a concurrent add or
				// remove can break the loop.
				synchronized (listeners) {
					for (RadioServiceListener listener : listeners.keySet()) {
						listener.onTrialTimeout();
					}
				}
			}
		}
	};
	
	private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stop the media player when ads should be shown
			if (settings.shouldShowAds()) {
				stopPlayback();
				synchronized (listeners) {
					for (RadioServiceListener listener : listeners.keySet()) {
						listener.onStoppedForAds();
					}
				}
			}
		}
	};
	
	/**
	 * Method for clients to bind to the service when playing.
	 */
	public class LocalBinder extends Binder {
		public RadioService getService() {
			return RadioService.this;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		settings = ((PoliceRadioApplication) getApplication()).getLicenseManager();
		
		// Listen for when the application enters the background
		registerReceiver(backgroundReceiver, new IntentFilter("com.zalberel.policeradiolib.ENTERED_BACKGROUND"));
		
		handler = new Handler();
		
		// Gingerbread and later use the file-caching streamer, with leftover temporary files
		// cleared first; older releases use the MediaPlayer streamer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			FileCachingRadioStreamer cachingStreamer = new FileCachingRadioStreamer(this);
			cachingStreamer.clearTempFiles();
			streamer = cachingStreamer;
		} else {
			streamer = new DefaultRadioStreamer(this);
		}
		
		streamer.setListener(this);
		
		listeners = Collections.synchronizedMap(new WeakHashMap<RadioServiceListener, Void>());
		// Restores the last played feed so play() and the notification work after the service
		// restarts; stays null if none was saved.
		currentFeed = loadLastFeed();
		
		Log.i("RadioService", "Service created");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return new LocalBinder();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		// Unbinding stops the service only when nothing is playing or connecting.
		stopIfIdle();
		// Returning false means onRebind is not called for later binds; onBind runs again instead.
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(backgroundReceiver);
		
		stopStreamer();
		
		Log.i("RadioService", "Service destroyed");
	}
	
	public void addListener(RadioServiceListener listener) {
		listeners.put(listener, null);
	}

	public void removeListener(RadioServiceListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Stop downloading and playing the media file.
	 */
	private synchronized void stopStreamer() {
		streamer.stop();
		started = false;
		hideNotification();
	}
	
	/**
	 * Whether the media player is playing.
	 * 
	 * @return True if playing, false otherwise.
	 */
	public boolean isPlaying() {
		return streamer.isPlaying();
	}
	
	/**
	 * Whether the streamer is still preparing the current feed.
	 * 
	 * @return True if preparing, false otherwise.
	 */
	public boolean isConnecting() {
		return streamer.isPreparing();
	}
	
	/**
	 * Whether the service is ready to download and/or play a feed.
	 * 
	 * @return Whether the service is ready.
	 */
	public boolean isIdle() {
		return !isPlaying() && !isConnecting();
	}
	
	/**
	 * Whether playback can automatically be resumed.
	 */
	public boolean getCanResume() {
		return canResume;
	}
	
	/**
	 * Allows playback to be resumed automatically again.
	 */
	public void allowResume() {
		canResume = true;
	}
	
	/**
	 * Whether the service was playing or connecting when the trial timeout stopped playback.
	 * 
	 * @return Whether playback was active when it was stopped
	 */
	public boolean getWasIdle() {
		return wasIdle;
	}
	
	/**
	 * Get the current feed that is downloading or playing.
	 * 
	 * @return Feed instance with feed information.
	 */
	public synchronized Feed getCurrentFeed() {
		return currentFeed;
	}
	
	/**
	 * The default method for starting playback of the current feed. Stops the media player
	 * first if it's playing or connecting.
	 */
	public synchronized void play() {
		if (currentFeed == null) {
			Log.w("RadioService", "Unable to play because current feed is not set");
			return;
		}
		
		if (isPlaying() || isConnecting()) {
			stopStreamer();
		}
		
		// Cancels a pending trial timeout from the previous session so it cannot stop this one.
		handler.removeCallbacks(resumeTask);
		
		started = false;
		wasIdle = false;
		
		// Determine the proper bitrate for the current selection
		int bitrate = 128;
		try {
			bitrate = Integer.parseInt(currentFeed.getBitrate());
		} catch (Exception e) {
		}
		
		try {
			streamer.play(currentFeed.getStreamUrl(), bitrate);
		} catch (Exception e) {
			Log.e("RadioService", "Failed to set up radio streamer", e);
			synchronized (listeners) {
				for (RadioServiceListener listener : listeners.keySet()) {
					listener.onPlaybackError();
				}
			}
		}
	}
	
	/**
	 * Play the specified feed. If this is a different feed, replace the previous feed with this one.
	 * 
	 * @param feed Feed to play
	 */
	public synchronized void playFile(Feed feed) {
		boolean doPlay = true;
		// Asking for the feed already playing or connecting is ignored; the same feed while idle
		// is started again.
		if (currentFeed != null && currentFeed.equals(feed)) {
			if (isPlaying() || isConnecting()) {
				doPlay = false;
			}
		} else {
			currentFeed = feed;
			// The feed is saved only when it changes.
			saveLastFeed(feed);
		}
		
		if (doPlay) {
			play();
		}
	}
	
	/**
	 * Starts playback if the current feed is not set.
	 * 
	 * @param feed Feed to play.
	 */
	public synchronized void playIfUnset(Feed feed) {
		if (currentFeed == null) {
			playFile(feed);
		}
	}
	
	/**
	 * Helper method for shutting down the service if no media is playing or connecting.
	 */
	private synchronized void stopIfIdle() {
		if (isIdle()) {
			stopSelf();
		}
	}
	
	/**
	 * Stop downloading and playing the current media, and remain stopped until the user has pressed play.
	 */
	public synchronized void stopPlayback() {
		stopStreamer();
	}
	
	@Override
	public synchronized void onStreamStarted() {
		started = true;
		
		synchronized (listeners) {
			for (RadioServiceListener listener : listeners.keySet()) {
				listener.onPlaybackStarted();
			}
		}
		showNotification();
		
		if (settings.isTrialRunning()) {
			// The first session of a trial waits the initial timeout; once a timeout has fired,
			// sessions wait the next timeout.
			long timeout = useShortDelay ? settings.getInitialTimeout() : settings.getNextTimeout();
			handler.postDelayed(resumeTask, timeout);
		}
	}
	
	@Override
	public synchronized void onStreamError() {
		// An error after the stream had started replays the feed automatically; an error before it
		// started is reported to listeners instead.
		boolean retry = started;
		
		started = false;
		
		if (!retry) {
			synchronized (listeners) {
				for (RadioServiceListener listener : listeners.keySet()) {
					listener.onPlaybackError();
				}
			}
		}
		
		stopStreamer();
		
		if (retry) {
			Log.d("RadioService", "Handled media player error, automatically retrying playback");
			play();
		} else if (!bound) {
			stopIfIdle();
		}
	}
	
	@Override
	public synchronized void onStreamCompleted() {
		started = false;
		
		synchronized (listeners) {
			for (RadioServiceListener listener : listeners.keySet()) {
				listener.onPlaybackCompleted();
			}
		}
		
		stopStreamer();
		
		if (!bound) {
			stopIfIdle();
		}
	}
	
	/**
	 * Shows the foreground notification. Selecting it opens the player for the current feed,
	 * or the home screen when no feed is set.
	 */
	private synchronized void showNotification()
	{
		Context context = getApplicationContext();
		String subtitle = null;
		
		Intent intent;
		if (currentFeed != null) {
			subtitle = currentFeed.getName();
			
			intent = new Intent(this, PlayerActivity.class);
			// Feed is Serializable, which lets it travel as an intent extra.
			intent.putExtra("Feed", currentFeed);
		} else {
			intent = new Intent(this, HomeActivity.class);
		}
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Notification.Builder notificationBuilder = new Notification.Builder(this)
			.setSmallIcon(R.drawable.icon)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(getString(R.string.app_name))
			.setContentText(subtitle)
			.setContentIntent(pendingIntent)
			.setOngoing(true);
		
		// Id 1 identifies the foreground notification; each call replaces it, and hideNotification
		// removes it.
		startForeground(1, notificationBuilder.build());
	}
	
	/**
	 * Remove the notification when playback is complete.
	 */
	private synchronized void hideNotification() {
		stopForeground(true);
	}
	
	/**
	 * Store a feed in the preferences store so when the service restarts the application can reload the last played feed.
	 * 
	 * @param feed Feed instance to save
	 */
	private synchronized void saveLastFeed(Feed feed) {
		SharedPreferences prefs = getSharedPreferences("last_played_feed", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString("id", feed.getId());
		editor.putString("status", feed.getStatus());
		editor.putString("listeners", feed.getListeners());
		editor.putString("name", feed.getName());
		editor.putString("genre", feed.getGenre());
		editor.putString("bitrate", feed.getBitrate());
		editor.putString("mount", feed.getMount());
		// Stores the resolved URL, so a feed that had only a mount reloads with the full relay URL
		// set explicitly.
		editor.putString("url", feed.getStreamUrl());
		
		editor.commit();
	}
	
	/**
	 * Load the last feed previously stored to the preferences store. Check for a feed ID first,
	 * since that's the field that might be null.
	 */
	private synchronized Feed loadLastFeed() {
		Feed feed = null;
		
		SharedPreferences prefs = getSharedPreferences("last_played_feed", MODE_PRIVATE);
		// A saved id marks a stored feed; any other missing field loads as an empty string.
		if (prefs.getString("id", null) != null) {
			feed = new Feed();
			feed.setId(prefs.getString("id", ""));
			feed.setStatus(prefs.getString("status", ""));
			feed.setListeners(prefs.getString("listeners", ""));
			feed.setName(prefs.getString("name", ""));
			feed.setGenre(prefs.getString("genre", ""));
			feed.setBitrate(prefs.getString("bitrate", ""));
			feed.setMount(prefs.getString("mount", ""));
			feed.setStreamUrl(prefs.getString("url", ""));
		}
		
		return feed;
	}
}
