/*
 * Stores a Google Analytics opt-out flag in SharedPreferences and mirrors it to the analytics
 * instance through static helpers, while each instance exposes the tracking id read from its
 * settings.
 */
package com.quavaren.wallaby.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public class GoogleAnalytics extends Api {
	private static final String OPT_OUT_KEY = "com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT";

	public static boolean isGoogleAnalyticsEnabled(@NonNull SharedPreferences preferences) {
		// The preference holds the opt-out, so a missing entry means analytics is enabled.
		return !preferences.getBoolean(OPT_OUT_KEY, false);
	}

	public static void setGoogleAnalyticsEnabled(@NonNull Context ctx, @NonNull SharedPreferences preferences, boolean enable) {
		// The inverted value is also pushed to the analytics instance so the change takes effect
		// immediately rather than only on the next read.
		preferences.edit().putBoolean(OPT_OUT_KEY, !enable).apply();
		com.google.android.gms.analytics.GoogleAnalytics.getInstance(ctx).setAppOptOut(!enable);
	}

	private final String _id = getSettingString("id");

	private final boolean _trackExceptions = getSettingsBoolean("exceptions", false);

	public GoogleAnalytics(@NonNull JsonObject settings) {
		super(ApiType.GOOGLE_ANALYTICS, settings);
	}

	/**
	 * Get the Google Analytics Id specified by this App
	 * @return The Id, or null if one was not configured.
	 */
	@Nullable
	public String getId() {
		return _id;
	}
}
