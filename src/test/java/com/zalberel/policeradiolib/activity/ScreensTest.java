/*
 * Drives the home and player screens against one real RadioService that is wired in through
 * Robolectric's bind shadow. setUp makes the shadow MediaPlayer report a 1000 ms medium, creates
 * the service, and hands its binder to every bind for that component. It then waits for the
 * popular feeds, so each test starts from a loaded list. playing() opens a player screen and
 * blocks until its state label reads as playing.
 */
package com.zalberel.policeradiolib.activity;

import static com.zalberel.policeradiolib.TestSupport.app;
import static com.zalberel.policeradiolib.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberel.policeradiolib.TestSupport;
import com.zalberel.policeradiolib.ads.InterstitialAdProvider;
import com.zalberel.policeradiolib.media.RadioService;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policescannerradio.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestSupport {
	private RadioService service;
	private List<Feed> feeds;

	@Before
	public void setUp() throws Exception {
		// Every source the shadow player opens reports a 1000 ms duration and no preparation
		// delay, so playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		service = Robolectric.buildService(RadioService.class).create().get();
		// Without this, a screen binding to RadioService would get no service; with it, each bind
		// returns the same instance the test inspects.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), RadioService.class), service.onBind(null));
		waitFor(() -> !app().getFeedManager().getPopularFeeds().isEmpty());
		feeds = app().getFeedManager().getPopularFeeds();
	}

	private static String state(PlayerActivity player) {
		// The player screen's state label as text, compared against string resources rather than
		// literals.
		return ((TextView) player.findViewById(R.id.playback_state)).getText().toString();
	}

	private PlayerActivity playing(Intent intent) throws Exception {
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		waitFor(() -> state(player).equals(player.getString(R.string.state_playing)));
		assertTrue(service.isPlaying());
		return player;
	}

	@Test
	public void homeListsPopularFeedsAndTheTouchedOnePlays() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.getListView();
		assertEquals(feeds.size(), list.getAdapter().getCount());
		assertEquals(feeds.get(1), list.getAdapter().getItem(1));
		// Clicks row 1 with position 1 and id 1; the adapter's id is its position.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(feeds.get(1), started.getSerializableExtra("Feed"));
		playing(started);
		assertEquals(feeds.get(1), service.getCurrentFeed());
	}

	@Test
	public void enteringTheBackgroundStopsPlaybackForAds() throws Exception {
		PlayerActivity player = playing(new Intent(app(), PlayerActivity.class).putExtra("Feed", feeds.get(0)));
		// The broadcast the app sends once its last activity has stayed paused; idling the looper
		// lets the receivers handle it before the checks.
		app().sendBroadcast(new Intent("com.zalberel.policeradiolib.ENTERED_BACKGROUND"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isIdle());
		assertEquals(player.getString(R.string.state_stopped_for_ads), state(player));
		// Reads the private adProvider field by reflection to confirm the player screen holds an
		// interstitial provider.
		assertTrue(ReflectionHelpers.getField(player, "adProvider") instanceof InterstitialAdProvider);
	}
}
