/*
 * Each create call starts its own load at once, so all three ad types are requested as soon as
 * onCreate runs. Only the banner needs to be in the view tree to appear. Listener callbacks arrive
 * on the main thread and append to printed, which ExampleRun polls until the lines it waits for
 * appear.
 */
package com.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tapfortap.AppWall;
import com.tapfortap.Banner;
import com.tapfortap.Interstitial;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An example host app's Activity, using only the library's public API: it loads an interstitial
 * (and shows it when it arrives) and an app wall, adds a banner to its layout, and prints one line
 * for each callback.
 */
public class ExampleActivity extends Activity {
    /**
     * ExampleRun reads this while callbacks append; a copy-on-write list lets those reads and adds
     * happen without locking.
     */
    final List<String> printed = new CopyOnWriteArrayList<String>();

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);

        // The returned Interstitial is not kept; the receive callback gets the instance and shows
        // it.
        Interstitial.create(this, new Interstitial.InterstitialListener() {
            @Override
            public void interstitialOnReceive(Interstitial interstitial) {
                print("interstitial: receive");
                // Showing starts FullScreenAdActivity, which ExampleRun waits for and then builds.
                interstitial.show();
            }

            @Override
            public void interstitialOnFail(Interstitial interstitial, String error, Throwable throwable) {
                print("interstitial: fail: " + error);
            }

            @Override
            public void interstitialOnShow(Interstitial interstitial) {
                print("interstitial: show");
            }

            @Override
            public void interstitialOnTap(Interstitial interstitial) {
                print("interstitial: tap");
            }

            @Override
            public void interstitialOnDismiss(Interstitial interstitial) {
                print("interstitial: dismiss");
            }
        });

        // The app wall is only loaded, never shown, so only receive or fail can print for it.
        AppWall.create(this, new AppWall.AppWallListener() {
            @Override
            public void appWallOnReceive(AppWall appWall) {
                print("app wall: receive");
            }

            @Override
            public void appWallOnFail(AppWall appWall, String error, Throwable throwable) {
                print("app wall: fail: " + error);
            }

            @Override
            public void appWallOnShow(AppWall appWall) {
                print("app wall: show");
            }

            @Override
            public void appWallOnTap(AppWall appWall) {
                print("app wall: tap");
            }

            @Override
            public void appWallOnDismiss(AppWall appWall) {
                print("app wall: dismiss");
            }
        });

        // Banner.create starts loading before the view is added. Once the view is attached,
        // destroying the activity detaches it and stops its refresh.
        layout.addView(Banner.create(this, new Banner.BannerListener() {
            @Override
            public void bannerOnReceive(Banner banner) {
                print("banner: receive");
            }

            @Override
            public void bannerOnFail(Banner banner, String reason, Throwable throwable) {
                print("banner: fail: " + reason);
            }

            @Override
            public void bannerOnTap(Banner banner) {
                print("banner: tap");
            }
        }));
    }
}
