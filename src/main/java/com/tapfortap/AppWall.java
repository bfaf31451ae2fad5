/*
 * Public entry point for app-wall ads. create builds the FullScreenAd for the "ad/app-wall" path,
 * adapts its five callbacks into AppWallListener calls that carry this AppWall, and starts the
 * first load at once. The remaining public methods forward to that same FullScreenAd, which holds
 * all loading and showing state, so AppWall itself keeps nothing but the reference.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.Context;

/**
 * Wraps a FullScreenAd of the APP_WALL type. Every listener callback is reposted to the main
 * looper.
 */
public final class AppWall {
    private static final String TAG = AppWall.class.getName();
    private static final String APP_WALL_PATH = "ad/app-wall";
    /**
     * This is assigned in create before load runs. Because the constructor is private, it is never
     * null once create has returned.
     */
    private FullScreenAd fullScreenAd;

    /**
     * Override the methods in a {@code AppWallListener} to get notified of and respond to app wall
     * events.
     */
    public interface AppWallListener {
        /**
         * Called when an app wall has been received.
         */
        void appWallOnReceive(AppWall appWall);

        /**
         * Called when an app wall fails, with the reason as a string.
         */
        void appWallOnFail(AppWall appWall, String error, Throwable throwable);

        /**
         * Relayed from fullScreenOnShow, on the main thread.
         */
        void appWallOnShow(AppWall appWall);

        /**
         * Relayed from fullScreenOnTap, on the main thread.
         */
        void appWallOnTap(AppWall appWall);

        /**
         * Relayed from fullScreenOnDismiss, on the main thread.
         */
        void appWallOnDismiss(AppWall appWall);
    }

    private AppWall() {}

    /**
     * Creates an AppWall using the {@code AppWallListener} to monitor call backs for receiving,
     * showing, tapping, and dismissing an app wall, and starts loading it.
     */
    public static AppWall create(Context context, final AppWallListener appWallListener) {
        // The check only logs; creation goes ahead either way.
        if (appWallListener instanceof Activity) {
            TapForTapLog.e(TAG, "TapForTap suggests not using an Activity as a response listener "
                    + "as it may cause the Activity to leak. Please use an anonymous inner "
                    + "class or a regular class. Visit www.adsdk.example/Documentation/Android for more details.");
        }
        // The variable is final so the anonymous callbacks can capture it; every listener call
        // receives this same instance.
        final AppWall appWall = new AppWall();
        // The field must be set before load below, since load and every public method dereference
        // it.
        appWall.fullScreenAd = FullScreenAd.create(context, APP_WALL_PATH,
                FullScreenAd.FullScreenAdType.APP_WALL.getType(),
                new FullScreenAd.ResponseListener() {
                    @Override
                    public void fullScreenOnReceive() {
                        // Posting means the listener runs on the main thread after this callback
                        // returns, even when the callback itself runs on a background thread.
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                appWallListener.appWallOnReceive(appWall);
                            }
                        });
                    }

                    @Override
                    public void fullScreenOnFail(final String error, final Throwable throwable) {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                appWallListener.appWallOnFail(appWall, error, throwable);
                            }
                        });
                    }

                    @Override
                    public void fullScreenOnShow() {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                appWallListener.appWallOnShow(appWall);
                            }
                        });
                    }

                    @Override
                    public void fullScreenOnTap() {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                appWallListener.appWallOnTap(appWall);
                            }
                        });
                    }

                    @Override
                    public void fullScreenOnDismiss() {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                appWallListener.appWallOnDismiss(appWall);
                            }
                        });
                    }
                }
        );
        // The first load begins immediately, so receive or fail arrives without any further call
        // from the host.
        appWall.load();
        return appWall;
    }

    /**
     * Creates an AppWall that uses the default {@code AppWallListener}.
     */
    public static AppWall create(Context context) {
        // This goes through the full create, including its first load.
        return create(context, DefaultAppWallListener.DEFAULT_LISTENER);
    }

    /**
     * Shows the app wall.
     */
    public void show() {
        fullScreenAd.show();
    }

    /**
     * Shows the app wall and loads the next one.
     */
    public void showAndLoad() {
        // Delegates both steps to FullScreenAd in a single call.
        fullScreenAd.showAndLoadNext();
    }

    /**
     * Loads the next app wall. Use {@code AppWallListener} to monitor call backs for receiving and
     * failing to receive an app wall.
     */
    public void load() {
        // Results come through the same adapter built in create, so they are also posted to the
        // main looper.
        fullScreenAd.load();
    }

    /**
     * Checks if an app wall is ready to be shown.
     */
    public boolean isReadyToShow() {
        return fullScreenAd.isReadyToShow();
    }
}
