package com.zalberel.policeradiolib.feed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.model.CountryInfo;
import com.zalberel.policeradiolib.model.County;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Local copy of the feed directory: every feed with its counties, plus the time of the last
 * refresh. Writes come from the refresh thread between beginTransaction and commitTransaction;
 * queries run on the caller's thread.
 */
public class FeedDatabase extends SQLiteOpenHelper
{
	private static final String TAG = "FeedDatabase";

	private static final String DATABASE_NAME = "feeds.db";
	private static final int DATABASE_VERSION = 1;

	private SQLiteDatabase database;

	/**
	 * Opens the database at once, creating it on first use. On failure isAvailable() stays false.
	 */
	public FeedDatabase(PoliceRadioApplication app)
	{
		super(app, DATABASE_NAME, null, DATABASE_VERSION);

		try
		{
			database = getWritableDatabase();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to open feed database", e);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE feeds (id TEXT PRIMARY KEY, status TEXT, listeners TEXT, name TEXT, "
				+ "description TEXT, genre TEXT, mount TEXT, bitrate TEXT, stream_url TEXT)");
		// _id keeps the counties of a feed in the order they were added.
		db.execSQL("CREATE TABLE counties (_id INTEGER PRIMARY KEY, feed_id TEXT NOT NULL, id TEXT, "
				+ "name TEXT, details TEXT, state_id TEXT, state_code TEXT, state_name TEXT, "
				+ "country_code TEXT, county_id TEXT, country_id TEXT, latitude REAL, longitude REAL)");
		db.execSQL("CREATE INDEX counties_feed_id ON counties (feed_id)");
		db.execSQL("CREATE TABLE metadata (name TEXT PRIMARY KEY, value INTEGER)");
	}

	/**
	 * The tables only cache server data, so an upgrade starts them over and the next refresh
	 * fills them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS feeds");
		db.execSQL("DROP TABLE IF EXISTS counties");
		db.execSQL("DROP TABLE IF EXISTS metadata");
		onCreate(db);
	}

	public boolean isAvailable()
	{
		return database != null;
	}

	public void beginTransaction()
	{
		database.beginTransaction();
	}

	public void commitTransaction()
	{
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Safe to call after any failure: does nothing when no transaction is open on this thread.
	 */
	public void rollbackTransaction()
	{
		if (database.inTransaction())
			database.endTransaction();
	}

	/**
	 * Replaces any stored feed with the same id, and its counties with the feed's current ones.
	 */
	public void addFeed(Feed feed)
	{
		ContentValues values = new ContentValues();
		values.put("id", feed.getId());
		values.put("status", feed.getStatus());
		values.put("listeners", feed.getListeners());
		values.put("name", feed.getName());
		values.put("description", feed.getDescription());
		values.put("genre", feed.getGenre());
		values.put("mount", feed.getMount());
		values.put("bitrate", feed.getBitrate());
		values.put("stream_url", feed.getStreamUrl());
		database.replaceOrThrow("feeds", null, values);

		database.delete("counties", "feed_id = ?", new String[] { feed.getId() });

		for (County county : feed.getChannels())
		{
			values = new ContentValues();
			values.put("feed_id", feed.getId());
			values.put("id", county.getId());
			values.put("name", county.getName());
			values.put("details", county.getDetails());
			values.put("state_id", county.getStateId());
			values.put("state_code", county.getStateCode());
			values.put("state_name", county.getStateName());
			values.put("country_code", county.getCountryCode());
			values.put("county_id", county.getCountyId());
			values.put("country_id", county.getCountryId());

			// Without coordinates both columns stay NULL.
			if (county.hasCoordinates())
			{
				values.put("latitude", county.getLatitude());
				values.put("longitude", county.getLongitude());
			}

			database.insertOrThrow("counties", null, values);
		}
	}

	public void setLastRefreshTime(long time)
	{
		ContentValues values = new ContentValues();
		values.put("name", "last_refresh_time");
		values.put("value", time);
		database.replaceOrThrow("metadata", null, values);
	}

	/**
	 * Feeds with a county within one degree of latitude and of longitude of the point, each once.
	 */
	public List<Feed> findFeedsNear(double lat, double lon)
	{
		// The REAL columns convert the text arguments to numbers before comparing.
		String[] args = new String[] {
			String.valueOf(lat - 1), String.valueOf(lat + 1), String.valueOf(lon - 1), String.valueOf(lon + 1)
		};

		return readFeeds(database.rawQuery("SELECT * FROM feeds WHERE id IN (SELECT feed_id FROM counties "
				+ "WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?) ORDER BY name", args));
	}

