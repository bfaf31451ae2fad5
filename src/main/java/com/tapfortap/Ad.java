/*
 * Wraps a parsed ad-server answer and reads fields out of its ads array on demand. Nothing is
 * checked at construction, so a missing key or an empty array only shows up as a JSONException
 * from whichever getter first touches it.
 */
package com.tapfortap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to an ad request: {"ads":[{"impression_id","url","file_url"}, ...]}. The
 * "first" getters read ads[0].
 */
class Ad {

	private final JSONObject jObject;

	Ad(JSONObject jObject) {
		this.jObject = jObject;
	}

	String getAdAsString() {
		return jObject.toString();
	}

	String getAdsAsString() throws JSONException {
		return getAds().toString();
	}

	List<String> getImpressionIds() throws JSONException {
		JSONArray ads = getAds();
		List<String> impressionIds = new ArrayList<String>();
		for (int i = 0; i < ads.length(); i++) {
			// There is one id per ad, in array order. A single ad without impression_id fails the
			// whole list, not just its own entry.
			impressionIds.add(ads.getJSONObject(i).getString("impression_id"));
		}
		return impressionIds;
	}

	String getFirstImpressionId() throws JSONException {
		return getFirstAd().getString("impression_id");
	}

	String getFirstUrl() throws JSONException {
		return getFirstAd().getString("url");
	}

	String getFirstFileUrl() throws JSONException {
		return getFirstAd().getString("file_url");
	}

	private JSONArray getAds() throws JSONException {
		return jObject.getJSONArray("ads");
	}

	private JSONObject getFirstAd() throws JSONException {
		// Index 0 of an empty or missing array throws, so all three first getters fail the same
		// way on an answer with no ads.
		return getAds().getJSONObject(0);
	}
}
