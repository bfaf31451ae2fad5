/*
 * Drives one full-screen ad slot for app walls or interstitials: loads an ad, shows it in
 * FullScreenAdActivity and relays that activity's broadcasts to a listener on the main looper.
 * load initializes TapForTap, whose success callback fetches an ad through AdRequest unless one is
 * already waiting. A fetched ad waits in nextAd with readyToShow set; showAd moves it into ad,
 * starts the activity and registers a receiver for that impression's events. A show with nothing
 * ready, or while an ad is on screen, sets showWhenReady to show later.
 */
package com.tapfortap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.json.JSONException;

class FullScreenAd {

	private static final String TAG = FullScreenAd.class.getName();

	static final String FULL_SCREEN_AD_TYPE = "com.tapfortap.full_screen_ad_type";
	static final String FULL_SCREEN_AD = "com.tapfortap.full_screen_ad";
	static final String IMPRESSION_LOGGED = "com.tapfortap.full_screen_impression_logged";
	static final String FULL_SCREEN_AD_EVENT_FILTER = "com.tapfortap.full_screen_ad_event";

	enum FullScreenAdType {
		APP_WALL("app-wall"),
		INTERSTITIAL("interstitial");

		private final String type;

		private FullScreenAdType(String type) {
			this.type = type;
		}

		String getType() {
			return type;
		}
	}

	interface ResponseListener {
		void fullScreenOnReceive();
		void fullScreenOnFail(String reason, Throwable e);
		void fullScreenOnShow();
		void fullScreenOnTap();
		void fullScreenOnDismiss();
	}

	static FullScreenAd create(Context context, String path, String type, ResponseListener responseListener) {
		return new FullScreenAd(context, path, type, responseListener);
	}

	private final ResponseListener responseListener;
	private final TapForTap.InitializationListener initializeResponseListener;

	private final Context context;
	private final BroadcastReceiver receiver;
	private final String path;
	private final String type;
	private final IntentFilter filter;

	/**
	 * The ad on screen; the receiver matches broadcasts against its first impression id.
	 */
	private Ad ad;
	/**
	 * The loaded ad waiting to be shown; only meaningful while readyToShow is true.
	 */
	private Ad nextAd;
	private boolean readyToShow = false;
	/**
	 * Set when a show could not happen yet; the next successful fetch or the dismiss of the
	 * current ad clears it and retries showAd.
	 */
	private boolean showWhenReady = false;
	private boolean showing = false;
	/**
	 * Keeps a second AdRequest from starting while one is running.
	 */
	private boolean loading = false;
	/**
	 * Whether showAd starts fetching the next ad right after taking the waiting one.
	 */
	private boolean loadNext = false;

	private FullScreenAd(Context context, String path, String type,
					     ResponseListener responseListener) {

		this.responseListener = responseListener;
		// Application context, since it is used for registerReceiver and startActivity well beyond
		// any one screen.
		this.context = context.getApplicationContext();
		this.path = path;
		this.type = type;

		initializeResponseListener = getInitializeResponseListener();

		this.receiver = new FullScreenAdReceiver();
		this.filter = new IntentFilter();
		this.filter.addAction(FullScreenAd.FULL_SCREEN_AD_EVENT_FILTER);
	}

	void load() {
		// Loading goes through initialization; its onSuccess either fetches an ad or reports the
		// one already waiting.
		TapForTap.initialize(context, initializeResponseListener);
	}

	void show() {
		loadNext = false;
		showAd();
	}

	void showAndLoadNext() {
		loadNext = true;
		showAd();
	}

	boolean isReadyToShow() {
		return readyToShow;
	}

	public static final String AD_NOT_DISMISSED_WARNING = "You have called show before the previous ad was dismissed." +
			" This will cause a new ad to be shown as soon as it soon it is downloaded and the previous ad is dismissed." +
			" Use the InterstitialAd.ResponseListener to make sure you are showing ads when you intend to.";

	public static final String AD_NOT_LOADED_WARNING = "You have called show before a new ad is ready." +
			" This will cause an ad to show as soon as it is downloaded. This may cause ads to show at an undesirable" +
			" time if the user has poor network connectivity. Check isReadyToShow or use the InterstitialAd" +
			".ResponseListener to make sure you are showing ads when you intend to.";