	/**
	 * One result per matching feed name and per matching county name, ordered by the matched name.
	 * LIKE ignores case for ASCII letters only.
	 */
	public List<SearchResult> searchByName(String expression)
	{
		List<SearchResult> results = new ArrayList<SearchResult>();

		String pattern = toLikePattern(expression);
		Cursor cursor = database.rawQuery("SELECT feeds.*, feeds.name AS match_name FROM feeds "
				+ "WHERE feeds.name LIKE ? ESCAPE '\\' "
				+ "UNION ALL SELECT feeds.*, counties.name FROM counties JOIN feeds ON feeds.id = counties.feed_id "
				+ "WHERE counties.name LIKE ? ESCAPE '\\' "
				+ "ORDER BY match_name COLLATE NOCASE", new String[] { pattern, pattern });

		try
		{
			int matchIndex = cursor.getColumnIndexOrThrow("match_name");

			while (cursor.moveToNext())
			{
				results.add(new SearchResult(readFeed(cursor), cursor.getString(matchIndex)));
			}
		}
		finally
		{
			cursor.close();
		}

		return results;
	}

	/**
	 * Counts distinct feeds per country and state; a feed with several counties in one state
	 * counts once there.
	 */
	public List<CountryInfo> getCountryInfos()
	{
		List<CountryInfo> infos = new ArrayList<CountryInfo>();

		Cursor cursor = database.rawQuery("SELECT country_code, state_name, COUNT(DISTINCT feed_id) FROM counties "
				+ "GROUP BY country_code, state_name ORDER BY country_code, state_name", null);

		try
		{
			while (cursor.moveToNext())
			{
				CountryInfo info = new CountryInfo();
				info.setCountryCode(cursor.getString(0));
				info.setRegion(cursor.getString(1));
				info.setCount(cursor.getInt(2));
				infos.add(info);
			}
		}
		finally
		{
			cursor.close();
		}

		return infos;
	}

	public List<Feed> findFeedsByCategory(String categoryId)
	{
		return readFeeds(database.rawQuery("SELECT * FROM feeds WHERE genre = ? ORDER BY name", new String[] { categoryId }));
	}

	// Reads every row as a feed and closes the cursor.
	private List<Feed> readFeeds(Cursor cursor)
	{
		List<Feed> feeds = new ArrayList<Feed>();

		try
		{
			while (cursor.moveToNext())
			{
				feeds.add(readFeed(cursor));
			}
		}
		finally
		{
			cursor.close();
		}

		return feeds;
	}

	/**
	 * Builds the feed at the cursor's current row of the feeds table, then loads its counties.
	 */
	private Feed readFeed(Cursor cursor)
	{
		Feed feed = new Feed();
		feed.setId(getString(cursor, "id"));
		feed.setStatus(getString(cursor, "status"));
		feed.setListeners(getString(cursor, "listeners"));
		feed.setName(getString(cursor, "name"));
		feed.setDescription(getString(cursor, "description"));
		feed.setGenre(getString(cursor, "genre"));
		feed.setMount(getString(cursor, "mount"));
		feed.setBitrate(getString(cursor, "bitrate"));
		feed.setStreamUrl(getString(cursor, "stream_url"));

		Cursor counties = database.query("counties", null, "feed_id = ?", new String[] { feed.getId() }, null, null, "_id");

		try
		{
			int latitudeIndex = counties.getColumnIndexOrThrow("latitude");
			int longitudeIndex = counties.getColumnIndexOrThrow("longitude");

			while (counties.moveToNext())
			{
				County county = new County();
				county.setId(getString(counties, "id"));
				county.setName(getString(counties, "name"));
				county.setDetails(getString(counties, "details"));
				county.setStateId(getString(counties, "state_id"));
				county.setStateCode(getString(counties, "state_code"));
				county.setStateName(getString(counties, "state_name"));
				county.setCountryCode(getString(counties, "country_code"));
				county.setCountyId(getString(counties, "county_id"));
				county.setCountryId(getString(counties, "country_id"));

				if (!counties.isNull(latitudeIndex) && !counties.isNull(longitudeIndex))
				{
					county.setLatitude(counties.getDouble(latitudeIndex));
					county.setLongitude(counties.getDouble(longitudeIndex));
				}

				feed.addChannel(county);
			}
		}
		finally
		{
			counties.close();
		}

		return feed;
	}

	private static String getString(Cursor cursor, String column)
	{
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	// Escapes LIKE's wildcards so the expression matches literally anywhere in the name.
	private static String toLikePattern(String expression)
	{
		return "%" + expression.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
	}
}
