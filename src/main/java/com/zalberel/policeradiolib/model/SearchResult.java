package com.zalberel.policeradiolib.model;

/**
 * One search match: the feed, and the name that matched, either the feed's own name or the name
 * of one of its counties.
 */
public class SearchResult {
	private Feed feed;
	private String name;

	public SearchResult(Feed feed, String name) {
		this.feed = feed;
		this.name = name;
	}

	public Feed getFeed() {
		return feed;
	}

	public String getName() {
		return name;
	}
}
