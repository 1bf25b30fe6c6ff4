package com.zalberel.policeradiolib.media;

import java.io.IOException;

/**
 * Plays a radio stream and reports its progress to a {@link PlayerListener}.
 */
public interface StreamPlayer {
	interface PlayerListener {
		void onStreamStarted();

		void onStreamError();

		void onStreamCompleted();
	}

	void setListener(PlayerListener listener);

	void play(String url, int bitrate) throws IOException;

	boolean isPlaying();

	boolean isPreparing();

	void stop();
}
