/*
 * Builds each request body on the worker thread, in order: device fields, id fields, package, then
 * the subclass's fields. It then posts the body, checks the status and parses the reply. Exactly
 * one of onSuccess or onFailure is called per request, always on the executor thread.
 */
package com.tapfortap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST of JSON to the ad server's base address + path. The body holds the device and id fields,
 * the package name and what the subclass adds; the JSON answer goes to onSuccess, any failure to
 * onFailure. Requests run one after another on a single background thread.
 */
abstract class ApiRequest {

	private static final String TAG = ApiRequest.class.getName();

	/**
	 * The Java system property that holds the server's base address, read when a request is sent.
	 */
	static final String API_URL_PROPERTY = "tapfortap.api_url";
	private static final String DEFAULT_API_URL = "https://api.adsdk.example/";

	/**
	 * One thread is shared by every subclass, so requests never overlap and their callbacks run in
	 * submission order.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final String path;

	ApiRequest(String path) {
		this.path = path;
	}

	static void submit(final ApiRequest request) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				request.send();
			}
		});
	}

	static String getApiUrl() {
		return System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
	}

	/**
	 * Adds the subclass's own fields to the request body. The default adds nothing.
	 */
	JSONObject addTo(JSONObject jObject) throws JSONException {
		return jObject;
	}

	abstract void onSuccess(JSONObject jObject);

	abstract void onFailure(String message, Throwable throwable);

	private void send() {
		JSONObject answer;
		try {
			JSONObject body = new JSONObject();
			DeviceInfo.addTo(body);
			IdInfo.addTo(body);
			body.put("package", IdInfo.getPackageName());
			// Subclass fields go in last, so JSONObject.put lets them replace any common field
			// with the same key.
			addTo(body);

			TapForTapLog.d(TAG, "POST " + path + ": " + body);
			HttpURLConnection connection = (HttpURLConnection) new URL(getApiUrl() + path).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			// copyStream closes the connection's output stream once the body is written, which
			// ends the request body.
			Utils.copyStream(new ByteArrayInputStream(body.toString().getBytes("UTF-8")),
					connection.getOutputStream());

			// getResponseCode waits for the reply. Any 2xx counts as success; for example, 500
			// fails here with "The server answered 500 to ad/banner.".
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				onFailure("The server answered " + status + " to " + path + ".", null);
				return;
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			Utils.copyStream(connection.getInputStream(), response);
			// The body is decoded as UTF-8. A 2xx body that is not a JSON object lands in the
			// JSONException branch below.
			answer = new JSONObject(response.toString("UTF-8"));
		} catch (IOException e) {
			onFailure("Failed to reach the server for " + path + ": " + e.getMessage(), e);
			return;
		} catch (JSONException e) {
			onFailure("The server's answer to " + path + " is not JSON.", e);
			return;
		}
		// This call is outside the try, so an exception thrown by onSuccess is not reported as a
		// failed request.
		onSuccess(answer);
	}
}
