/*
 * Starts and binds the radio service, then on connection registers as its listener and plays the
 * feed; until then the control ignores clicks. Service callbacks and the control both go through
 * showState, whose flag picks the button label. When the service stops for ads, the license
 * manager may create an ad provider, which is kept in a field. On destroy the listener is removed
 * before the service is unbound.
 */
package com.zalberel.policeradiolib.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.ads.AdProvider;
import com.zalberel.policeradiolib.feed.LicenseManager;
import com.zalberel.policeradiolib.media.RadioService;
import com.zalberel.policeradiolib.media.RadioServiceListener;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policescannerradio.R;

/**
 * Plays the feed given as the "Feed" extra through the {@link RadioService} and shows the state
 * of playback, with one control that stops and plays again.
 */
public class PlayerActivity extends Activity implements RadioServiceListener, ServiceConnection {
	private Feed feed;
	/**
	 * Null until onServiceConnected and again after disconnection or destroy; play() is reached
	 * only while it is set.
	 */
	private RadioService service;
	private LicenseManager licenseManager;
	/**
	 * Keeps the last provider reachable while its ad loads and shows.
	 */
	private AdProvider adProvider;
	private TextView stateView;
	private Button control;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		licenseManager = ((PoliceRadioApplication) getApplication()).getLicenseManager();
		feed = (Feed) getIntent().getSerializableExtra("Feed");
		
		((TextView) findViewById(R.id.feed_name)).setText(feed.getName());
		stateView = (TextView) findViewById(R.id.playback_state);
		control = (Button) findViewById(R.id.playback_control);
		control.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (service == null) {
					return;
				}
				// An idle service plays the feed again; otherwise playback is stopped and the
				// stopped state shown at once.
				if (service.isIdle()) {
					play();
				} else {
					service.stopPlayback();
					showState(R.string.state_stopped, false);
				}
			}
		});
		showState(R.string.state_connecting, true);
		
		Intent intent = new Intent(this, RadioService.class);
		// Started as well as bound, so the service is not tied only to this binding and can
		// outlive it.
		startService(intent);
		bindService(intent, this, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		licenseManager.resumeCompat(this);
	}
	
	@Override
	protected void onPause() {
		licenseManager.pauseCompat(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (service != null) {
			service.removeListener(this);
			service = null;
		}
		unbindService(this);
		super.onDestroy();
	}
	
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = ((RadioService.LocalBinder) binder).getService();
		service.addListener(this);
		// Playback starts on every connection, including a reconnection after
		// onServiceDisconnected.
		play();
	}
	
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}
	
	/**
	 * playFile leaves the feed alone when it already plays.
	 */
	private void play() {
		service.playFile(feed);
		// If the stream is not yet playing this shows connecting; onPlaybackStarted later switches
		// to playing.
		showState(service.isPlaying() ? R.string.state_playing : R.string.state_connecting, true);
	}
	
	/**
	 * Shows the state, and the control that fits it: stop while playing or connecting, else play.
	 */
	private void showState(int stateId, boolean active) {
		stateView.setText(stateId);
		control.setText(active ? R.string.action_stop : R.string.action_play);
	}
	
	public void onPlaybackStarted() {
		showState(R.string.state_playing, true);
	}
	
	public void onPlaybackError() {
		// Each ending callback passes false, so the control offers play again.
		showState(R.string.state_error, false);
	}
	
	public void onPlaybackCompleted() {
		showState(R.string.state_completed, false);
	}
	
	public void onTrialTimeout() {
		showState(R.string.state_trial_timeout, false);
	}
	
	public void onStoppedForAds() {
		showState(R.string.state_stopped_for_ads, false);
		if (licenseManager.shouldShowInterstitial()) {
			try {
				// Any failure creating the provider is logged and leaves the stopped-for-ads state
				// shown; no ad follows.
				adProvider = licenseManager.createProvider(this);
			} catch (Exception e) {
				Log.w("PlayerActivity", "Failed to create the ad provider", e);
			}
		}
	}
}
