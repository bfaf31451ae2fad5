/*
 * Static helpers shared across the SDK: posting work to the main thread, copying one stream fully
 * into another, and reading a display's size on old and new API levels.
 */
package com.tapfortap;

import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Utils {

	private Utils() {}

	/**
	 * Runs the runnable on the main thread, later, whatever thread it is called from.
	 */
	static void postToMainLooper(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Copies everything from in to out, then flushes and closes both. Returns the bytes copied.
	 */
	static long copyStream(InputStream in, OutputStream out) throws IOException {
		long copied = 0;
		try {
			// Data moves in 8192-byte chunks; copied counts only the bytes actually written.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				copied += read;
			}
			out.flush();
		} finally {
			in.close();
			out.close();
		}
		return copied;
	}

	@SuppressWarnings("deprecation")
	static Point getDisplaySize(Display display) {
		Point size = new Point();
		// Display.getSize exists from HONEYCOMB_MR2 on; older devices use the deprecated width and
		// height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.set(display.getWidth(), display.getHeight());
		}
		return size;
	}
}
