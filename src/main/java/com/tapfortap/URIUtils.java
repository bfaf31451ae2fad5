/*
 * URL helpers: loadUrl hands non-web schemes to another activity, and decodeUrl turns a query
 * string into a map of decoded keys and values.
 */
package com.tapfortap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

final class URIUtils {

	private URIUtils() {}

	/**
	 * Opens a URL of any scheme but http, https and tapfortap (market:, tel:, mailto:, ...) with an
	 * ACTION_VIEW intent and returns true. For those three, or null, it returns false and the caller
	 * loads the URL itself.
	 */
	static boolean loadUrl(Context context, String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// A URL with no scheme, such as "page.html", also returns false.
		if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("tapfortap")) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// No handler is checked for; if no app resolves the intent, startActivity's exception goes
		// to the caller.
		context.startActivity(intent);
		return true;
	}

	/**
	 * "a=1&b=x%20y" gives {a=1, b=x y}; a part without "=" maps to "".
	 */
	static Map<String, String> decodeUrl(String query) {
		Map<String, String> params = new HashMap<String, String>();
		// Later duplicates overwrite earlier ones: "a=1&a=2" gives {a=2}.
		for (String part : query.split("&")) {
			// Only the first '=' splits, so "u=x=y" gives {u=x=y}, with key u and value "x=y".
			int equals = part.indexOf('=');
			if (equals < 0) {
				params.put(Uri.decode(part), "");
			} else {
				params.put(Uri.decode(part.substring(0, equals)), Uri.decode(part.substring(equals + 1)));
			}
		}
		return params;
	}
}
