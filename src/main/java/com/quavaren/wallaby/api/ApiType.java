package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.PushManagerInterface;
import com.quavaren.wallaby.data.AppConfig;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

/**
 * Enum used by Api subclasses to indicate their types.
 *
 */
public enum ApiType implements EnumConverter<ApiType, Integer> {

	UNKNOWN(0),
	FACEBOOK(1),
	TWITTER(2),
	LOCALYTICS(3),
	GOOGLE_ANALYTICS(5),
	TRITON_LOYALTY(10),
	GOOGLE_CAST(11),
	GIGYA(12),
	URBAN_AIRSHIP(13),
	APTIVADA(16),
	OAUTH(17)
	;
	
	private static ReverseEnumMap<ApiType, Integer> REVERSEMAP = new ReverseEnumMap<>(ApiType.class);

	@NonNull
	public static ApiType getForValue(int value) {
		ApiType ret = REVERSEMAP.get(value);
		return (ret != null) ? ret : UNKNOWN;
	}

	private final int _value;
	
	private ApiType(int value) {
		_value = value;
	}
	
	/**
	 * Get the numeric value of this api type
	 * @return The numeric value
	 */
	public int getValue() {
		return _value;
	}

	@Override
	public Integer convert() {
		return _value;
	}


	/**
	 * Get an instance of the requested type of Api from the passed in config
	 * @param type The type to search for
	 * @param appConfig The context settings for an App
	 * @param pmi The Activity implementing PushManagerInterface, if available. Otherwise, null.
	 * @return An Api of the requested type, or null if one could not be found
	 */
	@Nullable
	public static Api getApiOfType(ApiType type, @Nullable AppConfig appConfig, PushManagerInterface pmi) {
		if (appConfig != null) {
			return appConfig.getApiOfType(type);
		} else {
			return null;
		}
	}

	/**
	 * Instantiate a new Api object of the passed in type with the supplied settings.
	 *
	 * @param type The ApiType of the Api to instantiate
	 * @param settings The JSON settings to instantiate with
	 *
	 * @return The instantiated Api object
	 */
	static Api instantiateApi(@Nullable ApiType type, @NonNull JsonObject settings) {
		if (type != null) {
			switch (type) {
				case FACEBOOK:
					return new Facebook(settings);
				case TWITTER:
					return new Twitter(settings);
				case LOCALYTICS:
					return new Localytics(settings);
				case GOOGLE_ANALYTICS:
					return new GoogleAnalytics(settings);
				case TRITON_LOYALTY:
					return new TritonLoyalty(settings);
				case GOOGLE_CAST:
					return new GoogleCast(settings);
				case GIGYA:
					return new Gigya(settings);
				case URBAN_AIRSHIP:
					return new UrbanAirship(settings);
				case APTIVADA:
					return new Aptivada(settings);
				case OAUTH:
					return new OAuth(settings);
			}
		}
		return new UnknownApi(type, settings);
	}
}
