/*
 * Checks TapForTap.initialize: the check-in body and its id fields, and how LOG_LEVEL meta-data
 * sets TapForTapLog's level. It also checks that a paused check-in disables ad requests, and the
 * failure messages for an error status, a body that is not JSON and an unreachable server. The
 * listener appends success or the failure reason to events, and each test waits on that list with
 * runUntil.
 */
package com.tapfortap;

import static com.tapfortap.TestHost.answer;
import static com.tapfortap.TestHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TapForTapTest extends HostTest {

	private final TapForTap.InitializationListener listener = new TapForTap.InitializationListener() {
		@Override
		public void onSuccess(boolean creativesUpdated) {
			events.add("success");
		}

		@Override
		public void onFail(String reason, Throwable throwable) {
			events.add("fail: " + reason);
		}
	};

	@Test
	public void initializeChecksInWithTheDeviceAndIdFields() throws Exception {
		TapForTap.initialize(host.app, listener);
		runUntil(() -> !events.isEmpty());

		assertEquals("[success]", events.toString());
		JSONObject checkIn = host.posts("check-in").get(0);
		for (String field : new String[] {"class", "make", "model", "resolution", "system", "version"}) {
			assertTrue(field, checkIn.has(field));
		}
		// TestHost set the telephony device id and ANDROID_ID to these values and granted
		// READ_PHONE_STATE, so both ids can be read.
		assertEquals("device-1", checkIn.getString("device_id"));
		assertEquals("android-1", checkIn.getString("android_id"));
		assertTrue(checkIn.has("mac_address"));
		assertEquals(host.app.getPackageName(), checkIn.getString("package"));
	}

	@Test
	public void offLogsNothingAndAnUnknownOrMissingLevelIsError() throws Exception {
		// OFF drops even an error line; LOUD is not a known level, so the level becomes ERROR, the
		// warning is dropped and the error is kept.
		host.logLevel("OFF");
		TapForTapLog.initialize(host.app);
		TapForTapLog.e("level", "off");
		host.logLevel("LOUD");
		TapForTapLog.initialize(host.app);
		TapForTapLog.w("level", "unknown, dropped");
		TapForTapLog.e("level", "unknown");

		// With no meta-data at all, TapForTap.initialize also leaves the level at ERROR, so the
		// tag ends up with only the error lines from LOUD and from no meta-data.
		host.logLevel(null);
		TapForTap.initialize(host.app, listener);
		runUntil(() -> !events.isEmpty());
		assertEquals("[success]", events.toString());
		TapForTapLog.e("level", "none");
		assertEquals("[unknown, none]", ShadowLog.getLogsForTag("level").stream()
				.map(item -> item.msg).collect(Collectors.toList()).toString());
	}

	@Test
	public void aPausedAnswerMakesTheNextAdRequestFail() throws Exception {
		host.answers.put("check-in", answer(200, "{\"extra\":{\"created\":false,\"paused\":true}}"));
		TapForTap.initialize(host.app, listener);
		runUntil(() -> !events.isEmpty());
		assertEquals("[success]", events.toString());

		AdRequest.start("ad/interstitial", new AdRequest.ResponseListener() {
			@Override
			public void onSuccess(Ad ad) {
				events.add("ad");
			}

			@Override
			public void onFailure(String reason, Throwable e) {
				events.add("ad failed: " + reason);
			}
		});
		// The failure is reported during start itself, without running the looper, and no ad
		// request reaches the server.
		assertEquals("[success, ad failed: TapForTap is disabled.]", events.toString());
		assertTrue(host.posts("ad/interstitial").isEmpty());
	}

	@Test
	public void anErrorStatusAnAnswerThatIsNotJsonAndNoServerReachOnFail() throws Exception {
		host.answers.put("check-in", answer(500, "{}"));
		TapForTap.initialize(host.app, listener);
		// The same listener serves all three calls and each call adds one outcome, so the waits
		// count up 1, 2, 3.
		runUntil(() -> events.size() == 1);
		assertEquals("fail: The server answered 500 to check-in.", events.get(0));

		host.answers.put("check-in", answer(200, "<html>maintenance</html>"));
		TapForTap.initialize(host.app, listener);
		runUntil(() -> events.size() == 2);
		assertEquals("fail: The server's answer to check-in is not JSON.", events.get(1));

		// With the server closed, the connection itself fails.
		host.stop();
		TapForTap.initialize(host.app, listener);
		runUntil(() -> events.size() == 3);
		assertTrue(events.get(2), events.get(2).startsWith("fail: Failed to reach the server for check-in"));
	}
}
