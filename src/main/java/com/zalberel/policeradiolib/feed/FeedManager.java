/*
 * Keeps the app's feed data: a database of all feeds refreshed from the server, an in-memory list
 * of popular feeds, a favorites list stored in a private XML file, and a map of breaking-news
 * reports keyed by feed id. Network work runs in AsyncTasks. Their results are applied in
 * onPostExecute on the UI thread, where the refreshing flags are cleared, broadcasts are sent, and
 * the next refresh of new and popular feeds is posted to the Handler twelve hours out. Feed XML is
 * streamed through FeedParser, whose listener receives each feed as its closing tag is read.
 * Construction deletes old cache files and calls start, which begins every refresh and loads
 * favorites.
 */
package com.zalberel.policeradiolib.feed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.model.BreakingNewsInfo;
import com.zalberel.policeradiolib.model.CountryInfo;
import com.zalberel.policeradiolib.model.County;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.SearchResult;
import com.zalberel.policeradiolib.task.AsyncTaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class FeedManager {

	private static final String TAG = "FeedManager";
	
	private PoliceRadioApplication app;
	private FeedDatabase database;
	
	/**
	 * Each flag is set when its task is launched and cleared in that task's onPostExecute.
	 */
	private boolean refreshingNewFeeds;
	private boolean refreshingPopularFeeds;
	private boolean refreshingBreakingNews;
	private boolean started;
	/**
	 * Wall-clock millis of the last successful breaking-news load; it starts at 0, so the first
	 * staleness check finds the data stale.
	 */
	private long lastBreakingNewsUpdate;
	
	/**
	 * Refreshes replace these references rather than editing the lists, except favoriteFeeds,
	 * which addFavorite and removeFavorite change in place.
	 */
	private List<Feed> popularFeeds;
	private List<Feed> favoriteFeeds;
	private Map<String, BreakingNewsInfo> breakingNews;
	
	/**
	 * Created on the constructing thread, so delayed refreshes run on that thread's looper.
	 */
	private Handler handler;
	
	/**
	 * Reruns refreshNewFeeds. It is reposted 720 minutes after each new-feed refresh finishes.
	 */
	private Runnable newFeedsRefresher = new Runnable()
	{
		public void run()
		{
			refreshNewFeeds();
		}
	};

	/**
	 * Reruns refreshPopularFeeds; it is reposted twelve hours after each popular-feed refresh
	 * finishes.
	 */
	private Runnable popularFeedsRefresher = new Runnable()
	{
		public void run()
		{
			refreshPopularFeeds();
		}
	};
	
	public FeedManager(PoliceRadioApplication app)
	{
		this.app = app;
		this.handler = new Handler();
		
		// Deletes leftover feed cache files in the app files directory before loading anything.
		clearOldCacheFiles();
		
		popularFeeds = new ArrayList<Feed>();
		favoriteFeeds = new ArrayList<Feed>();
		breakingNews = new HashMap<String, BreakingNewsInfo>();
		database = new FeedDatabase(app);

		// start launches the async refreshes but reads favorites synchronously, so the constructor
		// returns with favorites loaded while other data is still arriving.
		start();
	}
	
	// Distance to the nearest county with coordinates; MAX_VALUE if the feed has no county list
	private double minDistanceToFeed(Feed feed, double lat, double lon)
	{
		double minDistanceSquared = Double.MAX_VALUE;
		List<County> channels = feed.getChannels();

		if (channels != null)
		{
			for (int i = 0, count = channels.size(); i < count; i++)
			{
				County channel = channels.get(i);

				if (!channel.hasCoordinates())
					continue;

				// Plain Euclidean distance in degrees with no earth curvature; for example,
				// differences of 3 and 4 give 9 + 16 = 25, so the distance is 5.
				double channelDLat = lat - channel.getLatitude();
				double channelDLon = lon - channel.getLongitude();
				double channelDistanceSquared = channelDLat * channelDLat + channelDLon * channelDLon;

				if (channelDistanceSquared < minDistanceSquared)
				{
					minDistanceSquared = channelDistanceSquared;
				}
			}
		}

		// A list with no county that has coordinates leaves the minimum at MAX_VALUE and returns
		// its square root, which still exceeds any real distance.
		return channels != null ? Math.sqrt(minDistanceSquared) : Double.MAX_VALUE;
	}
	
	/**
	 * Checks the response and streams its body through a FeedParser, so feeds reach the listener
	 * while the download is still in progress. Failures are thrown as FeedException, which is
	 * unchecked because parseResponse declares nothing.
	 */
	private ResponseHandler<Boolean> createFeedResponseHandler(final FeedParser.FeedListener listener)
	{
		return new ResponseHandler<Boolean>()
		{
			public Boolean parseResponse(HttpResponse response)
			{
				int statusCode = response.getStatusLine().getStatusCode();
				
				// Integer division accepts any 2xx code: 204 / 100 is 2, while 301 / 100 is 3 and
				// throws.
				if (statusCode / 100 != 2)
					throw new FeedException("Bad HTTP status code: " + statusCode, null);
				
				HttpEntity entity = response.getEntity();
				
				if (entity == null)
					throw new FeedException("Missing HTTP response entity", null);
				
				InputStream stream;
				
				try
				{
					stream = entity.getContent();
				}
				catch (Exception e)
				{
					throw new FeedException("Failed to get HTTP response", e);
				}

				try
				{
					FeedParser parser = new FeedParser();
					parser.setListener(listener);
					parser.parseStream(stream);
					closeStream(stream);
					return true;
				}
				catch (XmlPullParserException e)
				{
					throw new FeedException("Failed to parse response as XML", e);
				}
				catch (IOException e)
				{
					throw new FeedException("I/O exception while parsing XML response", e);
				}
			}

			// The HttpClient calls this; the result is true whenever no exception is thrown.
			public Boolean handleResponse(HttpResponse response)
			{
				return parseResponse(response);
			}
		};
	}
	
	private void deleteCacheFile(File file)
	{
		if (file != null && file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				Log.w(TAG, "Failed to delete old feed cache file: " + file.getName(), e);
			}
		}
	}
	
	/**
	 * Swallows close failures so cleanup in finally blocks cannot mask the original error.
	 */
	private void closeStream(InputStream stream)
	{
		try
		{
			if (stream != null)
				stream.close();
		}
		catch (Exception ignored)
		{
		}
	}

	private void closeStream(OutputStream stream)
	{
		try
		{
			if (stream != null)
				stream.close();
		}
		catch (Exception ignored)
		{
		}
	}
	
	private void loadFeedsFromUrl(String url, FeedParser.FeedListener listener)
	{
		// Uses a fresh client for each request; the finally block shuts its connection manager
		// down on success and on failure.
		HttpClient client = new DefaultHttpClient();
		try
		{
			HttpGet get = new HttpGet(url);
			get.setHeader("User-Agent", "Example-PSR/" + app.getVersionName());
			client.execute(get, createFeedResponseHandler(listener));
		}
		catch (ClientProtocolException e)
		{
			throw new FeedException("HTTP request failed", e);
		}
		catch (IOException e)
		{
			throw new FeedException("HTTP connection failed", e);
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}
	
	private void loadBreakingNews(String url)
	{
		// doInBackground swallows every error and returns null, which onPostExecute treats as a
		// reason to keep the old map.
		AsyncTask<Void, Void, Map<String, BreakingNewsInfo>> task = new AsyncTask<Void, Void, Map<String, BreakingNewsInfo>>()
		{
			@Override
			protected Map<String, BreakingNewsInfo> doInBackground(Void... params)
			{
				Map<String, BreakingNewsInfo> breakingNews = null;
				
				try
				{
					breakingNews = fetchBreakingNewsFromServer(url);
				}
				catch (Exception e)
				{
					Log.w(TAG, "Failed to load breaking news from server", e);
				}
				
				return breakingNews;
			}
	
			@Override
			protected void onPostExecute(Map<String, BreakingNewsInfo> result)
			{
				if (result != null)
				{
					// The whole map is replaced, so a feed-specific request drops any reports that
					// are not in its result.
					breakingNews = result;
					app.sendBroadcast(new Intent("com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED"));
					
					// Set only on success, so after a failed load the next
					// refreshBreakingNewsIfStale call retries at once.
					lastBreakingNewsUpdate = System.currentTimeMillis();
					
					if (app.isDebugLoggingEnabled())
						Log.d(TAG, "Successfully updated breaking news, found " + result.size() + " reports");
				}
				
				// Cleared on both paths so a failure does not block later refreshes.
				refreshingBreakingNews = false;
			}
		};

		// Set before execution so calls arriving before the task finishes are skipped by
		// refreshBreakingNewsIfStale.
		refreshingBreakingNews = true;
		AsyncTaskExecutor.executeCompat(task, new Void[0]);
	}
	
	private Map<String, BreakingNewsInfo> fetchBreakingNewsFromServer(String url)
	{
		try
		{
			HttpGet get = new HttpGet(url);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// Uses the app's shared client, unlike loadFeedsFromUrl. BasicResponseHandler returns
			// the body as a string and throws for a status of 300 or above.
			String response = app.getHttpClient().execute(get, responseHandler);
			return parseBreakingNews(response);
		}
		catch (ClientProtocolException e)
		{
			throw new FeedException("HTTP request failed", e);
		}
		catch (IOException e)
		{
			throw new FeedException("HTTP connection failed", e);
		}
		catch (JSONException e)
		{
			throw new FeedException("Failed to parse JSON for breaking news", e);
		}
	}
	
	/**
	 * Expects an object with a BreakingNewsInfo array whose items carry feedId, category and votes
	 * as strings; for example, votes "12" becomes 12. A later item with the same feedId replaces
	 * the earlier one. A non-numeric votes value throws NumberFormatException, which is not a
	 * JSONException and passes through to the background task's catch.
	 */
	private Map<String, BreakingNewsInfo> parseBreakingNews(String response) throws JSONException
	{
		JSONObject obj = new JSONObject(response);
		
		JSONArray array = obj.getJSONArray("BreakingNewsInfo");
		Map<String, BreakingNewsInfo> breakingNews = new HashMap<String, BreakingNewsInfo>();

		for (int i = 0; i < array.length(); i++)
		{
			JSONObject scan = array.getJSONObject(i);
			String feedId = scan.getString("feedId");
			
			BreakingNewsInfo info = new BreakingNewsInfo();
			info.setFeedId(feedId);
			info.setCategory(scan.getString("category"));
			info.setVotes(Integer.parseInt(scan.getString("votes")));
			
			breakingNews.put(feedId, info);
		}
		
		return breakingNews;
	}
	
	/**
	 * A missing file leaves the list as it is. Feeds are collected in a local list and assigned
	 * only after the whole file parses, so a corrupt file keeps the previous favorites.
	 */
	private void loadFavorites()
	{
		File file = app.getFileStreamPath("favorite_feeds.xml");

		if (file.exists())
		{
			FileInputStream stream = null;

			try
			{
				stream = new FileInputStream(file);
				final List<Feed> favoriteFeeds = new ArrayList<Feed>();
				
				FeedParser parser = new FavoriteFeedParser();
				parser.setListener(new FeedParser.FeedListener()
				{
					public void onFeedParsed(Feed feed)
					{
						favoriteFeeds.add(feed);
					}
				});
				
				parser.parseStream(stream);
				this.favoriteFeeds = favoriteFeeds;
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to load favorite feeds", e);
			}
			finally
			{
				closeStream(stream);
			}
		}
	}
	
	/**
	 * Private mode overwrites the file, so the whole list is rewritten on every change.
	 */
	private void saveFavorites()
	{
		FeedWriter writer = new FeedWriter();
		FileOutputStream stream = null;

		try
		{
			stream = app.openFileOutput("favorite_feeds.xml", Context.MODE_PRIVATE);
			writer.writeFeeds(favoriteFeeds, stream);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to store favorite feeds", e);
		}
		finally
		{
			closeStream(stream);
		}
	}
	
	/**
	 * Removes cached_feeds.xml and every tmp_feeds_*.xml file in the app files directory.
	 */
	private void clearOldCacheFiles()
	{
		File dir = app.getFilesDir();
		deleteCacheFile(new File(dir, "cached_feeds.xml"));

		for (File file : dir.listFiles(new FilenameFilter() {
			public boolean accept(File root, String name)
			{
				return name.startsWith("tmp_feeds_") && name.endsWith(".xml");
			}
		}))
		{
			deleteCacheFile(file);
		}
	}
	
	/**
	 * An unavailable database returns before any task is created, so no follow-up refresh is
	 * posted either.
	 */
	private void refreshNewFeeds()
	{
		if (!database.isAvailable())
		{
			Log.w(TAG, "Skipping refresh of new feeds because database is not available");
			return;
		}

		Log.d(TAG, "Started refreshing new feeds");
		// Captured before the download and later stored as the last refresh time, so the recorded
		// time marks when fetching began.
		final long startTime = System.currentTimeMillis();
		
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				try
				{
					// Feeds are written to the database in batches of 100
					final List<Feed> buffer = new ArrayList<Feed>(100);

					loadFeedsFromUrl(app.getFeedsUrl(), new FeedParser.FeedListener() {
						public void onFeedParsed(Feed feed)
						{
							buffer.add(feed);

							// With 250 feeds, two full batches of 100 are written here and the
							// remaining 50 are written after the download ends.
							if (buffer.size() == 100)
							{
								database.beginTransaction();
								
								for (Feed eachFeed : buffer)
								{
									database.addFeed(eachFeed);
								}

								database.commitTransaction();
								buffer.clear();
							}
						}
					});
					
					if (buffer.size() > 0)
					{
						database.beginTransaction();
						
						for (Feed eachFeed : buffer)
						{
							database.addFeed(eachFeed);
						}
						
						database.commitTransaction();
						buffer.clear();
					}
					
					// Runs only after every batch is written, so a failed download does not
					// advance the last refresh time.
					database.beginTransaction();
					database.setLastRefreshTime(startTime);
					database.commitTransaction();
					
					return true;
				}
				catch (Exception e)
				{
					Log.w(TAG, "Failed to load new feeds from server", e);
					// Rolls back a batch transaction that the failure may have left open.
					database.rollbackTransaction();
				}
				
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				// Runs whether or not the refresh succeeded; removing callbacks first keeps at
				// most one pending rerun. 720 minutes times 60000 is 43,200,000 ms, twelve hours,
				// which fits in an int.
				refreshingNewFeeds = false;
				handler.removeCallbacks(newFeedsRefresher);
				handler.postDelayed(newFeedsRefresher, 720 /* minutes */ * 60000);
				Log.d(TAG, "Finished refreshing new feeds, elapsed time = " + (System.currentTimeMillis() - startTime) + " ms");
			}
		};

		refreshingNewFeeds = true;
		AsyncTaskExecutor.executeCompat(task, new Void[0]);
	}
	
	private void refreshPopularFeeds()
	{
		// Collects all feeds before returning, so a failure partway through the download discards
		// the partial list.
		AsyncTask<Void, Void, List<Feed>> task = new AsyncTask<Void, Void, List<Feed>>()
		{
			@Override
			protected List<Feed> doInBackground(Void... params)
			{
				List<Feed> popularFeeds = null;
				
				try
				{
					final List<Feed> buffer = new ArrayList<Feed>();

					loadFeedsFromUrl(app.getPopularFeedsUrl(), new FeedParser.FeedListener() {
						public void onFeedParsed(Feed feed)
						{
							buffer.add(feed);
						}
					});

					popularFeeds = buffer;
				}
				catch (Exception e)
				{
					Log.w(TAG, "Failed to load popular feeds from server", e);
				}
				
				return popularFeeds;
			}
	
			@Override
			protected void onPostExecute(List<Feed> result)
			{
				if (result != null)
					popularFeeds = result;

				refreshingPopularFeeds = false;
				// Broadcast even after a failure, when the list is unchanged, so receivers learn
				// that refreshing has ended.
				app.sendBroadcast(new Intent("com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED"));
				handler.removeCallbacks(popularFeedsRefresher);
				handler.postDelayed(popularFeedsRefresher, 720 /* minutes */ * 60000);
			}
		};

		refreshingPopularFeeds = true;
		AsyncTaskExecutor.executeCompat(task, new Void[0]);
	}
	
	/**
	 * Returns a read-only view of the current list. A later refresh swaps in a new list, so an
	 * earlier view keeps showing the old data.
	 */
	public List<Feed> getPopularFeeds()
	{
		return Collections.unmodifiableList(popularFeeds);
	}
	
	/**
	 * Read-only view of the live favorites list, which addFavorite and removeFavorite change in
	 * place.
	 */
	public List<Feed> getFavoriteFeeds()
	{
		return Collections.unmodifiableList(favoriteFeeds);
	}
	
	public List<Feed> getFeedsNear(final double lat, final double lon)
	{
		// Copies the database result so it can be sorted nearest first; each comparison recomputes
		// both feeds' nearest-county distances.
		ArrayList<Feed> nearbyFeeds = new ArrayList<Feed>(database.findFeedsNear(lat, lon));

		Collections.sort(nearbyFeeds, new Comparator<Feed>() {
			public int compare(Feed lhs, Feed rhs)
			{
				double minDistanceLHS = minDistanceToFeed(lhs, lat, lon);
				double minDistanceRHS = minDistanceToFeed(rhs, lat, lon);
				
				// Equal distances, such as two feeds without county lists, compare as 0.
				return minDistanceLHS < minDistanceRHS ? -1 : (minDistanceLHS == minDistanceRHS ? 0 : 1);
			}
		});

		return nearbyFeeds;
	}

	public boolean isDatabaseReady()
	{
		return database.isAvailable();
	}
	
	public List<SearchResult> searchByName(String expression)
	{
		return database.searchByName(expression);
	}
	
	public List<CountryInfo> getCountryInfos()
	{
		return database.getCountryInfos();
	}
	
	public List<Feed> findFeedsByCategory(String categoryId)
	{
		return database.findFeedsByCategory(categoryId);
	}
	
	public void addFavorite(Feed feed)
	{
		// Duplicates are detected with Feed.equals; a new favorite is stamped with the current
		// time and the whole list is saved.
		if (!favoriteFeeds.contains(feed))
		{
			feed.setLastUpdated(new Date());
			favoriteFeeds.add(feed);
			saveFavorites();
		}
	}
	
	public void removeFavorite(Feed feed)
	{
		// Clears the stamp and rewrites the file even when the feed was not a favorite.
		feed.setLastUpdated(null);
		favoriteFeeds.remove(feed);
		saveFavorites();
	}
	
	public BreakingNewsInfo getBreakingNews(String feedId)
	{
		return breakingNews.get(feedId);
	}
	
	public boolean isStarted()
	{
		return started;
	}

	public boolean isPopularRefreshing()
	{
		return refreshingPopularFeeds;
	}
	
	/**
	 * Returns true only when a load was started. Loads are skipped within 60 seconds of the last
	 * success and while one is in flight.
	 */
	public boolean refreshBreakingNewsIfStale()
	{
		long elapsed = System.currentTimeMillis() - lastBreakingNewsUpdate;

		if (refreshingBreakingNews || elapsed < 60 * 1000)
		{
			if (app.isDebugLoggingEnabled())
				Log.d(TAG, "Skipping breaking news refresh, elapsed time = " + elapsed);
			
			return false;
		}
		
		loadBreakingNews(app.getBreakingNewsUrl());
		return true;
	}
	
	/**
	 * Bypasses both the 60-second throttle and the in-flight check.
	 */
	public void refreshBreakingNews(String feedId, String dir)
	{
		loadBreakingNews(app.getFeedBreakingNewsUrl(feedId, dir));
	}
	
	/**
	 * Resets only in-memory data; pending handler reruns and the database are left as they are,
	 * and start reloads everything.
	 */
	public void clearData()
	{
		popularFeeds = new ArrayList<Feed>();
		favoriteFeeds = new ArrayList<Feed>();
		breakingNews = new HashMap<String, BreakingNewsInfo>();
		started = false;
	}
	
	/**
	 * The three refreshes run asynchronously while loadFavorites reads the file on the calling
	 * thread, so started becomes true before the network results arrive.
	 */
	public void start()
	{
		refreshPopularFeeds();
		refreshNewFeeds();
		refreshBreakingNewsIfStale();		
		loadFavorites();
		started = true;
	}
}
