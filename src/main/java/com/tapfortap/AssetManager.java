/*
 * Maps a full-screen ad type to a local copy of its creative page. getAssetFor reads the version,
 * replaces "0" with the current time in ms and saves it, then asks DiskCache for the versioned
 * address. initialize must run before either public method, since versionFile is null until then.
 * TapForTap resets the version to "0" when the server reports new creatives.
 */
package com.tapfortap;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the creative pages, one per full screen ad type, in DiskCache under
 * "assets/<version>/<type>.html" on the server. The version lives in a small file under the app's
 * files dir; "0", or no file, means the cached pages are not to be trusted, and a new version (the
 * time in ms) makes DiskCache fetch fresh copies under a new address.
 */
final class AssetManager {

	private static final String TAG = AssetManager.class.getName();
	private static final String VERSION_FILE = "com.tapfortap.asset_version";

	/**
	 * This is set once by initialize and used by both readVersion and writeVersion.
	 */
	private static File versionFile;

	private AssetManager() {}

	static void initialize(Context context) {
		versionFile = new File(context.getFilesDir(), VERSION_FILE);
	}

	/**
	 * Returns the local path of the creative page for the type, fetching it when it is not cached.
	 */
	static synchronized String getAssetFor(String type) throws IOException {
		String version = readVersion();
		// The whole file content is compared, so only an exact "0", or a missing file, triggers a
		// new version.
		if (version.equals("0")) {
			version = String.valueOf(System.currentTimeMillis());
			writeVersion(version);
		}
		// For example, version "123" and type "app-wall" ask DiskCache for base +
		// "assets/123/app-wall.html".
		return DiskCache.get(ApiRequest.getApiUrl() + "assets/" + version + "/" + type + ".html");
	}

	/**
	 * Locking the class shared with getAssetFor keeps a reset from interleaving between
	 * getAssetFor's read and its write.
	 */
	static synchronized void writeVersion(String version) throws IOException {
		TapForTapLog.d(TAG, "Asset version " + version);
		// FileOutputStream truncates the file, so it holds only the new version; copyStream closes
		// both streams.
		Utils.copyStream(new ByteArrayInputStream(version.getBytes("UTF-8")), new FileOutputStream(versionFile));
	}

	private static String readVersion() throws IOException {
		if (!versionFile.exists()) {
			return "0";
		}
		ByteArrayOutputStream version = new ByteArrayOutputStream();
		Utils.copyStream(new FileInputStream(versionFile), version);
		return version.toString("UTF-8");
	}
}
