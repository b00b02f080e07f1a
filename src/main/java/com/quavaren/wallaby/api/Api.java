/*
 * Converts a JSON array of typed entries to and from a list of Api objects through a Gson adapter
 * that writes each entry as a "type" integer plus a "settings" object, and reads it back by
 * handing the decoded type and settings to ApiType.instantiateApi. Subclasses read their
 * configuration from the shared _settings object through the protected getters, usually from field
 * initializers that run after this constructor has stored the settings. Equality and hashing
 * depend only on the type and the settings.
 */
package com.quavaren.wallaby.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all persisted APIs.
 *
 * This class deals with converting the JSON in an App to and from a list of Api
 * objects. The child classes wrap that data in a more usable form.
 *
 */
public abstract class Api {
	
	/**
	 * Registering the converter for Api and passing the List<Api> type makes each element go
	 * through ApiGsonConverter.serialize instead of reflective serialization of the subclass
	 * fields.
	 */
	public static String toJsonString(@NonNull List<Api> apis) {
		return new GsonBuilder()
				.registerTypeAdapter(Api.class, new ApiGsonConverter())
				.create()
				.toJson(apis, new TypeToken<List<Api>>() {}.getType());
	}

	public static ArrayList<Api> fromJsonString(@NonNull String jsonString) {
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(Api.class, new ApiGsonConverter())
				.create();

		Type listType = new TypeToken<ArrayList<Api>>() {}.getType();
		// Malformed JSON gives an empty list rather than an exception, but other parse errors,
		// such as the missing type field thrown by deserialize, still propagate to the caller.
		try {
			return gson.fromJson(jsonString, listType);
		} catch (JsonSyntaxException e) {
			return new ArrayList<>(0);
		}
	}

	// Everything extends this
	protected ApiType _type;
	protected JsonObject _settings;
	
	protected Api(@Nullable ApiType apiType, JsonObject settings) {
		// A null type becomes UNKNOWN, so getType can promise a non-null result.
		_type = (apiType == null) ? ApiType.UNKNOWN : apiType;
		_settings = settings;
	}
	
	@Nullable
	protected String getSettingString(@NonNull String key) {
		// An absent key gives null, while a JSON null, object or array stored under the key makes
		// getAsString throw.
		JsonElement element = _settings.get(key);

		return (element != null) ? element.getAsString() : null;
	}
	
	protected boolean getSettingsBoolean(@NonNull String key, boolean defValue) {
		JsonElement element = _settings.get(key);

		// An absent key gives defValue; a non-boolean value is left to getAsBoolean to interpret
		// or reject.
		return (element != null) ? element.getAsBoolean() : defValue;
	}

	@Nullable
	protected JsonArray getSettingsArray(@NonNull String key) {
		JsonElement element = _settings.get(key);

		// Unlike the other getters, a value of the wrong kind yields null here instead of
		// throwing.
		return (element != null && element.isJsonArray()) ? element.getAsJsonArray() : null;
	}

	/**
	 * Return the api type
	 * @return The api type
	 */
	@NonNull
	public ApiType getType() {
		return _type;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, so equal objects hash alike.
		result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
		result = prime * result + ((_type == null) ? 0 : _type.hashCode());
		return result;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: objects of different subclasses are never equal, even with
		// identical settings.
		if (getClass() != obj.getClass())
			return false;
		Api other = (Api) obj;
		if (_settings == null) {
			if (other._settings != null)
				return false;
		} else if (!_settings.equals(other._settings))
			return false;
		return _type == other._type;
	}

	public static class ApiGsonConverter implements GsonCustomDeserializer<Api>, JsonSerializer<Api> {
		@Override
		public JsonElement serialize(Api src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject jsonObject = new JsonObject();
			// The type is stored as its integer value, which deserialize turns back into an
			// ApiType with getForValue.
			jsonObject.addProperty("type", src._type.getValue());
			jsonObject.add("settings", src._settings);
			return jsonObject;
		}

		@Override
		public Api deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();

			JsonElement jsonType = jsonObject.get("type");
			if (jsonType == null) {
				throw new JsonParseException("Missing type field in Api");
			}
			// A non-numeric type value makes getAsInt throw.
			ApiType type = ApiType.getForValue(jsonType.getAsInt());

			JsonElement jsonSettings = jsonObject.get("settings");
			// A missing or non-object settings value becomes an empty object, so subclass getters
			// never see a null _settings from this path.
			JsonObject settings = (jsonSettings != null && jsonSettings.isJsonObject()) ? jsonSettings.getAsJsonObject() : new JsonObject();
			return ApiType.instantiateApi(type, settings);
		}

		@Override
		public Type getType() {
			return Api.class;
		}
	}

}
