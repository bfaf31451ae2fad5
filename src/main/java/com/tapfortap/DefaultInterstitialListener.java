/*
 * Fallback Interstitial listener whose five callbacks only log at debug level. Each line starts
 * with the interstitial's hash code, so events from separate interstitials can be told apart, and
 * the failure line also carries the reason and throwable. DEFAULT_LISTENER holds one shared
 * instance, so no per-ad object is needed.
 */
package com.tapfortap;

public class DefaultInterstitialListener implements Interstitial.InterstitialListener {

	private static final String TAG = DefaultInterstitialListener.class.getName();

	static final Interstitial.InterstitialListener DEFAULT_LISTENER =
			new DefaultInterstitialListener();

	public void interstitialOnReceive(final Interstitial requestTarget) {
		TapForTapLog.d(TAG, requestTarget.hashCode() + ": interstitialOnReceive.");
	}

	public void interstitialOnFail(final Interstitial requestTarget, final String reason,
					   final Throwable e) {
		TapForTapLog.d(TAG, requestTarget.hashCode() + ": interstitialOnFail because: " + reason, e);
	}

	@Override
	public void interstitialOnShow(Interstitial interstitial) {
		TapForTapLog.d(TAG, interstitial.hashCode() + ": interstitialOnShow.");
	}

	@Override
	public void interstitialOnTap(Interstitial interstitial) {
		TapForTapLog.d(TAG, interstitial.hashCode() + ": interstitialOnTap.");
	}

	@Override
	public void interstitialOnDismiss(Interstitial interstitial) {
		TapForTapLog.d(TAG, interstitial.hashCode() + ": interstitialOnDismiss.");
	}
}
