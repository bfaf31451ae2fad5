/*
 * Shows one ad image in a transparent WebView with no scroll bars, and turns taps on it into a tap
 * report, a listener callback and the opening of the ad's link. setAd wraps the ad's first file
 * URL in a small centered HTML page and loads it on the main looper. onTap does nothing until an
 * ad is set. The listener is held weakly, so callbacks are skipped once it is gone. JSON read
 * failures go to the listener with the parent Banner as target.
 */
package com.tapfortap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import org.json.JSONException;

class BannerAd extends WebView {
	private static final String TAG = BannerAd.class.getName();

	private Ad ad;

	/**
	 * Each use calls get() and checks for null, so a collected listener just gets no callback.
	 */
	private WeakReference<Banner.BannerListener> responseListener;

	BannerAd(Context context, WebViewClient webViewClient, Banner.BannerListener responseListener) {
		super(context);

		getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		getSettings().setLoadWithOverviewMode(true);

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		setWebViewClient(webViewClient);

		setBackgroundColor(Color.TRANSPARENT);

		this.responseListener = new WeakReference<Banner.BannerListener>(responseListener);
	}

	void setAd(Ad ad) {
		try {
			this.ad = ad;
			if (this.ad != null) {

				final String imageUrl = ad.getFirstFileUrl();
				final String dataString = "<head><style type='text/css'>body{margin:auto auto;text-align:center;} </style></head><body><img src=\"" + imageUrl + "\"/></body>";

				Utils.postToMainLooper(new Runnable() {
					@Override
					public void run() {
						// The load is posted so the WebView is driven from the main looper,
						// whichever thread calls setAd.
						BannerAd.this.loadDataWithBaseURL("fake://not/needed", dataString, "text/html",
								"utf-8", "");
					}
				});
			}
		} catch (JSONException e) {
			this.ad = null;
			Banner.BannerListener listener = responseListener.get();
			if (listener != null) {
				// getParent() is cast to Banner, so this view must sit directly inside a Banner
				// when a failure is reported.
				listener.bannerOnFail((Banner) getParent(), "Failed to get URL from json.", e);
			}
		}
	}

	void onTap(float x, float y) {
		if (ad == null) {
			return;
		}

		try {
			TapRequest.start(ad.getFirstImpressionId(), x, y);
			postOnTap();

			// If URIUtils.loadUrl returns false, the URL goes to any app that handles a generic
			// ACTION_VIEW intent.
			if (!URIUtils.loadUrl(getContext(), ad.getFirstUrl())) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getFirstUrl()));
				getContext().startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Banner.BannerListener listener = responseListener.get();
			if (listener != null) {
				listener.bannerOnFail((Banner) getParent(), "Failed to parse json.", e);
			}
		}
	}

	void postOnTap() {
		// View.post runs the callback on the UI thread after the tap handling finishes.
		post(new Runnable() {
			@Override
			public void run() {
				Banner.BannerListener listener = responseListener.get();
				if (listener != null) {
					listener.bannerOnTap((Banner) getParent());
				}
			}
		});
	}

	void setResponseListener(Banner.BannerListener responseListener) {
		this.responseListener = new WeakReference<Banner.BannerListener>(responseListener);
	}
}
