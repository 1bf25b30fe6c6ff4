package com.zalberel.policeradiolib.feed;

import android.util.Log;

import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the favorites file, which FeedWriter writes with each feed's lastUpdated time in
 * milliseconds.
 */
class FavoriteFeedParser extends FeedParser
{
	@Override
	protected void handleStartTag(XmlPullParser parser)
	{
		super.handleStartTag(parser);

		if ("feed".equals(parser.getName()))
		{
			String lastUpdated = parser.getAttributeValue(null, "lastUpdated");

			if (lastUpdated != null && lastUpdated.length() > 0)
			{
				try
				{
					getCurrentFeed().setLastUpdated(new Date(Long.parseLong(lastUpdated)));
				}
				catch (NumberFormatException e)
				{
					// A bad timestamp leaves lastUpdated null rather than dropping every favorite.
					Log.w("FavoriteFeedParser", "Unable to parse lastUpdated " + lastUpdated + " for feed: " + getCurrentFeed().getId());
				}
			}
		}
	}
}
