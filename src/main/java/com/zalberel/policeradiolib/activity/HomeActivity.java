/*
 * Keeps one list of popular feeds that the adapter shares, refilled from the feed manager at
 * creation and whenever a popular-feeds or breaking-news broadcast arrives. Each row looks up its
 * breaking news at bind time. A touched row passes its feed to PlayerActivity under the "Feed"
 * extra key that activity reads back.
 */
package com.zalberel.policeradiolib.activity;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalberel.policeradiolib.PoliceRadioApplication;
import com.zalberel.policeradiolib.feed.FeedManager;
import com.zalberel.policeradiolib.model.BreakingNewsInfo;
import com.zalberel.policeradiolib.model.Feed;
import com.zalberel.policeradiolib.util.TwoLineListAdapter;
import com.zalberel.policescannerradio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the popular feeds with their breaking news, and opens the player for the
 * feed touched.
 */
public class HomeActivity extends ListActivity {
	private FeedManager feedManager;
	/**
	 * The adapter holds this very list, so showFeeds refills it in place rather than replacing it.
	 */
	private List<Feed> feeds = new ArrayList<Feed>();
	private TwoLineListAdapter<Feed> adapter;
	
	private BroadcastReceiver feedsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showFeeds();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedManager = ((PoliceRadioApplication) getApplication()).getFeedManager();
		
		adapter = new TwoLineListAdapter<Feed>(this, feeds) {
			@Override
			public void bindView(Feed feed, TwoLineViewHolder holder) {
				holder.title.setText(feed.getName());
				holder.subtitle.setText(getString(R.string.feed_subtitle, feed.getGenre(), feed.getListeners()));
				// Looked up at bind time, so a news update only needs the list redrawn; with no
				// news the line is set empty.
				BreakingNewsInfo news = feedManager.getBreakingNews(feed.getId());
				holder.news.setText(news != null ? getString(R.string.feed_news, news.getCategory(), news.getVotes()) : "");
			}
		};
		setListAdapter(adapter);
		
		// Registered here and unregistered in onDestroy, so the list keeps updating while the
		// activity is paused or stopped.
		IntentFilter filter = new IntentFilter("com.zalberel.policeradiolib.POPULAR_FEEDS_CHANGED");
		filter.addAction("com.zalberel.policeradiolib.BREAKING_NEWS_UPDATED");
		registerReceiver(feedsReceiver, filter);
		showFeeds();
	}
	
	/**
	 * The license manager is told of each resume after super.onResume and of each pause before
	 * super.onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((PoliceRadioApplication) getApplication()).getLicenseManager().resumeCompat(this);
	}
	
	@Override
	protected void onPause() {
		((PoliceRadioApplication) getApplication()).getLicenseManager().pauseCompat(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(feedsReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("Feed", adapter.getItem(position));
		startActivity(intent);
	}
	
	private void showFeeds() {
		feeds.clear();
		feeds.addAll(feedManager.getPopularFeeds());
		adapter.notifyDataSetChanged();
	}
}
