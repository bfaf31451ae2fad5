/*
 * Walks one app wall through its whole cycle against the host's recorded requests. create loads
 * once; show starts FullScreenAdActivity with the app-wall type and page; the page's impression,
 * tap and dismiss calls yield the listener events in order plus exactly one tap request.
 */
package com.tapfortap;

import static com.tapfortap.TestHost.call;
import static com.tapfortap.TestHost.runUntil;
import static com.tapfortap.TestHost.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest extends HostTest {

	@Test
	public void loadShowImpressionTapAndDismiss() throws Exception {
		AppWall appWall = AppWall.create(host.app, new AppWall.AppWallListener() {
			@Override
			public void appWallOnReceive(AppWall appWall) {
				events.add("receive");
			}

			@Override
			public void appWallOnFail(AppWall appWall, String error, Throwable throwable) {
				events.add("fail: " + error);
			}

			@Override
			public void appWallOnShow(AppWall appWall) {
				events.add("show");
			}

			@Override
			public void appWallOnTap(AppWall appWall) {
				events.add("tap");
			}

			@Override
			public void appWallOnDismiss(AppWall appWall) {
				events.add("dismiss");
			}
		});
		runUntil(() -> events.contains("receive"));
		// Exactly one POST to ad/app-wall, from create's own load.
		assertEquals(1, host.posts("ad/app-wall").size());
		assertTrue(appWall.isReadyToShow());

		appWall.show();
		FullScreenAdActivity activity = host.startedActivity();
		// The intent carries the APP_WALL type string that create passed to FullScreenAd.
		assertEquals("app-wall", activity.getIntent().getStringExtra(FullScreenAd.FULL_SCREEN_AD_TYPE));
		assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().endsWith("app-wall.html"));

		call(activity, "logImpression");
		// The tap_id picks the tap/app-wall-1 path checked below; url is percent-encoded so
		// decodeUrl restores it.
		call(activity, "tap?tap_id=app-wall-1&x_coordinate=1&y_coordinate=2&url=https%3A%2F%2Fads.example%2F");
		call(activity, "dismiss");
		// Four events are expected, because logImpression reaches no listener method.
		runUntil(() -> events.size() == 4);
		assertEquals("[receive, show, tap, dismiss]", events.toString());
		assertEquals(1, host.posts("tap/app-wall-1").size());
	}
}
