package com.zalberel.policeradiolib.feed;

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

			if (lastUpdated != null)
				getCurrentFeed().setLastUpdated(new Date(Long.parseLong(lastUpdated)));
		}
	}
}
