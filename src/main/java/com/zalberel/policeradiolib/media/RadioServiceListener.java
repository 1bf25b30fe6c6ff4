package com.zalberel.policeradiolib.media;

/**
 * Hears what happens to playback in the {@link RadioService}.
 */
public interface RadioServiceListener {
	void onPlaybackStarted();

	void onPlaybackError();

	void onPlaybackCompleted();

	void onTrialTimeout();

	void onStoppedForAds();
}
