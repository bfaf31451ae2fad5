/*
 * Runs the check-in call and tells the caller's listener whether creatives were updated. If the
 * response marks the service as paused, it also calls TapForTap.disableTapForTap.
 */
package com.tapfortap;

import org.json.JSONException;
import org.json.JSONObject;

class InitializationRequest extends ApiRequest {
    private static final String TAG = InitializationRequest.class.getName();
    private static final String INITIALIZE_PATH = "check-in";
    private final TapForTap.InitializationListener responseListener;

    static void start(TapForTap.InitializationListener listener) {
        submit(new InitializationRequest(listener));
    }

    private InitializationRequest(TapForTap.InitializationListener listener) {
        super(INITIALIZE_PATH);
        responseListener = listener;
    }

    @Override
    void onSuccess(JSONObject jObject) {
        boolean creativesUpdated = false;
        try {
            // A missing "extra" object or "created" flag leaves creativesUpdated false.
            creativesUpdated = jObject.getJSONObject("extra").getBoolean("created");
        } catch (JSONException ignore) {
            // Nothing to do. Creatives not updated
        }
        try {
            // Kept in its own try block, so a missing "created" flag does not skip the pause
            // check.
            if (jObject.getJSONObject("extra").getBoolean("paused")) {
                TapForTap.disableTapForTap();
            }
        } catch (JSONException ignore) {
            // Nothing to do. Not paused
        }
        // On this path the listener is called even if both flags were missing.
        responseListener.onSuccess(creativesUpdated);
    }

    @Override
    void onFailure(String message, Throwable throwable) {
        responseListener.onFail(message, throwable);
    }
}
