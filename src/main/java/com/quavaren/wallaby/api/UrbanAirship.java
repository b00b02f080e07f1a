/*
 * Parses tag definitions from the settings "tags" array into Tag objects and keeps each tag's
 * subscription choice in SharedPreferences under a fixed prefix plus the tag key. getTags reloads
 * every Tag's flag from those preferences, and applyTags pushes the stored choices to the Urban
 * Airship channel once the SDK is ready.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.urbanairship.UAirship;
import com.urbanairship.channel.TagEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UrbanAirship extends Api {

	/**
	 * One configurable channel tag; its in-memory subscribed flag matches the preferences only
	 * after getTags or the public setSubscribed has run.
	 */
	public static class Tag {
		private final String _key;
		private final String _display;
		private final String _description;
		private final boolean _defaultOptIn;

		private boolean _isSubscribed;

		Tag(@NonNull String key, @NonNull String display, @Nullable String description, boolean defaultOptIn) {
			_key = key;
			_display = display;
			_description = description;
			_defaultOptIn = defaultOptIn;
		}

		@NonNull
		public String getKey() {
			return _key;
		}

		@NonNull
		public String getDisplay() {
			return _display;
		}

		public boolean isDefaultOptIn() {
			return _defaultOptIn;
		}

		public boolean isSubscribed() {
			return _isSubscribed;
		}

		/**
		 * The key prefix must stay identical to the one used in getTags and applyTags, or the
		 * stored choice will not be found.
		 */
		public void setSubscribed(@NonNull SharedPreferences preferences, boolean subscribed) {
			preferences.edit().putBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + _key, subscribed).apply();

			_isSubscribed = subscribed;
		}

		/**
		 * Updates memory only; getTags uses it to load stored values without rewriting them.
		 */
		void setSubscribed(boolean subscribed) {
			_isSubscribed = subscribed;
		}

	}
	private final List<Tag> _tags;

	public UrbanAirship(@NonNull JsonObject settings) {
		super(ApiType.URBAN_AIRSHIP, settings);

		JsonArray jsonTags = getSettingsArray("tags");
		// A missing or empty array leaves an immutable empty list, so hasTags returns false and
		// applyTags does nothing.
		if (jsonTags != null && jsonTags.size() > 0) {
			_tags = new ArrayList<>(jsonTags.size());
			for (JsonElement object : jsonTags) {
				try {
					JsonObject individual = object.getAsJsonObject();
					// Entries without key or display are skipped, and a non-object entry throws
					// from getAsJsonObject and is skipped by the catch.
					if (individual.has("key") && individual.has("display")) {
						String description = individual.has("long") ? individual.get("long").getAsString() : null;
						// No "opt-in" field gives true, "opt-in":"off" gives false, and any other
						// string such as "on" gives true.
						boolean defaultOptIn = !individual.has("opt-in") || !"off".equals(individual.get("opt-in").getAsString());
						_tags.add(new Tag(individual.get("key").getAsString(), individual.get("display").getAsString(), description, defaultOptIn));
					}
				} catch (IllegalStateException | ClassCastException ignored) {}
			}

		} else {
			_tags = Collections.emptyList();
		}
	}

	public boolean hasTags() {
		return _tags.size() > 0;
	}

	@NonNull
	public List<Tag> getTags(@NonNull SharedPreferences preferences) {
		for (Tag t : _tags) {
			t.setSubscribed(preferences.getBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + t.getKey(), t.isDefaultOptIn()));
		}
		return _tags;
	}

	public void applyTags(@NonNull SharedPreferences preferences) {
		// Skips starting the SDK callback when there is nothing to apply.
		if (_tags.size() == 0) {
			return;
		}
		List<Tag> tags = new ArrayList<>(_tags); // Snapshot of the tags for the callback
		// The callback may run later, once the SDK is ready, which is why it works from the copied
		// list.
		UAirship.shared(airship -> {
			TagEditor tagEditor = airship.getChannel().editTags();
			for (Tag t : tags) {
				// Reads the preference at callback time rather than the Tag's flag, so tags never
				// loaded through getTags still get their stored or default state.
				if (preferences.getBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG." + t.getKey(), t.isDefaultOptIn())) {
					tagEditor.addTag(t.getKey());
				} else {
					tagEditor.removeTag(t.getKey());
				}
			}
			tagEditor.apply();
		});
	}

}
