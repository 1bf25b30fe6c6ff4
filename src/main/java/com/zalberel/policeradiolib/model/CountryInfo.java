/*
 * Maps a country code to a display name and a flag drawable for a region entry, which also carries
 * a region label and a count. Both lookups read static tables and fall back when a code is not
 * listed. The name falls back to the code itself, and the flag falls back to a generic drawable.
 * Region and count are plain stored values with no derivation.
 */
package com.zalberel.policeradiolib.model;

import com.zalberel.policescannerradio.R;

import java.util.HashMap;
import java.util.Map;

public class CountryInfo {
	/**
	 * Both tables are built once when the class loads and are shared by every instance. Their keys
	 * are exact, case-sensitive two-letter codes, and the two tables list the same twenty codes,
	 * including "UK".
	 */
	private static Map<String, String> countryNames = buildCountryNames();
	private static Map<String, Integer> flagIds = buildFlagIds();
	
	private String region;
	private String countryCode;
	/**
	 * The count is stored exactly as set; nothing here computes or checks it.
	 */
	private int count;
	
	private static Map<String, String> buildCountryNames() {
		Map<String, String> names = new HashMap<String, String>();
		
		names.put("AT", "Austria");
		names.put("AU", "Australia");
		names.put("BE", "Belgium");
		names.put("BH", "Bahrain");
		names.put("BR", "Brazil");
		names.put("CA", "Canada");
		names.put("CL", "Chile");
		names.put("DE", "Germany");
		names.put("IE", "Ireland");
		names.put("IL", "Israel");
		names.put("IT", "Italy");
		names.put("JP", "Japan");
		names.put("NL", "Netherlands");
		names.put("NZ", "New Zealand");
		names.put("NO", "Norway");
		names.put("SI", "Slovenia");
		names.put("ES", "Spain");
		names.put("CH", "Switzerland");
		names.put("UK", "United Kingdom");
		names.put("US", "United States");
		
		return names;
	}
	
	private static Map<String, Integer> buildFlagIds() {
		Map<String, Integer> ids = new HashMap<String, Integer>();
		
		ids.put("AT", R.drawable.flag_austria);
		ids.put("AU", R.drawable.flag_australia);
		ids.put("BE", R.drawable.flag_belgium);
		ids.put("BH", R.drawable.flag_bahrain);
		ids.put("BR", R.drawable.flag_brazil);
		ids.put("CA", R.drawable.flag_canada);
		ids.put("CL", R.drawable.flag_chile);
		ids.put("DE", R.drawable.flag_germany);
		ids.put("IE", R.drawable.flag_ireland);
		ids.put("IL", R.drawable.flag_israel);
		ids.put("IT", R.drawable.flag_italy);
		ids.put("JP", R.drawable.flag_japan);
		ids.put("NL", R.drawable.flag_netherlands);
		ids.put("NZ", R.drawable.flag_new_zealand);
		ids.put("NO", R.drawable.flag_norway);
		ids.put("SI", R.drawable.flag_slovenia);
		ids.put("ES", R.drawable.flag_spain);
		ids.put("CH", R.drawable.flag_switzerland);
		ids.put("UK", R.drawable.flag_uk);
		ids.put("US", R.drawable.flag_usa);
		
		return ids;
	}

	public String getRegion() {
		return region;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCountryName() {
		// An unlisted code comes back unchanged, so "FR" yields "FR". A null code yields null,
		// because HashMap accepts a null key and finds no entry for it.
		String name = countryNames.get(countryCode);
		return name != null ? name : countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public int getCount() {
		return count;
	}
	
	public int getFlagResource() {
		// Unlisted or null codes get the generic unknown-flag drawable, so callers always receive
		// a usable resource id.
		Integer id = flagIds.get(countryCode);
		return id != null ? id : R.drawable.flag_unknown;
	}
}
