/*
 * Sets up each test's app and a MockWebServer that sends every request through dispatch, which
 * records it and answers from answers or from defaults. The constructor points
 * ApiRequest.API_URL_PROPERTY at the server, fakes the device and Android ids, sets the log level
 * and resets the SDK's static flags. Tests then read what the SDK sent through posts and drive the
 * main looper with runUntil. startedActivity, webView and call let a test run a full-screen ad's
 * page by hand.
 */
package com.tapfortap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part in the tests (READ_PHONE_STATE granted, LOG_LEVEL meta-data, the server
 * setting), and a recording fake of the ad server on 127.0.0.1: check-in answers not paused, each
 * ad path a new ad, assets a page; {@link #answers} replaces the answer for a path.
 */
class TestHost extends Dispatcher {
	final Application app = RuntimeEnvironment.getApplication();
	final MockWebServer server = new MockWebServer();
	/**
	 * These collections are concurrent because dispatch runs on the server's threads while the
	 * test thread reads them.
	 */
	final List<RecordedRequest> requests = new CopyOnWriteArrayList<RecordedRequest>();
	final Map<String, MockResponse> answers = new ConcurrentHashMap<String, MockResponse>();
	/**
	 * Counts ad answers across all ad paths, so the first ad this host serves gets the suffix 1.
	 */
	private int ads = 0;

	TestHost(String logLevel) throws Exception {
		// The dispatcher is set before start, so even the first request goes through dispatch.
		server.setDispatcher(this);
		server.start();
		// Points the property named by ApiRequest.API_URL_PROPERTY at this server's root, so the
		// posts that the tests check arrive here.
		System.setProperty(ApiRequest.API_URL_PROPERTY, server.url("/").toString());
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("device-1");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		logLevel(logLevel);
		// Resets the static flags so that a test's first initialize runs as a fresh launch.
		newRun();
	}

	/**
	 * The app's LOG_LEVEL meta-data; null gives the app no meta-data at all.
	 */
	void logLevel(String logLevel) {
		Bundle metaData = null;
		if (logLevel != null) {
			metaData = new Bundle();
			metaData.putString("LOG_LEVEL", logLevel);
		}
		// Robolectric's mutable package info lets the meta-data change between calls within one
		// test.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
	}

	/**
	 * The SDK's static state outlives a Robolectric test; this starts it as a new run of the app.
	 */
	static void newRun() throws Exception {
		// Sets the private static fields through reflection; if a field is renamed,
		// getDeclaredField throws NoSuchFieldException here.
		for (String name : new String[] {"initialized", "disabled"}) {
			Field field = TapForTap.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
	}

	static MockResponse answer(int code, String body) {
		return new MockResponse.Builder().code(code).body(body).build();
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		// Drops the leading slash, so keys in answers look like check-in or ad/interstitial.
		String path = request.getUrl().encodedPath().substring(1);
		// Every request is recorded, including one answered from answers.
		requests.add(request);
		if (answers.containsKey(path)) {
			// The same MockResponse answers every request on that path until the entry is removed.
			return answers.get(path);
		} else if (path.equals("check-in")) {
			return answer(200, "{\"extra\":{\"created\":false,\"paused\":false}}");
		} else if (path.startsWith("ad/")) {
			// For ad/interstitial, the first ad gets the id interstitial-1, the next
			// interstitial-2, and so on.
			String id = path.substring(3) + "-" + (++ads);
			return answer(200, "{\"ads\":[{\"impression_id\":\"" + id + "\",\"url\":\"https://ads.example/" + id
					+ "\",\"file_url\":\"" + server.url("/images/" + id + ".png") + "\"}]}");
		}
		// An asset path is answered with a page holding that path, e.g.
		// <html>assets/1/interstitial.html</html>; any other path gets an empty JSON object.
		return answer(200, path.startsWith("assets/") ? "<html>" + path + "</html>" : "{}");
	}

	/**
	 * The bodies of the POSTs to the path, in order.
	 */
	List<JSONObject> posts(String path) {
		List<JSONObject> posts = new ArrayList<JSONObject>();
		try {
			for (RecordedRequest request : requests) {
				// Only POSTs to exactly that path count, kept in the order they arrived.
				if (request.getUrl().encodedPath().equals("/" + path) && request.getMethod().equals("POST")) {
					posts.add(new JSONObject(request.getBody().utf8()));
				}
			}
		} catch (JSONException e) {
			// A body that is not JSON fails the test.
			throw new AssertionError(e);
		}
		return posts;
	}

	/**
	 * Runs the main looper until the condition holds, failing after ten seconds.
	 */
	static void runUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling runs what background threads have posted to the main looper, so listener
			// callbacks happen on the test thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after the condition, so a condition that comes true on
			// the last pass still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The pause gives the SDK's background threads and the server time to progress.
			Thread.sleep(10);
		}
	}

	/**
	 * Waits for the activity that the SDK starts and builds it from the intent it sent.
	 */
	FullScreenAdActivity startedActivity() throws InterruptedException {
		final Intent[] started = new Intent[1];
		// A one-element array holds the intent because a lambda cannot assign a local;
		// getNextStartedActivity takes the intent off the queue, so each intent is built only
		// once.
		runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		// setup runs the activity through create, start and resume, so its views exist before the
		// test looks for the WebView.
		return Robolectric.buildActivity(FullScreenAdActivity.class, started[0]).setup().get();
	}

	static WebView webView(FullScreenAdActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Expects the WebView to be the first child of the first child of the content view; any
		// other layout gives a ClassCastException or a null.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Plays the creative page's tapfortap:// call on the activity's WebViewClient.
	 */
	static void call(FullScreenAdActivity activity, String call) {
		WebView webView = webView(activity);
		// Passes the call through shouldOverrideUrlLoading, as if the page had navigated to that
		// URL.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tapfortap://" + call);
	}

	void stop() throws IOException {
		// After close, requests to the server fail to connect, which the check-in failure test
		// relies on.
		server.close();
	}
}
