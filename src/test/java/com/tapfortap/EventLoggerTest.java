/*
 * Checks how EventLogger batches events. A check-in posts the pending batch to events, and the
 * tenth logged event posts the batch. A failed post puts the events back into SharedPreferences so
 * that the next run sends them. The last test checks that the LOG_LEVEL meta-data filters
 * TapForTapLog. Each test goes through initialize, which waits on the main looper until the
 * check-in reports either outcome. store reads the preferences file in which the logger keeps
 * pending events.
 */
package com.tapfortap;

import static com.tapfortap.TestHost.answer;
import static com.tapfortap.TestHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest extends HostTest {
	private boolean checkedIn;

	private final TapForTap.InitializationListener listener = new TapForTap.InitializationListener() {
		@Override
		public void onSuccess(boolean creativesUpdated) {
			checkedIn = true;
		}

		@Override
		public void onFail(String reason, Throwable throwable) {
			checkedIn = true;
		}
	};

	/**
	 * Clears checkedIn first so that runUntil waits for this call's check-in and not an earlier
	 * one; either outcome ends the wait.
	 */
	private void initialize() throws Exception {
		checkedIn = false;
		TapForTap.initialize(host.app, listener);
		runUntil(() -> checkedIn);
	}

	private SharedPreferences store() {
		return host.app.getSharedPreferences("com.tapfortap.action_logger", Context.MODE_PRIVATE);
	}

	private void logTen() throws Exception {
		for (int i = 1; i <= 10; i++) {
			// Events are stored under their millisecond timestamp.
			Thread.sleep(2);
			// Event 10 goes under the IN_APP_PURCHASE name, which the first test expects to read
			// back as In app purchase; events 1 to 9 use level names.
			EventLogger.logEvent(i == 10 ? EventLogger.Category.IN_APP_PURCHASE.getName() : "level " + i, "value " + i);
		}
	}

	@Test
	public void theTenthEventSendsTheBatch() throws Exception {
		initialize();
		// Initialization alone has already posted one batch, and that batch was empty.
		assertEquals(0, host.posts("events").get(0).getJSONArray("events").length());

		logTen();
		runUntil(() -> host.posts("events").size() == 2);
		JSONArray events = host.posts("events").get(1).getJSONArray("events");
		assertEquals(10, events.length());
		StringBuilder sent = new StringBuilder();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = new JSONObject(events.getString(i));
			sent.append(event.getString("name")).append('=').append(event.getString("value")).append(';');
		}
		// Each batch entry is itself a JSON string, parsed again above, so name and value are
		// matched as text.
		assertTrue(sent.toString(), sent.toString().contains("level 9=value 9;")
				&& sent.toString().contains("In app purchase=value 10;"));
		// A successful post leaves no events behind in the store.
		assertTrue(store().getAll().isEmpty());
	}

	@Test
	public void aFailedPostWritesTheEventsBackAndTheNextRunSendsThem() throws Exception {
		host.answers.put("events", answer(500, "{}"));
		initialize();
		logTen();
		// Index 0 is the check-in's empty batch and index 1 is the failed batch of ten, which was
		// written back as ten stored entries.
		runUntil(() -> host.posts("events").size() == 2 && store().getAll().size() == 10);

		host.answers.remove("events");
		// Clears the SDK's static flags so that initialize runs as a new launch; the third post,
		// at index 2, carries the ten saved events.
		TestHost.newRun();
		initialize();
		runUntil(() -> store().getAll().isEmpty());
		assertEquals(10, host.posts("events").get(2).getJSONArray("events").length());
	}

	@Test
	public void theLogLevelComesFromTheMetaData() throws Exception {
		host.stop();
		host = new TestHost("DEBUG");
		initialize();
		TapForTapLog.d("LevelTest", "debug message");
		assertEquals(1, ShadowLog.getLogsForTag("LevelTest").size());

		host.stop();
		host = new TestHost("ERROR");
		initialize();
		TapForTapLog.d("LevelTest", "debug message");
		// The second debug line is dropped under ERROR, so the count for the tag stays at the one
		// line logged under DEBUG.
		assertEquals(1, ShadowLog.getLogsForTag("LevelTest").size());
	}
}
