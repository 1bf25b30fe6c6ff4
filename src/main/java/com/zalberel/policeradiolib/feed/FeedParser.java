/*
 * Turns a feed-list XML stream into Feed objects, each with its county channels, and passes each
 * feed to the listener when its closing tag is read. parseDocument drives an XmlPullParser event
 * loop and routes start and end tags to two protected hooks that subclasses can override. The feed
 * and county being built live in fields between those calls. A listener must be set before parsing
 * because each closing feed tag calls it, and county and relay tags are read only inside an open
 * feed tag.
 */
package com.zalberel.policeradiolib.feed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.zalberel.policeradiolib.model.County;
import com.zalberel.policeradiolib.model.Feed;

class FeedParser
{
	interface FeedListener
	{
		void onFeedParsed(Feed feed);
	}

	private Feed currentFeed;
	private County currentCounty;
	private FeedListener listener;

	/**
	 * Lets subclasses read the feed currently being built.
	 */
	protected Feed getCurrentFeed()
	{
		return currentFeed;
	}
	
	public void setListener(FeedListener listener)
	{
		this.listener = listener;
	}
	
	public void parseStream(InputStream stream) throws IOException, XmlPullParserException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		// A null encoding lets the parser detect the encoding from the document.
		parser.setInput(stream, null);
		parseDocument(parser);
	}
	
	protected void handleStartTag(XmlPullParser parser)
	{
		String tagName = parser.getName();

		// The root feeds tag and any unknown tag are ignored.
		if (!"feeds".equals(tagName))
		{
			if ("feed".equals(tagName))
			{
				currentFeed = new Feed();
				currentFeed.setId(parser.getAttributeValue(null, "id"));
				currentFeed.setStatus(parser.getAttributeValue(null, "status"));
				currentFeed.setListeners(parser.getAttributeValue(null, "listeners"));
				currentFeed.setName(parser.getAttributeValue(null, "descr"));
				currentFeed.setGenre(parser.getAttributeValue(null, "genre"));
				currentFeed.setMount(parser.getAttributeValue(null, "mount"));
				currentFeed.setBitrate(parser.getAttributeValue(null, "bitrate"));
				// Initial stream URL; a later relay tag with a host overrides it.
				currentFeed.setStreamUrl(parser.getAttributeValue(null, "serializedUrl"));
			}
			else if ("county".equals(tagName))
			{
				currentCounty = new County();
				currentCounty.setId(parser.getAttributeValue(null, "ctid"));
				currentCounty.setName(parser.getAttributeValue(null, "name"));
				currentCounty.setDetails(parser.getAttributeValue(null, "countyDetails"));
				currentCounty.setStateId(parser.getAttributeValue(null, "stid"));
				currentCounty.setStateCode(parser.getAttributeValue(null, "stateCode"));
				currentCounty.setStateName(parser.getAttributeValue(null, "stateName"));
				currentCounty.setCountryCode(parser.getAttributeValue(null, "countryCode"));
				currentCounty.setCountyId(parser.getAttributeValue(null, "ctid"));
				currentCounty.setCountryId(parser.getAttributeValue(null, "coid"));

				String latStr = parser.getAttributeValue(null, "lat");
				String lonStr = parser.getAttributeValue(null, "lon");
				boolean hasLat = latStr != null && latStr.length() > 0;
				boolean hasLon = lonStr != null && lonStr.length() > 0;

				// Coordinates are set only when both values parse; otherwise the county gets none
				// and the failure is logged with the feed id.
				if (hasLat && hasLon)
				{
					try
					{
						double lat = Double.parseDouble(latStr);
						double lon = Double.parseDouble(lonStr);

						currentCounty.setLatitude(lat);
						currentCounty.setLongitude(lon);
					}
					catch (NumberFormatException e)
					{
						String coords = "(" + latStr + ", " + lonStr + ")";
						Log.w("FeedParser", "Unable to parse coordinates " + coords + " for feed: " + currentFeed.getId());
					}
				}
			}
			else if ("relay".equals(tagName))
			{
				String host = parser.getAttributeValue(null, "host");

				if (host != null && host.length() > 0)
				{
					currentFeed.setDescription(host);
					currentFeed.setStreamUrl("http://" + host + currentFeed.getMount());
				}
			}
		}
	}

	/**
	 * text holds the last text read since the most recent start tag; this base version ignores it.
	 */
	protected void handleEndTag(XmlPullParser parser, String text)
	{
		String tagName = parser.getName();

		if (!"feeds".equals(tagName))
		{
			if ("feed".equals(tagName))
			{
				// Hands over the feed with all its counties added, then drops it from the parser.
				listener.onFeedParsed(currentFeed);
				currentFeed = null;
			}
			else if ("county".equals(tagName))
			{
				// Each closing county tag attaches that county to the enclosing feed.
				currentFeed.addChannel(currentCounty);
				currentCounty = null;
			}
		}
	}
	
	public void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		// Reset so one parser instance can parse several documents.
		currentFeed = null;
		currentCounty = null;
		
		int eventType = parser.getEventType();
		String text = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					handleStartTag(parser);
					// Cleared so an end tag only sees text read after the latest start tag.
					text = null;
					break;
					
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
					
				case XmlPullParser.END_TAG:
					handleEndTag(parser, text);
					break;
			}
			
			// Other event kinds, such as the document start, fall through the switch and are
			// skipped.
			eventType = parser.next();
		}
	}
}
