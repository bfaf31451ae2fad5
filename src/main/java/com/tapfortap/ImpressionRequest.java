/*
 * Sends a list of ad impression ids to the impressions path through ApiRequest.submit. It only
 * logs the outcome at debug level.
 */
package com.tapfortap;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ImpressionRequest extends ApiRequest {
    private static final String TAG = ImpressionRequest.class.getName();
    private static final String IMPRESSION_PATH = "impressions";
    private final List<String> impressionIds;

    static void start(List<String> impressionIds) {
        submit(new ImpressionRequest(impressionIds));
    }

    private ImpressionRequest(List<String> impressionIds) {
        super(IMPRESSION_PATH);
        this.impressionIds = impressionIds;
    }

    @Override
    JSONObject addTo(JSONObject jObject) throws JSONException {
        // The list becomes a JSON array, e.g. ids a and b give "impression_ids":["a","b"].
        jObject.put("impression_ids", new JSONArray(impressionIds));
        return jObject;
    }

    @Override
    void onSuccess(JSONObject jObject) {
        TapForTapLog.d(TAG, "Successfully logged impressions.");
    }

    @Override
    void onFailure(String message, Throwable throwable) {
        TapForTapLog.d(TAG, "Failed to log impressions: " + message);
    }
}
