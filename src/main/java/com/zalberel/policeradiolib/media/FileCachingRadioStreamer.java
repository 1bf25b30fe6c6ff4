/*
 * Plays an HTTP radio stream by having a StreamDownloader save it into successive temp files, each
 * handed back through playFile and played by a fresh MediaPlayer. play() resets everything and
 * starts the downloader with a rotation already requested; each delivered file gets a new player
 * that prepares asynchronously, and onPrepared starts it, takes audio focus if needed and reports
 * the start once per play(). When the current player completes, another rotation is requested so
 * the next chunk gets delivered. Losing audio focus stops playback, and regaining it restarts the
 * last feed. The public, buffer and player callbacks are synchronized on this object because they
 * share the player, downloader and flag state.
 */
package com.zalberel.policeradiolib.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.zalberel.policeradiolib.task.StreamCloser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileCachingRadioStreamer 
implements MediaPlayer.OnCompletionListener, 
            MediaPlayer.OnErrorListener, 
            MediaPlayer.OnPreparedListener,
            StreamPlayer, 
            StreamDownloader.BufferListener {
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Set by requestFocus only when the request is granted; cleared on any focus loss or
     * abandonFocus.
     */
    private boolean audioFocused;
    /**
     * True from play() or a completion until onPrepared, onError or stopPlayback clears it;
     * isPreparing reports it.
     */
    private boolean buffering;
    private boolean startPending;
    private String feedUrl;
    private int bitrate;
    private PlayerListener listener;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private AudioManager audioManager;
    private StreamDownloader downloader;

    public FileCachingRadioStreamer(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            // Set only when a focus loss interrupted buffering or playback, so the next gain
            // restarts the feed from the beginning of a new download rather than resuming the old
            // player.
            private boolean resumeOnGain;
            
            public void onAudioFocusChange(int value) {
                switch (value) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    audioFocused = false;
                    if (buffering || isPlaying()) {
                        // Passes false so the focus listener stays registered with AudioManager
                        // and can still receive the later AUDIOFOCUS_GAIN.
                        stopPlayback(false);
                        resumeOnGain = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    audioFocused = true;
                    if (resumeOnGain) {
                        resumeOnGain = false;
                        resumeLastFeed();
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }

    /**
     * Stops on the calling thread, then releases on a new thread so the caller does not wait on
     * release; failures are only logged.
     */
    private void releasePlayerAsync(final MediaPlayer player) {
        if (player != null) {
            if (player.isPlaying()) {
                try {
                    player.stop();
                } catch (Exception e) {
                    Log.w("FileCachingRadioStreamer", "Failed to stop media player", e);
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        releaseMediaPlayer(player);
                    } catch (Exception e) {
                        Log.w("FileCachingRadioStreamer", "Failed to release media player", e);
                    }
                }
            }).start();
        }
    }

    /**
     * Detaching the listener first means anything the old downloader posts later is dropped, and a
     * delivered file is deleted by deliverFile instead of played. Only stop() passes true; play()
     * and focus loss keep focus.
     */
    private void stopPlayback(boolean abandonFocus) {
        if (downloader != null) {
            downloader.setListener(null);
            downloader.stop();
            downloader = null;
        }
        releasePlayerAsync(mediaPlayer);
        mediaPlayer = null;
        buffering = false;
        if (abandonFocus) {
            abandonFocus();
        }
    }
    
    /**
     * Clears callbacks before release so the released player no longer reports to this object.
     */
    private void releaseMediaPlayer(MediaPlayer player) {
        player.setOnPreparedListener(null);
        player.setOnErrorListener(null);
        player.setOnCompletionListener(null);
        player.release();
    }

    /**
     * Starts a fresh download with the saved URL and bitrate; an IOException from play() is logged
     * and swallowed.
     */
    private void resumeLastFeed() {
        try {
            play(feedUrl, bitrate);
        } catch (Exception e) {
            Log.w("FileCachingRadioStreamer", "Failed to resume last feed URL: " + feedUrl);
        }
    }

    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        return player;
    }
    
    private void requestFocus() {
        // requestAudioFocus returns either granted or failed, so a refused request leaves
        // audioFocused false.
        audioFocused = audioManager.requestAudioFocus(focusListener, 
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    
    private void abandonFocus() {
        audioManager.abandonAudioFocus(focusListener);
        audioFocused = false;
    }
    
    //------------------------------------------------------------------------------------------//
    // StreamPlayer
    //------------------------------------------------------------------------------------------//

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void play(String url, int bitrate) throws IOException {
        // Saved so resumeLastFeed can replay the same feed after a focus regain.
        feedUrl = url;
        this.bitrate = bitrate;
        // Tears down the previous downloader and player while keeping audio focus.
        stopPlayback(false);
        buffering = true;
        // Ensures onStreamStarted fires once per play(), not once for every buffer file.
        startPending = true;
        // The rotation size is bitrate × 1250 bytes: with bitrate 32 this is 40,000 bytes, which
        // is ten seconds of audio at 32 kbit/s.
        downloader = new StreamDownloader(context, url, ((bitrate * 10) * 125));
        downloader.setListener(this);
        // Requested up front so the first file is handed over as soon as it passes the rotation
        // size.
        downloader.requestRotate(true);
        downloader.start();
    }

    @Override
    public synchronized boolean isPlaying() {
        // False until the first buffer file has been delivered and prepared.
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    @Override
    public synchronized boolean isPreparing() {
        return buffering;
    }

    @Override
    public synchronized void stop() {
        stopPlayback(true);
    }

    public void clearTempFiles() {
        // Matches the "RadioBuffer" prefix and ".tmp" suffix that StreamDownloader gives its temp
        // files in the same files directory.
        File[] bufferFiles = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.startsWith("RadioBuffer") && filename.endsWith(".tmp")) {
                    return true;
                }
                return false;
            }
            
        });
        for (File bufferFile: bufferFiles) {
            bufferFile.delete();
        }
    }

    //------------------------------------------------------------------------------------------//
    // BufferListener
    //------------------------------------------------------------------------------------------//

    @Override
    public synchronized void playFile(final File bufferedStreamFile) {
        // Runs on the downloader's handler thread. Any previous player is replaced, so only the
        // newest file's player stays current and the older one's callbacks are ignored.
        FileInputStream input = null;
        try {
            try {
                input = new FileInputStream(bufferedStreamFile);
                if (mediaPlayer != null) {
                    releasePlayerAsync(mediaPlayer);
                }
                mediaPlayer = createPlayer();
                // MediaPlayer keeps its own reference to the descriptor, so the finally block can
                // close the stream and delete the file while the player still reads the data.
                mediaPlayer.setDataSource(input.getFD());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.w("FileCachingRadioStreamer", "Error creating media player for new stream file", e);
                // Errors here are reported, and the finally block still closes the stream and
                // deletes the file.
                listener.onStreamError();
            }
        } finally {
            StreamCloser.close(input);
            bufferedStreamFile.delete();
        }
    }

    @Override
    public synchronized void onDownloadFinished() {
        // Forwarded from the downloader's posted callback, so it arrives on the handler thread.
        listener.onStreamCompleted();
    }

    @Override
    public synchronized void onDownloadError() {
        listener.onStreamError();
    }

    //------------------------------------------------------------------------------------------//
    // OnCompletionListener
    //------------------------------------------------------------------------------------------//

    @Override
    public synchronized void onCompletion(MediaPlayer player) {
        // Ignores completions from players already replaced. downloader is non-null here because
        // mediaPlayer is set only through the downloader's callback and stopPlayback clears both
        // together.
        if (mediaPlayer != null && player == mediaPlayer) {
            // Asks the downloader to close its current file and deliver it, which leads to the
            // next playFile.
            downloader.requestRotate(true);
            buffering = true;
        }
    }

    //------------------------------------------------------------------------------------------//
    // OnErrorListener
    //------------------------------------------------------------------------------------------//

    @Override
    public synchronized boolean onError(MediaPlayer player, int type, int errorCode) {
        // Only the current player's errors end the stream; returning true marks the error as
        // handled so MediaPlayer does not also call onCompletion, while false for a stale player
        // leaves it unhandled.
        if (mediaPlayer != null && player == mediaPlayer) {
            abandonFocus();
            Log.w("FileCachingRadioStreamer", "Media player error: type " + type + ", extra code " + errorCode);
            buffering = false;
            listener.onStreamError();
            return true;
        }
        return false;
    }

    //------------------------------------------------------------------------------------------//
    // OnPreparedListener
    //------------------------------------------------------------------------------------------//

    @Override
    public synchronized void onPrepared(MediaPlayer player) {
        if (mediaPlayer != null && player == mediaPlayer) {
            // Focus is requested at the first real playback; if refused, the player still starts.
            if (!audioFocused) {
                requestFocus();
            }
            buffering = false;
            mediaPlayer.start();
            // Cleared after the first prepared file, so later buffer files do not report another
            // start.
            if (startPending) {
                listener.onStreamStarted();
                startPending = false;
            }
        }
    }
}
