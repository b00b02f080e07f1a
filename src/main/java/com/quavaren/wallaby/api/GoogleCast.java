/*
 * Holds the Google Cast configuration, reading application_id from its settings.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class GoogleCast extends Api {

	private final String _applicationId = getSettingString("application_id");
	public GoogleCast(JsonObject settings) {
		super(ApiType.GOOGLE_CAST, settings);
	}
}
