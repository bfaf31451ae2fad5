/*
 * ApiRequest for the "events" path that carries a batch of stored events and passes the outcome to
 * a listener. addTo places the event JSON strings in an array under "events"; the map's keys are
 * not sent. onSuccess and onFailure forward straight to the listener, which must not be null.
 */
package com.tapfortap;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventLoggerRequest extends ApiRequest {
	private static final String TAG = EventLoggerRequest.class.getName();

	interface ResponseListener {
		public void onSuccess();
		public void onFailure(String reason, Throwable t);
	}

	private static final String EVENT_PATH = "events";

	static void startRequest(Map<String, String> events, ResponseListener responseListener) {
		submit(new EventLoggerRequest(events, responseListener));
	}

	private final Map<String, String> events;
	private final ResponseListener responseListener;

	private EventLoggerRequest(Map<String, String> events, ResponseListener responseListener) {
		super(EVENT_PATH);
		this.events = events;
		this.responseListener = responseListener;
	}

	@Override
	protected JSONObject addTo(JSONObject json) throws JSONException {
		JSONArray eventsArray = new JSONArray();
		for (String event: events.values()) {
			// Each value is a JSON text, so the array holds strings rather than nested objects.
			eventsArray.put(event);
		}
		json.put("events", eventsArray);
		return json;
	}

	@Override
	void onSuccess(JSONObject response) {
		responseListener.onSuccess();
	}

	@Override
	void onFailure(String reason, Throwable t) {
		responseListener.onFailure(reason, t);
	}
}
