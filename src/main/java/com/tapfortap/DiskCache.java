/*
 * Keeps downloaded files in one directory, named after their URL, and hands out local paths for
 * URLs. get returns a cached file's path after touching its modification time, or downloads and
 * stores the file first. A running byte total is kept, and prune deletes the least recently
 * touched files until the total fits the limit. initialize must be called first; once it is called
 * with a null directory, get returns null.
 */
package com.tapfortap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

class DiskCache {

	private static final String TAG = DiskCache.class.getName();

	private static File rootDirectory;

	private static boolean hasCacheDir = true;

	/**
	 * Bytes believed to be in the directory; counted once by initialize, then raised by put and
	 * lowered by prune.
	 */
	private static long size = 0;

	private static long cacheSize;

	static void initialize(File rootDirectory, long cacheSize) {
		if (rootDirectory == null) {
			hasCacheDir = false;
			return;
		}

		DiskCache.rootDirectory = rootDirectory;
		DiskCache.cacheSize = cacheSize;

		if (!rootDirectory.exists()) {
			if (!rootDirectory.mkdirs()) {
				TapForTapLog.e(TAG, "Unable to create cache dir " + rootDirectory.getAbsolutePath());
			}
		}

		File[] files = rootDirectory.listFiles();
		for (File f : files) {
			size += f.length();
		}

		prune(0);
	}

	static String get(String url) throws IOException {
		if (!hasCacheDir) {
			return null;
		}

		File file = getFileForUrl(url);
		if (file.exists()) {
			// Touching the file marks it as recently used, so prune removes it only after files
			// touched earlier.
			file.setLastModified(System.currentTimeMillis());
			return file.getAbsolutePath();
		}

		return fetch(url);
	}

	private static String fetch(String url) throws IOException {
		TapForTapLog.d(TAG, "Fetching ad from url: " + url);
		HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
		connection.setDoInput(true);
		connection.connect();
		put(url, connection.getInputStream());
		return getFileForUrl(url).getAbsolutePath();
	}

	private static void put(String url, InputStream inputStream) throws IOException {
		File file = getFileForUrl(url);
		long sizeCopied;
		try {
			sizeCopied = Utils.copyStream(new BufferedInputStream(inputStream, 8192),
					new BufferedOutputStream(new FileOutputStream(file)));
		} catch (IOException e) {
			// A part of the file is no copy of it; removed, the next get fetches it again.
			file.delete();
			throw e;
		}
		// Prune runs with the new file's size before it is added to the total; being the newest
		// file, it sorts last and older files go first.
		prune(sizeCopied);
		size += sizeCopied;
	}

	private static void prune(long addedSize) {
		if (size + addedSize < cacheSize) {
			return;
		}

		File[] files = rootDirectory.listFiles();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {

				// Oldest modification first; the sign is returned rather than the long difference,
				// which could overflow an int.
				long diff = file1.lastModified() - file2.lastModified();

				if (diff < 0) {
					return -1;
				} else if (diff > 0) {
					return 1;
				}
				return 0;
			}
		});

		for (File f : files) {
			// E.g. limit 100, size 90, added 30: files are deleted until size plus 30 is at most
			// 100, that is until size is at most 70.
			if(size + addedSize <= cacheSize) {
				break;
			}
			long length = f.length();
			// The total only drops for files that were actually deleted.
			if (f.delete()) {
				size -= length;
			}
		}
	}

	private static File getFileForUrl(String url) {
		return new File(rootDirectory, url.replaceAll("[\\\\/:\"*?<>|]+", ""));
	}
}
