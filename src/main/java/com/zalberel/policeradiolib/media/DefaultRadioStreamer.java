package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Radio streamer backed by a {@link MediaPlayer}, reporting its callbacks to a
 * {@link PlayerListener}.
 * 
 * Manages the audio focus system and will stop playback as needed.
 */
public class DefaultRadioStreamer implements 
	MediaPlayer.OnCompletionListener, 
	MediaPlayer.OnErrorListener, 
	MediaPlayer.OnPreparedListener,
	StreamPlayer {
	private MediaPlayer player;
	private PlayerListener listener;
	private boolean hasAudioFocus;
	private boolean preparing;
	private String url;
	private int bitrate;
	private AudioManager audioManager;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	
	/**
	 * Sets up the audio focus handling.
	 * 
	 * @param context Context used to retrieve the audio manager.
	 */
	public DefaultRadioStreamer(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		focusListener = new AudioManager.OnAudioFocusChangeListener() {
			// Set only when a focus loss interrupted preparing or playback, so regaining focus
			// resumes only what was stopped.
			private boolean resumeAfterFocusLoss;

			@Override
			public void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					hasAudioFocus = true;
					if (resumeAfterFocusLoss) {
						resumeAfterFocusLoss = false;
						resumeLastFeed();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				// Every loss, including one that allows ducking, stops the stream rather than
				// lowering the volume.
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					hasAudioFocus = false;
					if (preparing || isPlaying()) {
						// Focus is not abandoned here, so the listener stays registered and still
						// receives the later gain.
						stopStream(false);
						resumeAfterFocusLoss = true;
					}
					break;
				}
			}
		};
	}
	
	/**
	 * Stops the media player and releases it in a background thread.
	 */
	private void releasePlayerAsync(final MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				try {
					mediaPlayer.stop();
				} catch (Exception e) {
					Log.w("DefaultRadioStreamer", "Failed to stop media player", e);
				}
			}
			
			// Release runs on a new thread so the caller is not blocked while the player shuts
			// down.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						releasePlayer(mediaPlayer);
					} catch (Exception e) {
						Log.w("DefaultRadioStreamer", "Failed to release media player", e);
					}
				}
			}).start();
		}
	}
	
	/**
	 * Stops the media player and closes the stream.
	 */
	private void stopStream(boolean abandonFocus) {
		releasePlayerAsync(player);
		// Cleared at once so callbacks still arriving from the old player fail the mp == player
		// checks and are ignored.
		player = null;
		preparing = false;
		if (abandonFocus) {
			abandonFocus();
		}
	}
	
	/**
	 * Removes the listeners from the media player and releases its resources.
	 */
	private void releasePlayer(MediaPlayer mediaPlayer) {
		// Listeners are detached before release so the released player cannot call back into this
		// instance.
		mediaPlayer.setOnPreparedListener(null);
		mediaPlayer.setOnErrorListener(null);
		mediaPlayer.setOnCompletionListener(null);
		
		mediaPlayer.release();
	}
	
	/**
	 * Attempts to resume the last feed if it is stored.
	 */
	private void resumeLastFeed() {
		try {
			// Replays the URL and bitrate from the last play call; failures are only logged.
			play(url, bitrate);
		} catch (Exception e) {
			Log.w("DefaultRadioStreamer", "Failed to resume last feed URL: " + url);
		}
	}
	
	/**
	 * Creates a media player with this instance attached as its listener.
	 * 
	 * @return {@link MediaPlayer} instance
	 */
	private MediaPlayer createPlayer() {
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		return player;
	}
	
	/**
	 * Requests playback focus.
	 */
	private void requestFocus() {
		hasAudioFocus = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	/**
	 * Abandons playback focus.
	 */
	private void abandonFocus() {
		audioManager.abandonAudioFocus(focusListener);
		hasAudioFocus = false;
	}
	
	@Override
	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void play(String streamUrl, int bitrate) throws IOException {
		this.url = streamUrl;
		this.bitrate = bitrate;
		
		if (player != null) {
			stopStream(false);
		}
		
		player = createPlayer();
		player.setDataSource(streamUrl);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		player.prepareAsync();
		// Cleared again by onPrepared, onCompletion, onError or stopStream.
		preparing = true;
	}
	
	@Override
	public synchronized boolean isPlaying() {
		return player != null && player.isPlaying();
	}
	
	@Override
	public synchronized boolean isPreparing() {
		return preparing;
	}
	
	@Override
	public synchronized void stop() {
		stopStream(true);
	}
	
	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (player != null && mp == player) {
			abandonFocus();
			preparing = false;
			listener.onStreamCompleted();
		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		boolean handled = false;
		
		if (player != null && mp == player) {
			abandonFocus();
			
			Log.w("DefaultRadioStreamer", "Media player error: type " + what + ", extra code " + extra);
			preparing = false;
			listener.onStreamError();
			
			// Returning true tells MediaPlayer the error was handled, so onCompletion is not
			// called for it.
			handled = true;
		}
		
		return handled;
	}
	
	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (player != null && mp == player) {
			// Focus is requested only when not held, e.g. on the first start or after stop or an
			// error abandoned it.
			if (!hasAudioFocus) {
				requestFocus();
			}
			
			preparing = false;
			player.start();
			listener.onStreamStarted();
		}
	}
}
