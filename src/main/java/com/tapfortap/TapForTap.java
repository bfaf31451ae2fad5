/*
 * Sets up the SDK's static helpers on the first initialize call and checks in with the server on
 * every call. When the check-in succeeds, the creative page for every full-screen type is fetched
 * on the request's thread before the caller hears back. disabled is a process-wide switch that
 * AdRequest consults before each ad request.
 */
package com.tapfortap;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Initializes the SDK's static parts once and checks in with the server on every call.
 */
public final class TapForTap {
    private static final String TAG = TapForTap.class.getName();
    private static final String DISK_CACHE_DIR = "com.tapfortap.disk_cache";
    /**
     * 4 MiB for the disk cache.
     */
    private static final long DISK_CACHE_SIZE = 4 * 1024 * 1024;

    /**
     * Read and written only under the class lock in initialize.
     */
    private static boolean initialized = false;
    private static boolean disabled = false;

    /**
     * Gets the result of a check-in with the server.
     */
    public interface InitializationListener {
        void onSuccess(boolean creativesUpdated);

        void onFail(String reason, Throwable throwable);
    }

    private TapForTap() {}

    /**
     * Initializes TapForTap on the first call, then checks in with the server. The listener gets
     * the result on the request's thread.
     */
    public static void initialize(Context context, final InitializationListener listener) {
        // The lock covers only the one-time setup, so concurrent first calls set up once. The
        // check-in below runs outside the lock, once for each caller.
        synchronized (TapForTap.class) {
            if (!initialized) {
                TapForTapLog.initialize(context);
                DeviceInfo.initialize(context);
                IdInfo.initialize(context);
                // DiskCache and AssetManager are ready before the check-in callback below fetches
                // any asset.
                DiskCache.initialize(new File(context.getCacheDir(), DISK_CACHE_DIR), DISK_CACHE_SIZE);
                AssetManager.initialize(context);
                EventLogger.initialize(context);
                initialized = true;
            }
        }
        // This runs on every call, even after setup is done.
        InitializationRequest.start(new InitializationListener() {
            @Override
            public void onSuccess(boolean creativesUpdated) {
                // The creative pages are fetched here, off the main thread, so that
                // FullScreenAdActivity only reads local files.
                try {
                    if (creativesUpdated) {
                        // Writing "0" makes the first getAssetFor below choose a new version, so
                        // every page is fetched again under a new address.
                        AssetManager.writeVersion("0");
                    }
                    for (FullScreenAd.FullScreenAdType type : FullScreenAd.FullScreenAdType.values()) {
                        // Types are fetched in order; an IOException on one stops the loop, and
                        // the remaining types are skipped for this check-in.
                        AssetManager.getAssetFor(type.getType());
                    }
                } catch (IOException e) {
                    TapForTapLog.e(TAG, "Failed to fetch the creatives.", e);
                }
                // This is called even when fetching failed, since the failure is only logged, so
                // ads can still be requested.
                listener.onSuccess(creativesUpdated);
            }

            @Override
            public void onFail(String reason, Throwable throwable) {
                listener.onFail(reason, throwable);
            }
        });
    }

    /**
     * Called when the server pauses the SDK: every later ad request fails.
     */
    static void disableTapForTap() {
        // Nothing in this class sets it back to false, so it lasts until the process ends.
        disabled = true;
    }

    static boolean isDisabled() {
        return disabled;
    }
}
