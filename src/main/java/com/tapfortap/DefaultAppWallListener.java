/*
 * Fallback AppWall listener in which each callback only writes a debug log line that starts with
 * the app wall's hash code; the failure line also carries the reason and throwable.
 * DEFAULT_LISTENER is one shared instance of it.
 */
package com.tapfortap;

public class DefaultAppWallListener implements AppWall.AppWallListener {

	private static final String TAG = DefaultAppWallListener.class.getName();

	static final AppWall.AppWallListener DEFAULT_LISTENER =
			new DefaultAppWallListener();

	public void appWallOnReceive(final AppWall requestTarget) {
		TapForTapLog.d(TAG, requestTarget.hashCode() + ": appWallOnReceive.");
	}

	public void appWallOnFail(final AppWall requestTarget, final String reason, final Throwable e) {
		TapForTapLog.d(TAG, requestTarget.hashCode() + ": appWallOnFail because: " + reason, e);
	}

	@Override
	public void appWallOnShow(AppWall appWall) {
		TapForTapLog.d(TAG, appWall.hashCode() + ": appWallOnShow.");
	}

	@Override
	public void appWallOnTap(AppWall appWall) {
		TapForTapLog.d(TAG, appWall.hashCode() + ": appWallOnTap.");
	}

	@Override
	public void appWallOnDismiss(AppWall appWall) {
		TapForTapLog.d(TAG, appWall.hashCode() + ": appWallOnDismiss.");
	}
}
