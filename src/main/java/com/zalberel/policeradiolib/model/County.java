/*
 * Describes one county a feed covers: names, ids and codes for the county, its state and its
 * country, plus an optional map position. Each field is a plain getter and setter pair. The two
 * coordinate setters also raise a flag, and hasCoordinates reads only those flags.
 */
package com.zalberel.policeradiolib.model;

import java.io.Serializable;

/**
 * A county covered by a feed. Serializable so it travels with its feed as an intent extra.
 */
public class County implements Serializable {
	private String id;
	private String name;
	private String details;
	private String stateId;
	private String stateCode;
	private String stateName;
	private String countryCode;
	private String countyId;
	private String countryId;
	private double latitude;
	private double longitude;
	/**
	 * Starts false and turns true on the first setLatitude call; a latitude field still at 0.0
	 * looks the same whether it was set or not, so only this flag tells them apart.
	 */
	private boolean latitudeSet;
	/**
	 * Paired with latitudeSet: hasCoordinates needs both flags, so a county given only a latitude
	 * still reports no coordinates.
	 */
	private boolean longitudeSet;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getStateId() {
		return stateId;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public String getStateCode() {
		return stateCode;
	}

	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountyId() {
		return countyId;
	}

	public void setCountyId(String countyId) {
		this.countyId = countyId;
	}

	public String getCountryId() {
		return countryId;
	}

	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
		// Nothing ever sets the flag back to false, so once a latitude is given the county keeps
		// it, even if the value given is 0.0.
		this.latitudeSet = true;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
		this.longitudeSet = true;
	}

	public boolean hasCoordinates() {
		// 0.0 is a valid coordinate, so the flags, not the values, tell whether one was set.
		return latitudeSet && longitudeSet;
	}
}
