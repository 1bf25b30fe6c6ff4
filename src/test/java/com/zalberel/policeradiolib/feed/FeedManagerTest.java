package com.zalberel.policeradiolib.feed;

import static com.zalberel.policeradiolib.TestSupport.app;
import static com.zalberel.policeradiolib.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.zalberel.policeradiolib.TestSupport;
import com.zalberel.policeradiolib.model.CountryInfo;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.SearchResult;
import com.zalberel.policeradiolib.standin.StandInServer;
import com.zalberel.policescannerradio.R;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedManagerTest extends TestSupport {
	private static final String POPULAR = "com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED";

	/**
	 * Reads a private boolean field of the manager by name, for the refresh flags that have no
	 * public getter.
	 */
	private static boolean busy(FeedManager m, String name) throws Exception {
		Field f = FeedManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(m);
	}

	/** Waits until every refresh of m has run its onPostExecute. */
	private static void settle(FeedManager m) throws Exception {
		// All three must be false together; waiting on one refresh alone could let another post
		// its results into a later assertion.
		waitFor(() -> !m.isPopularRefreshing() && !busy(m, "refreshingNewFeeds") && !busy(m, "refreshingBreakingNews"));
	}

	private static FeedManager settled() throws Exception {
		FeedManager m = app().getFeedManager();
		settle(m);
		return m;
	}

	/** The 720-minute reruns of the popular and the full refresh. */
	private static void rerun(FeedManager m) throws Exception {
		// Moves the looper clock forward and fires the delayed messages due within 720 minutes,
		// which starts both refreshes; settle then waits for their background work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(720));
		settle(m);
	}

	private static StandInServer server() {
		return app().getServer();
	}

	/**
	 * Builds a document of n feeds with ids genre0, genre1 and so on, each with one county in
	 * state S of the given country. With broken set, an unclosed <x> comes after the last feed, so
	 * the document fails only after all n feeds were read; for example feeds(2, "P", "US", true)
	 * gives P0 and P1 and then the bad tag.
	 */
	private static String feeds(int n, String genre, String country, boolean broken) {
		StringBuilder s = new StringBuilder("<feeds>");
		for (int i = 0; i < n; i++)
			s.append("<feed id='").append(genre).append(i).append("' descr='F").append(i).append("' genre='").append(genre)
					.append("' mount='/m'><county name='C' stateName='S' countryCode='").append(country).append("'/></feed>");
		return s.append(broken ? "<x></feeds>" : "</feeds>").toString();
	}

	private static List<String> ids(List<Feed> feeds) {
		List<String> ids = new ArrayList<>();
		for (Feed f : feeds)
			ids.add(f.getId());
		return ids;
	}

	private static long popularBroadcasts() {
		return shadowOf(app()).getBroadcastIntents().stream().filter(i -> POPULAR.equals(i.getAction())).count();
	}

	/**
	 * Opens the feeds database read-only and reads the last refresh time from the metadata table,
	 * or null when that row is missing.
	 */
	private static Long refreshTime() {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("feeds.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT value FROM metadata WHERE name = 'last_refresh_time'", null)) {
			return c.moveToFirst() ? c.getLong(0) : null;
		}
	}

	@Test
	public void popularFeedsKeepTheOldListWhenAFetchFails() throws Exception {
		FeedManager m = settled();
		List<String> top = asList("10204", "10101", "20958", "40511", "10377", "10419", "30143", "10564");
		assertEquals(top, ids(m.getPopularFeeds()));
		// One broadcast from the startup refresh; each rerun below adds one more even when the
		// list is kept.
		assertEquals(1, popularBroadcasts());

		// A server error for every /audio/ path: the popular list stays as it was, yet the change
		// broadcast still goes out.
		server().override("/audio/", 500, "down");
		rerun(m);
		assertEquals(top, ids(m.getPopularFeeds()));
		assertEquals(2, popularBroadcasts());

		// A malformed document with three readable feeds also leaves the old list in place, so the
		// partly read list does not replace it.
		server().override("/audio/", 200, feeds(3, "P", "US", true));
		rerun(m);
		assertEquals(top, ids(m.getPopularFeeds()));
		assertEquals(3, popularBroadcasts());
	}

	@Test
	public void fullRefreshCommitsBatchesOf100AndTheTimeLast() throws Exception {
		FeedManager m = settled();
		// The startup refresh has finished by now, so the row exists; unboxing a null here would
		// throw.
		long first = refreshTime();
		server().override("/audio/", 200, feeds(250, "Gen", "US", false));
		rerun(m);
		// All 250 feeds are stored: two full batches of 100 and a final one of 50.
		assertEquals(250, m.findFeedsByCategory("Gen").size());
		long second = refreshTime();
		assertTrue(second > first);

		// Broken after 150 feeds: the first batch stays, the time does not move.
		server().override("/audio/", 200, feeds(150, "Bad", "US", true));
		rerun(m);
		// 150 feeds were parsed before the error, but only the first full batch of 100 had been
		// committed, and the other 50 were lost with the failure.
		assertEquals(100, m.findFeedsByCategory("Bad").size());
		assertEquals(second, (long) refreshTime());
	}

	@Test
	public void feedsNearAPlaceNearestFirstWithinOneDegree() throws Exception {
		// Only two feeds lie within one degree of (40.5, -74.4), and 10419 comes first because it
		// is the nearer one.
		assertEquals(asList("10419", "10204"), ids(settled().getFeedsNear(40.5, -74.4)));
	}

	@Test
	public void searchMatchesFeedAndCountyNamesIgnoringCase() throws Exception {
		FeedManager m = settled();
		List<String> got = new ArrayList<>();
		// Mixed-case input shows that matching ignores case.
		for (SearchResult r : m.searchByName("new YORK"))
			got.add(r.getName() + "/" + r.getFeed().getId());
		// The same feed appears twice, once for a county name and once for its own name, in this
		// order.
		assertEquals(asList("New York/10204", "New York City Fire Dispatch/10204"), got);
		// '%' is a LIKE wildcard in SQL, and here it matches nothing, so the input is not used as
		// a pattern.
		assertTrue(m.searchByName("%").isEmpty());
	}

	@Test
	public void countryOverviewNamesFlagsAndCounts() throws Exception {
		FeedManager m = settled();
		// Adds one feed with country code ZZ, a code the overview has no name or flag for.
		server().override("/audio/", 200, feeds(1, "X", "ZZ", false));
		rerun(m);
		List<String> got = new ArrayList<>();
		for (CountryInfo c : m.getCountryInfos())
			got.add(c.getCountryName() + "/" + c.getRegion() + "/" + c.getCount() + "/" + c.getFlagResource());
		// Each entry reads country/region/count/flag. The unknown code ZZ is shown as its code,
		// with region S and the unknown flag, and it sorts after the named countries here.
		String us = "United States/";
		int usa = R.drawable.flag_usa;
		assertEquals(asList("Australia/New South Wales/1/" + R.drawable.flag_australia, "Canada/Ontario/1/" + R.drawable.flag_canada,
				"United Kingdom/England/1/" + R.drawable.flag_uk, us + "California/1/" + usa, us + "Illinois/1/" + usa,
				us + "New Jersey/1/" + usa, us + "New York/1/" + usa, us + "Texas/1/" + usa, "ZZ/S/1/" + R.drawable.flag_unknown), got);
	}

	@Test
	public void feedsByCategoryComeFromTheDatabase() throws Exception {
		List<Feed> ps = settled().findFeedsByCategory("Public Safety");
		// This exact order is expected; it is not ascending by id.
		assertEquals(asList("10204", "10101", "10564", "20958"), ids(ps));
		// Channels hold the feed's counties; the first feed's second channel is Kings.
		assertEquals("Kings", ps.get(0).getChannels().get(1).getName());
		assertEquals(server().url("/sf_pd"), ps.get(1).getStreamUrl());
		assertEquals(37.7749, ps.get(1).getChannels().get(0).getLatitude(), 0);
		// A county stored without coordinates comes back with hasCoordinates false.
		assertFalse(ps.get(2).getChannels().get(0).hasCoordinates());
	}

	@Test
	public void favoritesSurviveARestart() throws Exception {
		FeedManager m = settled();
		Feed a = m.getPopularFeeds().get(0), b = m.getPopularFeeds().get(1);
		m.addFavorite(a);
		// A second Feed object with the same id as a; adding it still leaves one favorite.
		m.addFavorite(m.findFeedsByCategory("Public Safety").get(0)); // the same id again
		m.addFavorite(b);
		m.removeFavorite(b);
		assertEquals(asList("10204"), ids(m.getFavoriteFeeds()));
		// Removing a favorite clears its last-updated value, and adding one sets it.
		assertNull(b.getLastUpdated());
		assertNotNull(a.getLastUpdated());

		// A fresh manager reads the favorites back from the database, together with their update
		// time, stream url and both channels.
		FeedManager again = new FeedManager(app());
		settle(again);
		Feed f = again.getFavoriteFeeds().get(0);
		assertEquals(asList("10204"), ids(again.getFavoriteFeeds()));
		assertEquals(a.getLastUpdated(), f.getLastUpdated());
		assertEquals(a.getStreamUrl(), f.getStreamUrl());
		assertEquals(2, f.getChannels().size());
	}

	@Test
	public void breakingNewsRefreshVoteAndClear() throws Exception {
		FeedManager m = settled();
		assertEquals(12, m.getBreakingNews("10101").getVotes());
		assertEquals("Structure Fire", m.getBreakingNews("10204").getCategory());
		assertNull(m.getBreakingNews("10377"));
		// Returns false right after the startup refresh.
		assertFalse(m.refreshBreakingNewsIfStale());

		// An up vote on 10204; the server's reply sets its votes to 8.
		m.refreshBreakingNews("10204", "up");
		settle(m);
		assertEquals(8, m.getBreakingNews("10204").getVotes());

		// A failed vote keeps the previous news unchanged.
		server().override("/breakingnews", 500, "down");
		m.refreshBreakingNews("10204", "up");
		settle(m);
		assertEquals(8, m.getBreakingNews("10204").getVotes());

		// A successful reply replaces the whole table, so 10101, which is absent from it, is gone.
		server().override("/breakingnews", 200, "{\"BreakingNewsInfo\":[{\"feedId\":\"10377\",\"category\":\"c\",\"votes\":\"1\"}]}");
		m.refreshBreakingNews("10377", "up");
		settle(m);
		assertNull(m.getBreakingNews("10101"));
		assertEquals(1, m.getBreakingNews("10377").getVotes());

		m.addFavorite(m.getPopularFeeds().get(0));
		// One call empties the popular feeds, the favorites and the breaking news.
		m.clearData();
		assertTrue(m.getPopularFeeds().isEmpty());
		assertTrue(m.getFavoriteFeeds().isEmpty());
		assertNull(m.getBreakingNews("10377"));
	}

	@Test
	public void parserSkipsBadCoordinatesAndPrefersARelayHost() throws Exception {
		// Waiting first means none of the app's own refreshes runs during this parse.
		settled(); // no refresh of this app left running
		List<Feed> got = new ArrayList<>();
		FeedParser p = new FeedParser();
		// Collects each parsed feed in document order.
		p.setListener(got::add);
		p.parseStream(new ByteArrayInputStream(("<feeds><feed id='1' mount='/a' serializedUrl='http://s/a'>"
				+ "<county name='X' lat='north' lon='2'/><relay host='h:8'/></feed>"
				+ "<feed id='2' mount='/b' serializedUrl='http://s/b'/>"
				+ "<feed id='3' mount='/c' serializedUrl='http://s/c'><relay host=''/></feed></feeds>").getBytes(StandardCharsets.UTF_8)));
		assertEquals(asList("1", "2", "3"), ids(got));
		assertEquals("X", got.get(0).getChannels().get(0).getName());
		// 'north' is not a number, so the county keeps its name but gets no coordinates, and the
		// feed is still parsed.
		assertFalse(got.get(0).getChannels().get(0).hasCoordinates());
		// A relay host replaces the host of serializedUrl and keeps its path: h:8 plus /a.
		assertEquals("http://h:8/a", got.get(0).getStreamUrl());
		assertEquals("http://s/b", got.get(1).getStreamUrl());
		// An empty relay host is ignored and serializedUrl is used unchanged.
		assertEquals("http://s/c", got.get(2).getStreamUrl());
	}
}
