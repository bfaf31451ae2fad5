package com.tapfortap;

import static com.tapfortap.TestHost.answer;
import static com.tapfortap.TestHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapForTapTest {
	private TestHost host;
	private final List<String> results = new ArrayList<String>();

	private final TapForTap.InitializationListener listener = new TapForTap.InitializationListener() {
		@Override
		public void onSuccess(boolean withInternet) {
			results.add("success");
		}

		@Override
		public void onFail(String reason, Throwable throwable) {
			results.add("fail: " + reason);
		}
	};

	@Before
	public void setUp() throws Exception {
		host = new TestHost("ERROR");
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	@Test
	public void initializeChecksInWithTheDeviceAndIdFields() throws Exception {
		TapForTap.initialize(host.app, listener);
		runUntil(() -> !results.isEmpty());

		assertEquals("[success]", results.toString());
		JSONObject checkIn = host.posts("check-in").get(0);
		for (String field : new String[] {"class", "make", "model", "resolution", "system", "version"}) {
			assertTrue(field, checkIn.has(field));
		}
		assertEquals("device-1", checkIn.getString("device_id"));
		assertEquals("android-1", checkIn.getString("android_id"));
		assertTrue(checkIn.has("mac_address"));
		assertEquals(host.app.getPackageName(), checkIn.getString("package"));
	}

	@Test
	public void aPausedAnswerMakesTheNextAdRequestFail() throws Exception {
		host.answers.put("check-in", answer(200, "{\"extra\":{\"created\":false,\"paused\":true}}"));
		TapForTap.initialize(host.app, listener);
		runUntil(() -> !results.isEmpty());
		assertEquals("[success]", results.toString());

		AdRequest.start("ad/interstitial", new AdRequest.ResponseListener() {
			@Override
			public void onSuccess(Ad ad) {
				results.add("ad");
			}

			@Override
			public void onFailure(String reason, Throwable e) {
				results.add("ad failed: " + reason);
			}
		});
		assertEquals("[success, ad failed: TapForTap is disabled.]", results.toString());
		assertTrue(host.posts("ad/interstitial").isEmpty());
	}

	@Test
	public void anErrorStatusAnAnswerThatIsNotJsonAndNoServerReachOnFail() throws Exception {
		host.answers.put("check-in", answer(500, "{}"));
		TapForTap.initialize(host.app, listener);
		runUntil(() -> results.size() == 1);
		assertEquals("fail: The server answered 500 to check-in.", results.get(0));

		host.answers.put("check-in", answer(200, "<html>maintenance</html>"));
		TapForTap.initialize(host.app, listener);
		runUntil(() -> results.size() == 2);
		assertEquals("fail: The server's answer to check-in is not JSON.", results.get(1));

		host.stop();
		TapForTap.initialize(host.app, listener);
		runUntil(() -> results.size() == 3);
		assertTrue(results.get(2), results.get(2).startsWith("fail: Failed to reach the server for check-in"));
	}
}
