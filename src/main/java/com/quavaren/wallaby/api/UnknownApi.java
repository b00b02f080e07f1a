package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

/**
 * API model for an API type this app does not know
 *
 */
public class UnknownApi extends Api {

	public UnknownApi(@Nullable ApiType type, @NonNull JsonObject settings) {
		super(type, settings);
	}
}
