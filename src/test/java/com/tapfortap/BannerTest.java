/*
 * Drives a Banner attached to a real Activity against the host's recorded requests. One case
 * follows a load through impression, tap and a forced refresh. The other checks that a 500 answer
 * gives bannerOnFail and schedules a retry. pendingLoad peeks at the timer by reflection so
 * neither case waits 30 s.
 */
package com.tapfortap;

import static com.tapfortap.TestHost.answer;
import static com.tapfortap.TestHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends HostTest {
	private Activity activity;
	private Banner banner;

	private void addBanner() {
		// A real attached view tree is needed for touch handling and for the detach in
		// removeBanner.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		banner = Banner.create(activity, new Banner.BannerListener() {
			@Override
			public void bannerOnReceive(Banner banner) {
				events.add("receive");
			}

			@Override
			public void bannerOnFail(Banner banner, String reason, Throwable throwable) {
				events.add("fail: " + reason);
			}

			@Override
			public void bannerOnTap(Banner banner) {
				events.add("tap");
			}
		});
		layout.addView(banner);
	}

	@After
	public void removeBanner() {
		// Detached from its window, the banner stops its timer.
		((ViewGroup) banner.getParent()).removeView(banner);
	}

	/**
	 * The load that the banner's timer has scheduled, or null while there is none.
	 */
	private TimerTask pendingLoad() {
		try {
			// Reads RolloverTimerTask's private timerTask field; a task whose scheduled time is
			// still 0 counts as none.
			Field field = RolloverTimerTask.class.getDeclaredField("timerTask");
			field.setAccessible(true);
			TimerTask task = (TimerTask) field.get(banner.rolloverTimerTask);
			return task != null && task.scheduledExecutionTime() > 0 ? task : null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void loadReceiveTapAndRefresh() throws Exception {
		addBanner();
		BannerAd bannerAd = (BannerAd) banner.getChildAt(0);
		// The callback and the page load finish on separate paths, so both are awaited.
		runUntil(() -> events.contains("receive") && shadowOf(bannerAd).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(bannerAd).getLastLoadDataWithBaseURL().data.contains(
				"<img src=\"" + host.server.url("/images/banner-1.png") + "\"/>"));
		runUntil(() -> !host.posts("impressions").isEmpty());
		// A single banner ad gives a one-element list, sent by ImpressionRequest.start.
		assertEquals("[\"banner-1\"]", host.posts("impressions").get(0).getJSONArray("impression_ids").toString());

		// An up at (12, 40) relative to the banner shows up in the tap request below as
		// "12.0,40.0".
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 40, 0));
		runUntil(() -> events.contains("tap") && !host.posts("tap/banner-1").isEmpty());
		assertEquals("12.0,40.0", host.posts("tap/banner-1").get(0).getString("coordinates"));
		// The tap opens the ad's url through an ACTION_VIEW intent.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://ads.example/banner-1", view.getDataString());

		runUntil(() -> pendingLoad() != null);
		// Runs the scheduled load directly instead of waiting REFRESH_DELAY.
		pendingLoad().run();
		runUntil(() -> events.size() == 3);
		assertEquals("[receive, tap, receive]", events.toString());
		// Two ad requests: the first load and the refresh.
		assertEquals(2, host.posts("ad/banner").size());
	}

	@Test
	public void aServerErrorGivesOnFailAndSchedulesARetry() throws Exception {
		// Every ad/banner request is answered with 500, so ApiRequest reports the status in its
		// message.
		host.answers.put("ad/banner", answer(500, "{}"));
		addBanner();
		// The callback is posted before the retry is scheduled, on another thread.
		runUntil(() -> !events.isEmpty() && pendingLoad() != null);
		// The exact message is built by ApiRequest.send from the status and the path.
		assertEquals("[fail: The server answered 500 to ad/banner.]", events.toString());
		// The retry is still in the future, REFRESH_DELAY after the failure.
		assertTrue(pendingLoad().scheduledExecutionTime() > System.currentTimeMillis());
	}
}
