package com.tapfortap;

import static com.tapfortap.TestHost.answer;
import static com.tapfortap.TestHost.call;
import static com.tapfortap.TestHost.runUntil;
import static com.tapfortap.TestHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import mockwebserver3.MockResponse;
import mockwebserver3.SocketEffect;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends HostTest {

	/**
	 * Records each callback as a word, with the error added for a failure, so the whole order of
	 * calls can be compared as one string.
	 */
	private final Interstitial.InterstitialListener listener = new Interstitial.InterstitialListener() {
		@Override
		public void interstitialOnReceive(Interstitial interstitial) {
			events.add("receive");
		}

		@Override
		public void interstitialOnFail(Interstitial interstitial, String error, Throwable throwable) {
			events.add("fail: " + error);
		}

		@Override
		public void interstitialOnShow(Interstitial interstitial) {
			events.add("show");
		}

		@Override
		public void interstitialOnTap(Interstitial interstitial) {
			events.add("tap");
		}

		@Override
		public void interstitialOnDismiss(Interstitial interstitial) {
			events.add("dismiss");
		}
	};

	@Test
	public void loadShowImpressionTapAndDismiss() throws Exception {
		Interstitial interstitial = Interstitial.create(host.app, listener);
		runUntil(() -> events.contains("receive"));
		assertTrue(interstitial.isReadyToShow());
		// The check-in fetched the creative pages off the main thread, before the ad request.
		assertTrue(host.requests.stream().anyMatch(r -> r.getTarget().matches("/assets/\\d+/interstitial.html")));

		interstitial.show();
		Intent intent = shadowOf(host.app).peekNextStartedActivity();
		assertEquals("interstitial", intent.getStringExtra(FullScreenAd.FULL_SCREEN_AD_TYPE));
		// The impression is not yet logged when the activity is launched; the page logs it later
		// through logImpression.
		assertFalse(intent.getBooleanExtra(FullScreenAd.IMPRESSION_LOGGED, true));
		JSONObject ad = new JSONObject(intent.getStringExtra(FullScreenAd.FULL_SCREEN_AD)).getJSONArray("ads")
				.getJSONObject(0);
		// TestHost numbers ads per host, so the first interstitial request gets the id
		// interstitial-1.
		assertEquals("interstitial-1", ad.getString("impression_id"));

		FullScreenAdActivity activity = host.startedActivity();
		WebView webView = webView(activity);
		String page = shadowOf(webView).getLastLoadedUrl();
		// The page is the copy cached under the app's cache dir, not a remote URL.
		assertTrue(page, page.startsWith("file://" + host.app.getCacheDir()) && page.endsWith("interstitial.html"));
		assertEquals("<html>assets/", new String(Files.readAllBytes(new File(page.substring(7)).toPath())).substring(0, 13));

		call(activity, "getData");
		String data = shadowOf(webView).getLastLoadedUrl();
		// getData makes the activity load a javascript: URL that passes the view size and the ad
		// JSON to setData.
		assertTrue(data, data.startsWith("javascript:setData({ dimensions : { width : ")
				&& data.endsWith("ads : [" + ad + "]})"));

		call(activity, "logImpression");
		// Waits for both the interstitialOnShow callback and the impression post, which arrive
		// from different threads.
		runUntil(() -> events.contains("show") && !host.posts("impressions").isEmpty());
		assertEquals("[\"interstitial-1\"]", host.posts("impressions").get(0).getJSONArray("impression_ids").toString());

		call(activity, "tap?tap_id=interstitial-1&x_coordinate=12.5&y_coordinate=40&url="
				+ "https%3A%2F%2Fads.example%2Finterstitial-1");
		runUntil(() -> events.contains("tap") && !host.posts("tap/interstitial-1").isEmpty());
		// The y value 40 comes back as 40.0 because the coordinates are parsed as numbers before
		// they are joined.
		assertEquals("12.5,40.0", host.posts("tap/interstitial-1").get(0).getString("coordinates"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The url parameter arrives URL-encoded and is decoded before the browser intent is
		// started.
		assertEquals("https://ads.example/interstitial-1", view.getDataString());

		call(activity, "dismiss");
		runUntil(() -> events.contains("dismiss"));
		assertTrue(activity.isFinishing());
		assertEquals("[receive, show, tap, dismiss]", events.toString());
	}

	@Test
	public void aFailedAdRequestGivesOnFail() throws Exception {
		host.answers.put("ad/interstitial", answer(404, "{}"));
		Interstitial interstitial = Interstitial.create(host.app, listener);
		runUntil(() -> !events.isEmpty());
		// The message names both the status and the path that the SDK requested.
		assertEquals("[fail: The server answered 404 to ad/interstitial.]", events.toString());
		assertFalse(interstitial.isReadyToShow());
	}

	@Test
	public void showBeforeAnAdIsReadyShowsItAsSoonAsItArrives() throws Exception {
		Interstitial.create(host.app, listener).show();
		// No activity starts while the ad is still loading; startedActivity then waits for the one
		// launched when the ad arrives.
		assertEquals(null, shadowOf(host.app).peekNextStartedActivity());
		FullScreenAdActivity activity = host.startedActivity();
		assertEquals("interstitial", activity.getIntent().getStringExtra(FullScreenAd.FULL_SCREEN_AD_TYPE));
	}

	@Test
	public void aJavascriptErrorWritesVersionZeroEndsTheShowAndFails() throws Exception {
		Interstitial interstitial = Interstitial.create(host.app, listener);
		runUntil(() -> events.contains("receive"));
		interstitial.show();
		FullScreenAdActivity activity = host.startedActivity();

		// Feeds the WebChromeClient an error-level console message, as a failing page would.
		shadowOf(webView(activity)).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("setData is not defined", "interstitial.html", 3, ConsoleMessage.MessageLevel.ERROR));
		runUntil(() -> events.size() == 2);
		assertEquals("fail: Javascript error", events.get(1));
		assertTrue(activity.isFinishing());
		// After the error, the asset version file in the files dir holds 0.
		File version = new File(host.app.getFilesDir(), "com.tapfortap.asset_version");
		assertEquals("0", new String(Files.readAllBytes(version.toPath())));
	}

	@Test
	public void aPageCutOffMidwayIsNotKeptAndIsFetchedAgain() throws Exception {
		Interstitial.create(host.app, listener);
		runUntil(() -> events.contains("receive"));
		String url = host.server.url("/assets/1/interstitial.html").toString();
		// Sends 2000 x's in 256-byte chunks and shuts the connection down during the body, so the
		// download stops partway; the answer is set only after the ad loaded, so the earlier
		// fetches got the normal page.
		host.answers.put("assets/1/interstitial.html", new MockResponse.Builder().chunkedBody("<html>" + "x".repeat(2000), 256)
				.onResponseBody(SocketEffect.ShutdownConnection.INSTANCE).build());
		try {
			// DiskCache.get downloads the URL and returns a local file path; the cut-off download
			// must end in an IOException.
			DiskCache.get(url);
			fail("a page cut off midway was kept");
		} catch (IOException expected) {
		}
		host.answers.put("assets/1/interstitial.html", answer(200, "<html>whole</html>"));
		// The second get returns the whole page, so none of the cut-off body was kept under that
		// URL.
		assertEquals("<html>whole</html>", new String(Files.readAllBytes(new File(DiskCache.get(url)).toPath())));
	}

	@Test
	public void decodeUrlAndLoadUrl() {
		Map<String, String> params = URIUtils.decodeUrl("a=1&b=x%20y&flag");
		// A key without = maps to an empty value and %20 decodes to a space; the TreeMap sorts the
		// keys for a stable string.
		assertEquals("{a=1, b=x y, flag=}", new TreeMap<String, String>(params).toString());

		// loadUrl refuses null, web and tapfortap URLs, returning false and starting nothing.
		for (String url : new String[] {null, "http://a.example/", "https://a.example/", "tapfortap://back"}) {
			assertFalse(url, URIUtils.loadUrl(host.app, url));
		}
		assertEquals(null, shadowOf(host.app).getNextStartedActivity());

		assertTrue(URIUtils.loadUrl(host.app, "market://details?id=com.example"));
		Intent market = shadowOf(host.app).getNextStartedActivity();
		assertEquals("market://details?id=com.example", market.getDataString());
		// Started from the application context, the intent carries FLAG_ACTIVITY_NEW_TASK, which
		// Android requires when starting an activity from outside an activity.
		assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		assertTrue(URIUtils.loadUrl(activity, "tel:555"));
		// Started from an activity, the same kind of call adds no new-task flag.
		assertEquals(0, shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
