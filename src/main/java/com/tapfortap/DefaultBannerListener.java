/*
 * Fallback Banner listener that only logs: receive and tap at verbose level, failure at error
 * level with the reason and throwable. DEFAULT_LISTENER is a shared instance.
 */
package com.tapfortap;

public class DefaultBannerListener implements Banner.BannerListener {

    private static final String TAG = DefaultBannerListener.class.getName();

    static final Banner.BannerListener DEFAULT_LISTENER =
            new DefaultBannerListener();

    public void bannerOnReceive(final Banner requestTarget) {
        TapForTapLog.v(TAG, requestTarget.hashCode() + " : " + "bannerOnReceive");
    }

    public void bannerOnFail(final Banner requestTarget, final String reason, final Throwable e) {
        TapForTapLog.e(TAG, requestTarget.hashCode() + " : " + "bannerOnFail because: " + reason, e);
    }

    public void bannerOnTap(final Banner requestTarget) {
        // Unlike the other two lines, this one omits the banner's hash code.
        TapForTapLog.v(TAG, "bannerOnTap");
    }
}
