package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * API model for a Localytics API
 *
 */
public class Localytics extends Api {
	
	public Localytics(@NonNull JsonObject settings) {
		super(ApiType.LOCALYTICS, settings);
	}
}
