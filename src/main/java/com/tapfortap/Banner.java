/*
 * Each load runs TapForTap.initialize and then an AdRequest for "ad/banner". A good answer logs
 * impressions, fills the BannerAd and notifies the listener on the main thread. Success and every
 * failure path both reschedule load through rolloverTimerTask, so the banner keeps cycling until
 * it is detached. Touches stop at this view and become taps on the BannerAd.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONException;

/**
 * A view that holds one BannerAd, loads a banner into it, logs its impression and loads the next
 * one after REFRESH_DELAY, or retries after it when loading failed.
 */
public final class Banner extends FrameLayout {
	private static final String TAG = Banner.class.getName();
	private static final String BANNER_PATH = "ad/banner";
	/**
	 * The delay is in milliseconds: 30000 is 30 s, used both for refresh and for retry.
	 */
	private static final long REFRESH_DELAY = 30000;

	/**
	 * Override the methods in a {@code BannerListener} to get notified of and respond to banner
	 * events.
	 */
	public interface BannerListener {
		void bannerOnReceive(Banner banner);

		void bannerOnFail(Banner banner, String reason, Throwable throwable);

		void bannerOnTap(Banner banner);
	}

	private final BannerAd bannerAd;
	/**
	 * Package-visible; BannerTest reads its scheduled task through reflection.
	 */
	final RolloverTimerTask rolloverTimerTask;
	/**
	 * Not final, because setListener can replace it. Posted runnables read it only when they run,
	 * so a replacement also applies to callbacks already queued.
	 */
	private BannerListener listener;

	/**
	 * Creates a Banner that reports to the {@code BannerListener} and starts loading it.
	 */
	public static Banner create(Context context, BannerListener listener) {
		if (listener instanceof Activity) {
			TapForTapLog.e(TAG, "TapForTap suggests not using an Activity as a response listener "
					+ "as it may cause the Activity to leak. Please use an anonymous inner "
					+ "class or a regular class. Visit www.adsdk.example/Documentation/Android for more details.");
		}
		Banner banner = new Banner(context, listener);
		banner.load();
		return banner;
	}

	/**
	 * Creates a Banner that uses the default {@code BannerListener}.
	 */
	public static Banner create(Context context) {
		return create(context, DefaultBannerListener.DEFAULT_LISTENER);
	}

	private Banner(Context context, BannerListener listener) {
		super(context);
		this.listener = listener;
		// BannerAd keeps its own reference to the listener; setListener updates both so the two
		// stay in step.
		bannerAd = new BannerAd(context, new WebViewClient(), listener);
		addView(bannerAd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Each timer firing calls load again, which checks in with the server once more and
		// requests a new ad.
		rolloverTimerTask = new RolloverTimerTask(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
	}

	/**
	 * Sets the {@code BannerListener} that gets this banner's events.
	 */
	public void setListener(BannerListener listener) {
		this.listener = listener;
		bannerAd.setResponseListener(listener);
	}

	private void load() {
		// The one-time setup inside initialize runs only once, but every load, including
		// refreshes, starts with a server check-in.
		TapForTap.initialize(getContext(), new TapForTap.InitializationListener() {
			@Override
			public void onSuccess(boolean creativesUpdated) {
				AdRequest.start(BANNER_PATH, new AdRequest.ResponseListener() {
					@Override
					public void onSuccess(Ad ad) {
						// The ids are read first, so an answer without ads fails once, here, and
						// does not also fail in BannerAd.setAd.
						try {
							ImpressionRequest.start(ad.getImpressionIds());
						} catch (JSONException e) {
							fail("Failed to parse json.", e);
							return;
						}
						bannerAd.setAd(ad);
						Utils.postToMainLooper(new Runnable() {
							@Override
							public void run() {
								listener.bannerOnReceive(Banner.this);
							}
						});
						// The next refresh is timed from this answer's arrival.
						rolloverTimerTask.tryIn(REFRESH_DELAY);
					}

					@Override
					public void onFailure(String reason, Throwable e) {
						fail(reason, e);
					}
				});
			}

			@Override
			public void onFail(String reason, Throwable e) {
				// The reason is prefixed so the listener can tell a check-in failure from an ad
				// request failure.
				fail("Failed to initialize: " + reason, e);
			}
		});
	}

	/**
	 * Shared by all three failure paths: a failed check-in, a failed ad request, and unreadable
	 * impression ids. Each one logs, posts bannerOnFail and retries after the same delay, so no
	 * failure ends the cycle.
	 */
	private void fail(final String reason, final Throwable e) {
		TapForTapLog.e(TAG, "Failed to get a banner: " + reason);
		Utils.postToMainLooper(new Runnable() {
			@Override
			public void run() {
				listener.bannerOnFail(Banner.this, reason, e);
			}
		});
		rolloverTimerTask.tryIn(REFRESH_DELAY);
	}

	/**
	 * Every touch goes to the banner rather than to the page; the end of a touch is a tap.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// x and y are relative to this view; an up at (12, 40) is reported to the server as
			// "12.0,40.0".
			bannerAd.onTap(event.getX(), event.getY());
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching ends the refresh cycle, and nothing in this class restarts it when the view is
		// attached again.
		rolloverTimerTask.stopTimerTask();
	}
}
