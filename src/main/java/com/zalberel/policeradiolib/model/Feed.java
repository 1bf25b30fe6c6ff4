/*
 * Holds one feed's metadata as strings, plus a list of channels and a last-updated date. Being
 * Serializable lets it travel as an intent extra. Identity rests only on the id, which is why the
 * service can tell whether a requested feed is already current. The stream URL is either stored
 * directly or built from the mount.
 */
package com.zalberel.policeradiolib.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Represents a single feed and its metadata.
 */
public class Feed implements Serializable {
	private String id;
	private String status;
	private String listeners;
	private String name;
	private String description;
	private String genre;
	private String mount;
	private String bitrate;
	private String streamUrl;
	/**
	 * Created empty in the constructor and only grown through addChannel, since the getter hands
	 * out a read-only view.
	 */
	private List<County> channels;
	private Date lastUpdated;
	
	public Feed() {
		this.channels = new ArrayList<County>();
	}
	
	public String getName() {
		return name;
	}
	
	public void addChannel(County channel) {
		this.channels.add(channel);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getListeners() {
		return listeners;
	}

	public void setListeners(String listeners) {
		this.listeners = listeners;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getBitrate() {
		return bitrate;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMount() {
		return mount;
	}

	public void setMount(String mount) {
		this.mount = mount;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only ids are compared, so two feeds with the same id are equal even if their names or
		// URLs differ. A feed with a null id equals only itself.
		boolean equal = true;
		if (o != this) {
			if (o != null && o instanceof Feed) {
				String id = ((Feed) o).getId();
				if (this.id == null || !this.id.equals(id)) {
					equal = false;
				}
			} else {
				equal = false;
			}
		}
		return equal;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals: equal ids give equal hashes, and a null id falls back to the
		// identity hash.
		return this.id != null ? this.id.hashCode() : super.hashCode();
	}

	public String getStreamUrl() {
		// Without an explicit URL, the mount is appended to a fixed relay host with no separator
		// added. A restored feed stores "" when the URL was missing, and that non-null empty
		// string is returned as is.
		return streamUrl != null ? streamUrl : "http://relay.radioreference.com" + mount;
	}

	public void setStreamUrl(String url) {
		this.streamUrl = url;
	}
	
	public List<County> getChannels() {
		// This is a read-only view of the live list, so channels added later still show through
		// it.
		return Collections.unmodifiableList(channels);
	}
	
	public Date getLastUpdated() {
		return lastUpdated;
	}
}
