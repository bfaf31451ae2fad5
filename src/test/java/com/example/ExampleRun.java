package com.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import com.tapfortap.FullScreenAdActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity as Android would, under Robolectric, against the stand-in ad server from
 * stubs/, and plays the creative page's part in FullScreenAdActivity. It is not a test and asserts
 * nothing; run it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Polls up to 1000 times, idling the paused main looper and then sleeping 10 ms each time, so
     * about 10 s in all. On timeout it returns silently, and nothing checks afterwards.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Idling runs the runnables queued by Utils.postToMainLooper; without it no listener
            // callback would ever run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static ViewGroup content(Activity activity) {
        // Returns the first child of the content frame, which is the root view the activity passed
        // to setContentView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void run() throws Exception {
        // Merging stderr into stdout lets one reader see every line from the child.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java", "0")
                .redirectErrorStream(true).start();
        BufferedReader serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String listening = serverOutput.readLine();
        System.out.println(listening);
        // Keeps draining the child's output so a full pipe cannot stall it. Making the thread a
        // daemon keeps it from holding the JVM open.
        Thread pump = new Thread(() -> serverOutput.lines().forEach(line -> System.out.println("  server: " + line)));
        pump.setDaemon(true);
        pump.start();
        try {
            // The host app's part: the server setting, the permission and the LOG_LEVEL meta-data.
            System.setProperty("tapfortap.api_url", listening.substring(listening.indexOf("http://")));
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            Bundle metaData = new Bundle();
            metaData.putString("LOG_LEVEL", "WARNING");
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = metaData;

            // setup runs create, start and resume, so all three loads begin here.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity example = controller.get();

            // Android starts the FullScreenAdActivity that the interstitial asks for.
            Intent[] started = new Intent[1];
            runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
            Activity fullScreen = Robolectric.buildActivity(FullScreenAdActivity.class, started[0]).setup().get();

            // The creative page's part: its tapfortap:// calls to the activity's WebViewClient.
            WebView webView = (WebView) content(fullScreen).getChildAt(0);
            // Reads the ad from the intent extra so the tap uses the real impression id and url.
            // Both are URI-encoded so decodeUrl gives them back intact.
            JSONObject ad = new JSONObject(started[0].getStringExtra("com.tapfortap.full_screen_ad"))
                    .getJSONArray("ads").getJSONObject(0);
            for (String call : new String[] {"getData", "logImpression",
                    "tap?tap_id=" + Uri.encode(ad.getString("impression_id")) + "&x_coordinate=40&y_coordinate=60&url="
                            + Uri.encode(ad.getString("url")), "dismiss"}) {
                // The calls go straight to the activity's WebViewClient, in order: data,
                // impression, tap, dismiss.
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tapfortap://" + call);
            }
            // The banner has loaded in parallel since onCreate, so its receive is awaited here
            // too.
            runUntil(() -> example.printed.contains("interstitial: dismiss") && example.printed.contains("banner: receive"));

            // An ACTION_UP at (12, 40) on the banner, which Banner turns into a tap.
            content(example).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 40, 0));
            runUntil(() -> example.printed.contains("banner: tap") && example.printed.contains("app wall: receive"));
            // Tearing down the activity detaches the banner, which stops its refresh timer.
            controller.pause().stop().destroy();
        } finally {
            server.destroy();
        }
    }
}