	void showAd() {
		TapForTapLog.d(TAG, "Starting to show a full screen ad.");
		// E.g. an ad loaded and nothing on screen: nextAd moves into ad and the activity starts;
		// if no ad is ready or one is showing, the else branch waits instead.
		if (readyToShow && !showing) {
			TapForTapLog.d(TAG, "Showing a full screen ad.");
			showing = true;
			readyToShow = false;
			ad = nextAd;
			if (loadNext) {
				// The new fetch fills only nextAd, so ad, which the receiver still matches
				// against, is untouched.
				load();
			}
			// Registered on each show and unregistered on dismiss or error.
			context.registerReceiver(receiver, filter);

			Intent intent = new Intent(context, FullScreenAdActivity.class);
			intent.putExtra(FullScreenAd.FULL_SCREEN_AD_TYPE, type);
			intent.putExtra(FullScreenAd.FULL_SCREEN_AD, ad.getAdAsString());
			intent.putExtra(FullScreenAd.IMPRESSION_LOGGED, false);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// NEW_TASK is required because the activity is started from the application context,
			// not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		} else {
			TapForTapLog.d(TAG, "No full screen ad ready to show, loading a new one.");
			if (showing) {
				TapForTapLog.w(TAG, AD_NOT_DISMISSED_WARNING);
			} else {
				TapForTapLog.w(TAG, AD_NOT_LOADED_WARNING);
			}
			// E.g. show before any load: the flag is set, load fetches, and onSuccess calls
			// showAd. If an ad is on screen, the flag waits for its dismiss.
			showWhenReady = true;
			load();
		}
	}

	void getFullScreenAd() {
		TapForTapLog.d(TAG, "Getting a full screen ad.");
		// A second call during a fetch just returns; the pending onSuccess still honors
		// showWhenReady.
		if (loading) {
			TapForTapLog.d(TAG, "Already loading a full screen ad.");
			return;
		}

		loading = true;

		AdRequest.start(path, new AdRequest.ResponseListener() {
			@Override
			public void onSuccess(Ad ad) {
				nextAd = ad;

				loading = false;
				readyToShow = true;
				postOnReceive();

				// If an ad is still on screen, this showAd takes its else branch and sets
				// showWhenReady again, so the new ad waits for the dismiss.
				if (showWhenReady) {
					showWhenReady = false;
					showAd();
				}
			}

			@Override
			public void onFailure(String reason, Throwable e) {
				TapForTapLog.e(TAG, "Failed to get a full screen ad: " + reason);
				loading = false;
				// A pending showWhenReady stays set and is acted on by the next successful fetch.
				readyToShow = false;
				postOnFail(reason, e);
			}
		});
	}

	private TapForTap.InitializationListener getInitializeResponseListener() {
		return new TapForTap.InitializationListener() {
			@Override
			public void onSuccess(boolean creativesUpdated) {
				// An ad already waiting is reported again instead of fetching another, so repeated
				// loads keep one ad.
				if (readyToShow) {
					postOnReceive();
				} else {
					getFullScreenAd();
				}
			}

			@Override
			public void onFail(String reason, Throwable e) {
				postOnFail("Failed to initialize: " + reason, e);
			}
		};
	}

	private void postOnReceive() {
		// Each listener callback is posted to the main looper, whatever thread the event arrived
		// on.
		Utils.postToMainLooper(new Runnable() {
			@Override
			public void run() {
				responseListener.fullScreenOnReceive();
			}
		});
	}

	private void postOnFail(final String reason, final Throwable e) {
		Utils.postToMainLooper(new Runnable() {
			@Override
			public void run() {
				responseListener.fullScreenOnFail(reason, e);
			}
		});
	}

	private void postOnShow() {
		Utils.postToMainLooper(new Runnable() {
			@Override
			public void run() {
				responseListener.fullScreenOnShow();
			}
		});
	}

	private void postOnTap() {
		Utils.postToMainLooper(new Runnable() {
			@Override
			public void run() {
				responseListener.fullScreenOnTap();
			}
		});
	}

	private void postOnDismiss() {
		Utils.postToMainLooper(new Runnable() {
			@Override
			public void run() {
				responseListener.fullScreenOnDismiss();
			}
		});
	}

	private class FullScreenAdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String impressionId = extras.getString("impression_id");

			try {
				// The action is shared by every FullScreenAd, so broadcasts for another impression
				// are ignored here.
				if (impressionId.equals(ad.getFirstImpressionId())) {
					String event = extras.getString("event");

					if (event.equals("show")) {
						postOnShow();
					} else if (event.equals("tap")) {
						postOnTap();
					} else if (event.equals("dismiss")) {
						try {
							// unregisterReceiver throws IllegalArgumentException when the receiver
							// is not registered; it is logged and ignored.
							context.unregisterReceiver(receiver);
						} catch (IllegalArgumentException e) {
							TapForTapLog.d(TAG, "Failed to un-register receiver for some reason...");
						}
						showing = false;
						postOnDismiss();
						// A show asked for while this ad was on screen takes the ad now waiting.
						if (showWhenReady && readyToShow) {
							showWhenReady = false;
							showAd();
						}
					} else if (event.equals("error")) {
						try {
							context.unregisterReceiver(receiver);
						} catch (IllegalArgumentException e) {
							TapForTapLog.d(TAG, "Failed to un-register receiver for some reason...");
						}
						showing = false;
						String message = extras.getString("message");
						// The broadcast's message becomes the reason, paired with a fixed
						// exception.
						postOnFail(message, new Exception("Failed to render html."));
					}
				}
			} catch (JSONException e) {
				// Raised by getFirstImpressionId when the ad's JSON cannot be read.
				postOnFail("Failed to parse json.", e);
			}
		}
	}
}
