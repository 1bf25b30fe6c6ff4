/*
 * writeFeeds opens a UTF-8 serializer on the caller's stream and writes a feeds root with one feed
 * element per list entry, each with its counties nested inside, then flushes. Every value passes
 * through writeAttribute, which omits nulls, so an absent field stays absent when read back.
 */
package com.zalberel.policeradiolib.feed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import com.zalberel.policeradiolib.model.County;
import com.zalberel.policeradiolib.model.Feed;

/**
 * Writes feeds in the XML layout that FeedParser reads, so a saved list parses back into equal
 * feeds. The stream URL is written as serializedUrl, so no relay element is needed.
 */
public class FeedWriter
{
	/**
	 * Leaves the stream open; the caller closes it.
	 */
	public void writeFeeds(List<Feed> feeds, OutputStream stream) throws IOException
	{
		XmlSerializer serializer;

		// A factory failure becomes an unchecked FeedException, so the method declares only
		// IOException.
		try
		{
			serializer = XmlPullParserFactory.newInstance().newSerializer();
		}
		catch (XmlPullParserException e)
		{
			throw new FeedException("Failed to create XML serializer", e);
		}

		serializer.setOutput(stream, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "feeds");

		for (Feed feed : feeds)
		{
			writeFeed(serializer, feed);
		}

		serializer.endTag(null, "feeds");
		serializer.endDocument();
		// Flushing pushes buffered output to the stream, which stays open here.
		serializer.flush();
	}

	private void writeFeed(XmlSerializer serializer, Feed feed) throws IOException
	{
		serializer.startTag(null, "feed");
		writeAttribute(serializer, "id", feed.getId());
		writeAttribute(serializer, "status", feed.getStatus());
		writeAttribute(serializer, "listeners", feed.getListeners());
		// Attribute names follow the parsed layout, not the model: the name goes under descr.
		writeAttribute(serializer, "descr", feed.getName());
		writeAttribute(serializer, "genre", feed.getGenre());
		writeAttribute(serializer, "mount", feed.getMount());
		writeAttribute(serializer, "bitrate", feed.getBitrate());
		writeAttribute(serializer, "serializedUrl", feed.getStreamUrl());

		// Only feeds with a time get lastUpdated, written as milliseconds since the epoch for
		// FavoriteFeedParser's Long.parseLong; a Date of 1500 ms becomes "1500".
		if (feed.getLastUpdated() != null)
			writeAttribute(serializer, "lastUpdated", String.valueOf(feed.getLastUpdated().getTime()));

		// Counties are written in the feed's list order.
		for (County county : feed.getChannels())
		{
			writeCounty(serializer, county);
		}

		serializer.endTag(null, "feed");
	}

	private void writeCounty(XmlSerializer serializer, County county) throws IOException
	{
		serializer.startTag(null, "county");
		// FeedParser reads both the county id and the county number from ctid.
		writeAttribute(serializer, "ctid", county.getId());
		writeAttribute(serializer, "name", county.getName());
		writeAttribute(serializer, "countyDetails", county.getDetails());
		writeAttribute(serializer, "stid", county.getStateId());
		writeAttribute(serializer, "stateCode", county.getStateCode());
		writeAttribute(serializer, "stateName", county.getStateName());
		writeAttribute(serializer, "countryCode", county.getCountryCode());
		writeAttribute(serializer, "coid", county.getCountryId());

		// Latitude and longitude are written together or not at all.
		if (county.hasCoordinates())
		{
			// Double.toString round-trips exactly through Double.parseDouble.
			writeAttribute(serializer, "lat", String.valueOf(county.getLatitude()));
			writeAttribute(serializer, "lon", String.valueOf(county.getLongitude()));
		}

		serializer.endTag(null, "county");
	}

	private void writeAttribute(XmlSerializer serializer, String name, String value) throws IOException
	{
		// A null value leaves the attribute out rather than writing a placeholder.
		if (value != null)
			serializer.attribute(null, name, value);
	}
}
