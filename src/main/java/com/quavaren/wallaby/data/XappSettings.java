/*
 * Reads four string settings from a Gson JsonObject through Feature.getSettingString and keeps
 * them as final public fields. Equality and hashing cover all four fields, and two null fields
 * count as equal, so instances built from the same values compare equal.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

public class XappSettings {

	public final String apiKey;
	public final String appKey;
	public final String dfpNetwork;
	public final String dfpAdUnit;

	public XappSettings(JsonObject settings) {
		apiKey = Feature.getSettingString("api_key", settings);
		appKey = Feature.getSettingString("app_key", settings);
		dfpNetwork = Feature.getSettingString("dfp_network", settings);
		dfpAdUnit = Feature.getSettingString("dfp_adunit", settings);
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		XappSettings that = (XappSettings) o;

		if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) {
			return false;
		}
		if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) {
			return false;
		}
		if (dfpNetwork != null ? !dfpNetwork.equals(that.dfpNetwork) : that.dfpNetwork != null) {
			return false;
		}
		return dfpAdUnit != null ? dfpAdUnit.equals(that.dfpAdUnit) : that.dfpAdUnit == null;
	}

	@Override
	public int hashCode() {
		// Combines the four field hashes with the usual multiplier of 31, with a null field
		// counting as 0, which keeps the result consistent with equals.
		int result = apiKey != null ? apiKey.hashCode() : 0;
		result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
		result = 31 * result + (dfpNetwork != null ? dfpNetwork.hashCode() : 0);
		result = 31 * result + (dfpAdUnit != null ? dfpAdUnit.hashCode() : 0);
		return result;
	}
}
