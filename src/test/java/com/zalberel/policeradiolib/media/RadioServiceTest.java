package com.zalberel.policeradiolib.media;

import static com.zalberel.policeradiolib.TestSupport.app;
import static com.zalberel.policeradiolib.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.zalberel.policeradiolib.TestSupport;
import com.zalberel.policeradiolib.activity.PlayerActivity;
import com.zalberel.policeradiolib.feed.LicenseManager;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policescannerradio.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest extends TestSupport {
	private final List<String> events = new ArrayList<>();
	private final List<MediaPlayer> players = new ArrayList<>();
	/** Per new player: the largest RadioBuffer*.tmp file then in the files folder. */
	private final List<Long> sizes = new ArrayList<>();
	private final RadioServiceListener listener = recorder(RadioServiceListener.class);
	private final StreamPlayer.PlayerListener playerListener = recorder(StreamPlayer.PlayerListener.class);

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			long max = 0;
			for (File f : app().getFilesDir().listFiles()) {
				if (f.getName().matches("RadioBuffer.*\\.tmp")) max = Math.max(max, f.length());
			}
			sizes.add(max);
		});
	}

	private <T> T recorder(Class<T> type) {
		// hashCode and equals answer by identity, so a proxy can sit in listener collections;
		// every other call is logged and returns null, which suits void methods.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
			switch (m.getName()) {
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default: events.add(m.getName()); return null;
			}
		}));
	}

	private RadioService service() {
		RadioService s = Robolectric.buildService(RadioService.class).create().get();
		s.addListener(listener);
		return s;
	}

	private static Feed feed(String id, String path, String bitrate) {
		Feed f = new Feed();
		f.setId(id);
		f.setName("Feed " + id);
		f.setBitrate(bitrate);
		f.setStreamUrl(app().getServer().url(path));
		return f;
	}

	private int count(String event) {
		return Collections.frequency(events, event);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playFilePlaysBufferFilesWithNotificationAndRestoresLastFeed() throws Exception {
		RadioService s = service();
		Feed f = feed("10377", "/mdw_app", "16");
		s.playFile(f);
		// Playback starts asynchronously, so the service reports connecting right away.
		assertTrue(s.isConnecting());
		s.onUnbind(null);
		// Unbinding while a feed plays does not stop the service.
		assertFalse(shadowOf(s).isStoppedBySelf());
		waitFor(s::isPlaying);
		// One player was created, after 20 to 30 KB of the stream had been buffered to file at
		// bitrate 16.
		assertTrue("" + sizes, players.size() == 1 && sizes.get(0) > 20000 && sizes.get(0) < 30000);
		assertEquals(Arrays.asList("onPlaybackStarted"), events);
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals(s.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Feed 10377", n.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(f, open.getSerializableExtra("Feed"));
		// Playing the same feed again keeps it playing; 1000 ms later, the reported duration, a
		// second player takes over.
		s.playFile(f);
		assertTrue(s.isPlaying());
		idleFor(1000);
		waitFor(() -> players.size() == 2 && s.isPlaying());
		// Stopping returns the service to idle and removes the foreground notification.
		s.stopPlayback();
		assertTrue(s.isIdle());
		assertNull(shadowOf(s).getLastForegroundNotification());
		// play() without a feed replays the current one; when the stream ends, completion is
		// reported and the service stops itself.
		s.play();
		waitFor(() -> events.contains("onPlaybackCompleted"));
		assertTrue(s.isIdle() && shadowOf(s).isStoppedBySelf());
		// A new service restores the last played feed, so play() works without one being given.
		RadioService again = service();
		again.play();
		waitFor(again::isPlaying);
		assertEquals(f, again.getCurrentFeed());
	}

	@Test
	public void errorBeforeStartIsReportedAndErrorAfterStartReplays() throws Exception {
		RadioService s = service();
		// A path the server lacks fails before playback starts, giving one error and an idle
		// service.
		s.playFile(feed("1", "/missing", "16"));
		waitFor(() -> events.contains("onPlaybackError"));
		assertTrue(s.isIdle());
		s.playFile(feed("10377", "/mdw_app", "16"));
		waitFor(s::isPlaying);
		// An error after playback started is not reported; the service reconnects with a new
		// player and reports a second start.
		shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(s.isConnecting());
		waitFor(() -> count("onPlaybackStarted") == 2);
		assertEquals(1, count("onPlaybackError"));
		assertEquals(2, players.size());
	}

	@Test
	public void streamersStopOnFocusLossAndResumeOnGain() throws Exception {
		String url = app().getServer().url("/mdw_app");
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Both players must stop on a transient focus loss and resume when focus returns.
		for (StreamPlayer p : new StreamPlayer[] {new DefaultRadioStreamer(app()), new FileCachingRadioStreamer(app())}) {
			p.setListener(playerListener);
			p.play(url, 16);
			waitFor(p::isPlaying);
			AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
			// After a transient loss the player is neither playing nor preparing.
			assertFalse(p.isPlaying() || p.isPreparing());
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
			waitFor(p::isPlaying);
			p.stop();
		}
		// The first player, the default streamer's, got the url itself as its data source.
		assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());
		// Each initial start and each resume after focus returns reports a start: two per player,
		// four in all.
		assertEquals(Collections.nCopies(4, "onStreamStarted"), events);
	}

	@Test
	public void trialTimeoutStopsPlaybackAndLaterSessionsWaitTheNextTimeout() throws Exception {
		LicenseManager license = app().getLicenseManager();
		// Waits for the remote config, which sets the later timeout to 60 s; the first session's
		// timeout is 20 s.
		waitFor(() -> license.getNextTimeout() == 60000);
		RadioService s = service();
		s.playFile(feed("10377", "/mdw_app", "16"));
		waitFor(s::isPlaying);
		// The first session stops at 20000 ms of playback, not 100 ms earlier.
		idleFor(19900);
		assertEquals(0, count("onTrialTimeout"));
		idleFor(100);
		assertEquals(1, count("onTrialTimeout"));
		assertTrue(s.isIdle());
		s.play();
		waitFor(s::isPlaying);
		// A later session of the same service waits the next timeout of 60000 ms.
		idleFor(59900);
		assertEquals(1, count("onTrialTimeout"));
		idleFor(100);
		assertEquals(2, count("onTrialTimeout"));
	}

	@Test
	public void callbacksFromReplacedPlayersAreIgnored() throws Exception {
		String url = app().getServer().url("/mdw_app");
		DefaultRadioStreamer d = new DefaultRadioStreamer(app());
		d.setListener(playerListener);
		d.play(url, 16);
		// A second play replaces the first player before that player was prepared.
		d.play(url, 16);
		MediaPlayer old = players.get(0);
		// Callbacks from the replaced player produce no events, and onError returns false for it.
		d.onPrepared(old);
		d.onCompletion(old);
		assertFalse(d.onError(old, 1, 0));
		assertTrue(events.isEmpty());
		waitFor(d::isPlaying);
		d.stop();
		FileCachingRadioStreamer c = new FileCachingRadioStreamer(app());
		c.setListener(playerListener);
		c.play(url, 16);
		waitFor(c::isPlaying);
		idleFor(1000);
		// After the 1000 ms duration the caching streamer hands off to a new player; counting the
		// default streamer's two, four players exist.
		waitFor(() -> players.size() == 4 && c.isPlaying());
		// Index 2 is the caching streamer's first player, now replaced.
		old = players.get(2);
		c.onCompletion(old);
		assertFalse(c.onError(old, 1, 0));
		assertFalse(c.isPreparing());
		assertEquals(Collections.nCopies(2, "onStreamStarted"), events);
		c.stop();
	}

	@Test
	public void badBitrateFallsBackTo128AndPlayIfUnsetKeepsTheSetFeed() throws Exception {
		// /big serves a 200000-byte body.
		app().getServer().override("/big", 200, "x".repeat(200000));
		RadioService s = service();
		// The bitrate abc is not a number, so 128 is used.
		Feed big = feed("1", "/big", "abc");
		s.playIfUnset(big);
		// playIfUnset leaves an already set feed in place and ignores the new one.
		s.playIfUnset(feed("10377", "/mdw_app", "16"));
		assertEquals(big, s.getCurrentFeed());
		waitFor(() -> events.contains("onPlaybackCompleted"));
		// Exactly one player was made, after 160 to 170 KB had been buffered: eight times the 20
		// to 30 KB range seen at bitrate 16.
		assertTrue("" + sizes, sizes.size() == 1 && sizes.get(0) > 160000 && sizes.get(0) < 170000);
	}
}
