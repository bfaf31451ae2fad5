/*
 * Specializes ApiRequest for ad fetches. start checks the disabled flag and then queues the
 * request on ApiRequest's single worker. The body gains the device orientation, and the answer is
 * wrapped in an Ad and handed to the listener on that worker thread, not on the main thread.
 */
package com.tapfortap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for ads on a path such as "ad/interstitial" and hands the answer on as an Ad.
 */
class AdRequest extends ApiRequest {

	interface ResponseListener {
		void onSuccess(Ad ad);
		void onFailure(String reason, Throwable e);
	}

	private final ResponseListener responseListener;

	static void start(String path, ResponseListener responseListener) {
		// Once the server has paused the SDK, every ad request fails at once.
		if (TapForTap.isDisabled()) {
			responseListener.onFailure("TapForTap is disabled.", null);
			return;
		}
		// Nothing is sent here; the body, including orientation, is built later on the worker
		// thread.
		submit(new AdRequest(path, responseListener));
	}

	private AdRequest(String path, ResponseListener responseListener) {
		super(path);
		this.responseListener = responseListener;
	}

	@Override
	JSONObject addTo(JSONObject jObject) throws JSONException {
		// This is read when send runs on the worker, so it reflects the orientation at send time,
		// not at start.
		jObject.put("orientation", DeviceInfo.getOrientation());
		return jObject;
	}

	@Override
	void onSuccess(JSONObject jObject) {
		responseListener.onSuccess(new Ad(jObject));
	}

	@Override
	void onFailure(String message, Throwable throwable) {
		responseListener.onFailure(message, throwable);
	}
}
