/*
 * Writes device facts into a request's JSON object: form factor, country, language, maker, model,
 * screen size and density, system name, time zone offset and OS release. initialize must run
 * first, since the screen-based values and orientation read through the stored context. Form
 * factor, resolution and scale are computed on first use and cached in static fields. Country and
 * time zone go through one-shot helpers that write themselves under their own keys.
 */
package com.tapfortap;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfo {

	/**
	 * Application context, so holding it in a static field does not keep an Activity alive.
	 */
	private static Context context;

	private static final InfoHelpers.OneShotVariable country = new Country();
	private static final InfoHelpers.OneShotVariable timezone = new TimeZone();
	private static String klass = null;
	private static String resolution = null;
	private static String screenScale = null;

	static void initialize(Context c) {
		context = c.getApplicationContext();
	}

	public static void addTo(JSONObject json) throws JSONException {
		json.put("class", getKlass());
		country.addTo(json);
		json.put("language", Locale.getDefault().getLanguage());
		json.put("make", Build.MANUFACTURER);
		json.put("model", Build.MODEL);
		json.put("resolution", getResolution());
		json.put("screen_scale", getScreenScale());
		json.put("system", "Android");
		timezone.addTo(json);
		json.put("version", Build.VERSION.RELEASE);
	}

	private static String getKlass() {
		if (klass == null) {
			boolean largeScreen = (getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_LARGE);
			largeScreen |= (getScreenLayoutSize(context) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

			boolean hasSdk11 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

			// A tablet needs both a large or extra-large screen layout and API 11 or newer; a
			// large screen on an older release, or any normal or small screen, counts as a phone.
			if (largeScreen && hasSdk11) {
				klass = "tablet";
			} else {
				klass = "phone";
			}
		}
		return klass;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static int getScreenLayoutSize(Context context) {
		// The mask keeps only the size bits of screenLayout, dropping the other layout flags, so
		// the result can be compared with SIZE_LARGE and SIZE_XLARGE.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	private static String getResolution() {
		if (resolution == null) {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// E.g. a 1080 by 1920 pixel display gives "1080x1920"; being cached after the first
			// call, a later rotation does not change it.
			resolution = String.valueOf(metrics.widthPixels) + "x" + String.valueOf(metrics.heightPixels);
		}
		return resolution;
	}

	private static String getScreenScale() {
		if (screenScale == null) {
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// Locale.US keeps a period as the decimal separator; density 2.0 gives "2.00", 1.5
			// gives "1.50".
			screenScale = String.format(Locale.US, "%1.2f", metrics.density);
		}
		return screenScale;
	}

	static String getOrientation() {

		switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return "portrait";
			case Configuration.ORIENTATION_LANDSCAPE:
				return "landscape";
		}

		// Square, undefined or any other orientation value falls back to portrait.
		return "portrait";
	}

	private static class Country extends InfoHelpers.OneShotVariable {
		Country() {
			super("country");
		}

		@Override
		protected String get() {
			return Locale.getDefault().getCountry();
		}
	}

	private static class TimeZone extends InfoHelpers.OneShotVariable {
		TimeZone() {
			super("timezone");
		}

		@Override
		protected String get() {
			// Raw offset in minutes, without daylight saving: UTC+5:30 is 19800000 ms, divided by
			// 60000 gives "330".
			return String.valueOf(java.util.TimeZone.getDefault().getRawOffset() / 60000);
		}
	}
}
