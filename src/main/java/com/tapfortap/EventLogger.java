/*
 * Buffers named events as JSON strings in private SharedPreferences and sends them in batches
 * through EventLoggerRequest. logEvent stores one event, then sends the whole buffer once it holds
 * BUFFER_SIZE entries; initialize sends whatever is stored, regardless of count. Sent entries are
 * removed before the request and written back if it fails, so a failed send loses nothing. All
 * preference access goes through sharedPreferencesLock.
 */
package com.tapfortap;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class EventLogger {

	private static final String TAG = EventLogger.class.getName();

	private static final String SHARED_PREFERENCES_NAME = "com.tapfortap.action_logger";
	private static final int BUFFER_SIZE = 10;

	private static SharedPreferences sharedPreferences;
	private static final Object sharedPreferencesLock = new Object();

	public enum Category {
		IN_APP_PURCHASE("In app purchase");

		private final String name;

		private Category(String name) {
			this.name = name;
		}

		String getName() {
			return name;
		}
	}

	static void initialize(Context context) {
		sharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// Forced, so events already stored are sent at start even when fewer than ten.
		sendLoggedActions(true);
	}

	public static void logEvent(Category category, String value) {
		logEvent(category.getName(), value);
	}

	public static void logEvent(String category, String value) {
		synchronized (sharedPreferencesLock) {
			JSONObject eventJson = new JSONObject();
			String timestamp = String.valueOf(System.currentTimeMillis());

			try {
				eventJson.put("timestamp", timestamp);
				eventJson.put("name", category);
				eventJson.put("value", value);
			} catch (JSONException e) {
				TapForTapLog.d(TAG, "Failed to addTo action.", e);
				return;
			}
			// The key is the millisecond timestamp, with a count added when an event logged in the
			// same millisecond already holds it.
			String key = timestamp;
			for (int i = 1; sharedPreferences.contains(key); i++) {
				key = timestamp + "-" + i;
			}
			// commit writes synchronously, so the count that sendLoggedActions reads next includes
			// this event.
			sharedPreferences.edit().putString(key, eventJson.toString()).commit();
		}

		// Called outside the lock because sendLoggedActions takes the lock itself.
		sendLoggedActions(false);
	}

	private static void sendLoggedActions(boolean force) {
		final Map<String, String> events = new HashMap<String, String>();
		synchronized (sharedPreferencesLock) {
			Map<String, ?> all = sharedPreferences.getAll();

			// E.g. with 9 stored events and force false nothing is sent; the 10th logEvent sends
			// all 10.
			if (!(force || all.size() >= BUFFER_SIZE)) {
				return;
			}

			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Copying and removing under one lock means a concurrent logEvent lands either in this
			// batch or after it, never removed unsent; every value is a String because logEvent
			// stores only strings.
			for (Map.Entry<String, ?> entry: sharedPreferences.getAll().entrySet()) {
				events.put(entry.getKey(), (String) entry.getValue());
				editor.remove(entry.getKey());
			}
			editor.commit();
		}

		EventLoggerRequest.startRequest(events, new EventLoggerRequest.ResponseListener() {
			@Override
			public void onSuccess() {
				TapForTapLog.v(TAG, "onSuccess");
			}

			@Override
			public void onFailure(String reason, Throwable t) {
				synchronized(sharedPreferencesLock) {
					SharedPreferences.Editor editor = sharedPreferences.edit();

					for (Map.Entry<String, String> entry: events.entrySet()) {
						// The same keys are restored, so failed events rejoin the buffer next to
						// any logged in the meantime.
						editor.putString(entry.getKey(), entry.getValue());
					}

					editor.commit();
				}
			}
		});
	}
}
