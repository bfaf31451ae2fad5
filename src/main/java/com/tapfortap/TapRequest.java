/*
 * Reports one ad tap to a path built from the tap id, sending the tap coordinates as a single
 * comma-joined string. Both success and failure are only logged at debug level.
 */
package com.tapfortap;

import org.json.JSONException;
import org.json.JSONObject;

class TapRequest extends ApiRequest {
    private static final String TAG = TapRequest.class.getName();
    private static final String CLICK_PATH = "tap";
    private final String coordinates;

    private TapRequest(String tapId, String coordinates) {
        // The path is the tap path plus the id, e.g. id "42" gives "tap/42".
        super(CLICK_PATH + "/" + tapId);
        this.coordinates = coordinates;
    }

    static void start(String tapId, float x, float y) {
        // Float concatenation gives, e.g., x 10 and y 25.5 as "10.0,25.5".
        String coordinates = x + "," + y;
        submit(new TapRequest(tapId, coordinates));
    }

    @Override
    protected JSONObject addTo(JSONObject jObject) throws JSONException {
        jObject.put("coordinates", coordinates);
        return jObject;
    }

    @Override
    void onSuccess(JSONObject jObject) {
        TapForTapLog.d(TAG, "Successfully logged the tap.");
    }

    @Override
    void onFailure(String message, Throwable throwable) {
        TapForTapLog.d(TAG, "Failed to log the tap: " + message);
    }
}
