/*
 * Holds one feed's breaking-news report as plain mutable fields (feed id, category and vote
 * count), each set on its own with no checks.
 */
package com.zalberel.policeradiolib.model;

/**
 * The latest breaking-news report for one feed.
 */
public class BreakingNewsInfo {
	private String feedId;
	private String category;
	private int votes;

	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}
}
