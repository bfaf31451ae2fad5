package com.tapfortap;

import android.app.Activity;
import android.content.Context;

/**
 * Wraps a FullScreenAd of the INTERSTITIAL type. Every listener callback is reposted to the main
 * looper.
 */
public final class Interstitial {
    private static final String TAG = Interstitial.class.getName();
    private static final String INTERSTITIAL_PATH = "ad/interstitial";
    private FullScreenAd fullScreenAd;

    /**
     * Override the methods in a {@code InterstitialListener} to get notified of and respond to
     * interstitial events.
     */
    public interface InterstitialListener {
        /**
         * Called when an interstitial has been received.
         */
        void interstitialOnReceive(Interstitial interstitial);

        /**
         * Called when an interstitial fails, with the reason as a string.
         */
        void interstitialOnFail(Interstitial interstitial, String error, Throwable throwable);

        void interstitialOnShow(Interstitial interstitial);

        void interstitialOnTap(Interstitial interstitial);

        void interstitialOnDismiss(Interstitial interstitial);
    }

    private Interstitial() {}

    /**
     * Creates an Interstitial using the {@code InterstitialListener} to monitor call backs for
     * receiving, showing, tapping, and dismissing an interstitial, and starts loading it.
     */
    public static Interstitial create(Context context, final InterstitialListener interstitialListener) {
        // Only a warning; an Activity listener is still accepted.
        if (interstitialListener instanceof Activity) {
            TapForTapLog.e(TAG, "TapForTap suggests not using an Activity as a response listener "
                    + "as it may cause the Activity to leak. Please use an anonymous inner "
                    + "class or a regular class. Visit www.adsdk.example/Documentation/Android for more details.");
        }
        final Interstitial interstitial = new Interstitial();
        interstitial.fullScreenAd = FullScreenAd.create(context, INTERSTITIAL_PATH,
                FullScreenAd.FullScreenAdType.INTERSTITIAL.getType(),
                new FullScreenAd.ResponseListener() {
                    @Override
                    public void fullScreenOnReceive() {
                        // Reposting runs listener code on the main thread, whatever thread
                        // FullScreenAd calls from, so it can touch views.
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                interstitialListener.interstitialOnReceive(interstitial);
                            }
                        });
                    }

                    @Override
                    public void fullScreenOnFail(final String error, final Throwable throwable) {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                interstitialListener.interstitialOnFail(interstitial, error, throwable);
                            }
                        });
                    }

                    @Override
                    public void fullScreenOnShow() {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                interstitialListener.interstitialOnShow(interstitial);
                            }
                        });
                    }

                    @Override
                    public void fullScreenOnTap() {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                interstitialListener.interstitialOnTap(interstitial);
                            }
                        });
                    }

                    @Override
                    public void fullScreenOnDismiss() {
                        Utils.postToMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                interstitialListener.interstitialOnDismiss(interstitial);
                            }
                        });
                    }
                }
        );
        // Creating an interstitial starts its first load at once; the listener reports the result.
        interstitial.load();
        return interstitial;
    }

    /**
     * Creates an Interstitial that uses the default {@code InterstitialListener}.
     */
    public static Interstitial create(Context context) {
        // The same shared default listener serves every interstitial created this way.
        return create(context, DefaultInterstitialListener.DEFAULT_LISTENER);
    }

    /**
     * Shows the interstitial.
     */
    public void show() {
        fullScreenAd.show();
    }

    /**
     * Shows the interstitial and loads the next one.
     */
    public void showAndLoad() {
        // Shows the current ad and starts loading the next one.
        fullScreenAd.showAndLoadNext();
    }

    /**
     * Loads the next interstitial. Use {@code InterstitialListener} to monitor call backs for
     * receiving and failing to receive an interstitial.
     */
    public void load() {
        fullScreenAd.load();
    }

    /**
     * Checks if an interstitial is ready to be shown.
     */
    public boolean isReadyToShow() {
        return fullScreenAd.isReadyToShow();
    }
}
