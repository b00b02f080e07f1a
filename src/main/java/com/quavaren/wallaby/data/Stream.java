/*
 * Builds an immutable stream description from a Gson JsonObject, reading each member through the
 * private static helpers at the bottom, which return a caller-given default when the member is
 * absent. Nested preroll and triton_values objects are kept only when their isValid check passes,
 * so their getters return either null or a valid object. Location settings come from location_pass
 * together with the latitude and longitude parameter names, and nothing changes after
 * construction.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Stream {
	private final int _id;
	private final String _name;
	private final String _imageLink;
	private final boolean _isImageScaleFill;
	private final String _url;
	private final String _urlLowBandwidth;
	private final String _aacUrl;
	private final String _aacUrlLowBandwidth;
	private final boolean _hasAlbumArt;
	private final String _playingDisplayText;
	private final String _stoppedDisplayText;
	private final String _metadataDelimiter;
	private final boolean _isArtistFirst;
	private final String _alternateShareLink;
	private final String _tuneGenieLink;
	private final boolean _excludeFromAuto;
	private final Preroll _preroll;
	private final TritonValues _tritonValues;
	private final boolean isLocationEnabled;
	private final boolean promptForLocation;
	private final String latParam;
	private final String lonParam;

	/**
	 * Every final field is assigned exactly once on each path through this constructor, which is
	 * why the location block repeats its assignments in every branch.
	 */
	public Stream(JsonObject json) {
		_id = getJsonInt(json, "id", 0);
		_name = getJsonString(json, "name", "");
		_imageLink = getJsonString(json, "image", null);
		// Only the exact string "fill" sets scale-fill; a missing member or any other value, such
		// as "fit", leaves it false.
		_isImageScaleFill = "fill".equals(getJsonString(json, "image_scale", null));
		// The four stream URLs use the empty-is-null reader, so an empty string in the JSON is
		// stored as null and callers need only a null check.
		_url = getJsonStringEmptyIsNull(json, "stream_hq", null);
		_urlLowBandwidth = getJsonStringEmptyIsNull(json, "stream_lq", null);
		_aacUrl = getJsonStringEmptyIsNull(json, "stream_aac_hq", null);
		_aacUrlLowBandwidth = getJsonStringEmptyIsNull(json, "stream_aac_lq", null);
		_hasAlbumArt = getJsonBoolean(json, "pull_art", false);
		_playingDisplayText = getJsonString(json, "play_display", "");
		_stoppedDisplayText = getJsonString(json, "stop_display", "");
		_metadataDelimiter = getJsonString(json, "meta_delimiter", "");
		// A missing meta_order defaults to 1, meaning artist first; any other number, e.g. 2, sets
		// it false.
		_isArtistFirst = 1 == getJsonInt(json, "meta_order", 1);
		_alternateShareLink = getJsonString(json, "share_link", null);
		_tuneGenieLink = getJsonString(json, "tune_genie", null);
		_excludeFromAuto = getJsonBoolean(json, "exclude_from_auto", false);
		JsonObject prerollJson = getJsonObject(json, "preroll");
		Preroll prerollTemp;
		// The assignment inside the condition builds a Preroll only when the JSON object exists;
		// an invalid one is dropped and null stored instead.
		if (prerollJson != null && (prerollTemp = new Preroll(prerollJson)).isValid()) {
			_preroll = prerollTemp;
		} else {
			_preroll = null;
		}
		JsonObject tritonJson = getJsonObject(json, "triton_values");
		TritonValues tritonValuesTemp;
		// Same pattern as preroll; isTritonStream depends on this field being null whenever the
		// Triton values are missing or fail isValid.
		if (tritonJson != null && (tritonValuesTemp = new TritonValues(tritonJson)).isValid()) {
			_tritonValues = tritonValuesTemp;
		} else {
			_tritonValues = null;
		}
		// "prompt" and "passive" both read the parameter names and differ only in
		// promptForLocation; any other value clears them.
		String locationType = getJsonString(json, "location_pass", null);
		if (locationType != null) {
			if ("prompt".equals(locationType)) {
				promptForLocation = true;
				latParam = getJsonString(json, "location_latitude", null);
				lonParam = getJsonString(json, "location_longitude", null);
			} else if ("passive".equals(locationType)) {
				promptForLocation = false;
				latParam = getJsonString(json, "location_latitude", null);
				lonParam = getJsonString(json, "location_longitude", null);
			} else {
				promptForLocation = false;
				latParam = null;
				lonParam = null;
			}
			// Enabled only when both names were read; e.g. "prompt" with only location_latitude
			// leaves isLocationEnabled false while promptForLocation stays true and latParam is
			// kept.
			isLocationEnabled = latParam != null && lonParam != null;
		} else {
			isLocationEnabled = false;
			promptForLocation = false;
			latParam = null;
			lonParam = null;
		}
	}

    /**
     * The private constructor means only Stream builds these, from its triton_values object.
     */
    public static class TritonValues {
        public final String stationId;
        public final String appId;
        public final String broadcasterId;
        public final String callSign;
        public final String tapId;
        public final String cmodDomain;
        public final boolean adSync;
        private final String syncSize;

        private TritonValues(JsonObject json) {
            stationId = getJsonString(json, "station_id_key", null);
            // Unlike the other keys, a missing app id becomes "none" rather than null, and it
            // plays no part in isValid.
            appId = getJsonString(json, "app_id_key", "none");
            broadcasterId = getJsonString(json, "broadcaster_id_key", null);
            callSign = getJsonString(json, "call_sign_key", null);
            tapId = getJsonString(json, "tap_id", null);
			cmodDomain = getJsonString(json, "cmod_domain", null);
            adSync = getJsonBoolean(json, "ad_sync", false);
            syncSize = getJsonString(json, "sync_size", null);
        }

        public boolean isValid() {
            return stationId != null && broadcasterId != null && callSign != null;
        }

        /**
         * sync_size "both" makes this and isRectangleSize true; a missing value makes both false.
         */
        public boolean isBannerSize() {
            return "banner".equals(syncSize) || "both".equals(syncSize);
        }

        public boolean isRectangleSize() {
            return "rectangle".equals(syncSize) || "both".equals(syncSize);
        }
    }

    public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getImageLink() {
		return _imageLink;
	}

	public boolean isImageScaleFill() {
		return _isImageScaleFill;
	}

	public String getUrl() {
		return _url;
	}

	public String getUrlLowBandwidth() {
		return _urlLowBandwidth;
	}

	public String getAacUrl() {
		return _aacUrl;
	}

	public String getAacUrlLowBandwidth() {
		return _aacUrlLowBandwidth;
	}

	public boolean isHasAlbumArt() {
		return _hasAlbumArt;
	}

	public String getPlayingDisplayText() {
		return _playingDisplayText;
	}

	public String getStoppedDisplayText() {
		return _stoppedDisplayText;
	}

	public String getMetadataDelimiter() {
		return _metadataDelimiter;
	}

	public boolean isArtistFirst() {
		return _isArtistFirst;
	}

	public String getAlternateShareLink() {
		return _alternateShareLink;
	}

	public Preroll getPreroll() {
		return _preroll;
	}

	public String getTuneGenieLink() {
		return _tuneGenieLink;
	}

	public boolean excludeFromAuto() {
		return _excludeFromAuto;
	}

	public boolean isTritonStream() {
		return _tritonValues != null;
	}

	public TritonValues getTritonValues() {
		return _tritonValues;
	}

	public boolean isLocationEnabled() {
        return isLocationEnabled;
    }

    public boolean isPromptForLocation() {
        return promptForLocation;
    }

    public String getLatParam() {
        return latParam;
    }

    public String getLonParam() {
		return lonParam;
	}

	private static String getJsonString(JsonObject json, String memberName, String defaultValue) {
		// Gson's get returns null only when the member is absent, so the default applies only
		// then; a present member is converted by getAsString.
		JsonElement element = json.get(memberName);
		return element != null ? element.getAsString() : defaultValue;
	}

	private static String getJsonStringEmptyIsNull(JsonObject json, String memberName, String defaultValue) {
		JsonElement element = json.get(memberName);
		String value = element != null ? element.getAsString() : defaultValue;
		// Turns "" into null whether it came from the JSON or from the default.
		return value != null && value.isEmpty() ? null : value;
	}

	private static int getJsonInt(JsonObject json, String memberName, int defaultValue) {
		JsonElement element = json.get(memberName);
		return element != null ? element.getAsInt() : defaultValue;
	}

	private static boolean getJsonBoolean(JsonObject json, String memberName, boolean defaultValue) {
		JsonElement element = json.get(memberName);
		return element != null ? element.getAsBoolean() : defaultValue;
	}

	private static JsonObject getJsonObject(JsonObject json, String memberName) {
		JsonElement element = json.get(memberName);
		// Returns null for an absent member; a present member goes through getAsJsonObject, which
		// throws IllegalStateException when the element is not an object.
		return element == null ? null : element.getAsJsonObject();
	}
}
