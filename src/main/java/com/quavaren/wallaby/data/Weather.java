/*
 * Parses a current-weather JSON object into immutable public fields, converting the Kelvin
 * temperature once in the constructor to rounded Fahrenheit and Celsius. getWeatherString maps
 * weatherId to a glyph string through a static SparseArray shared by all instances, built on first
 * use under WEATHER_MAP_LOCK and reused afterwards.
 */
package com.quavaren.wallaby.data;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
	public final int celsius;
	/**
	 * Holds Fahrenheit; celsius holds the same reading in Celsius.
	 */
	public final int temperature;
	public final int weatherId;
	public final long id;
	public final String city;
	public final String icon;
	public final String description;

	private static transient SparseArray<String> _weatherIdMap; // lazy loaded
	private static final Object WEATHER_MAP_LOCK = new Object();

	/**
	 * Any missing key, an empty weather array or a non-numeric temp makes org.json throw
	 * JSONException, so no partly built Weather is returned.
	 */
	public Weather(JSONObject json) throws JSONException {
		id = json.getLong("id");
		city = json.getString("name");
		// Only the first entry of the weather array is used.
		JSONObject weatherJson = json.getJSONArray("weather").getJSONObject(0);
		weatherId = weatherJson.getInt("id");
		icon = weatherJson.getString("icon");
		description = weatherJson.getString("description");
		float kelvin = (float) json.getJSONObject("main").getDouble("temp");
		temperature = kelvinToFarenheit(kelvin);
		celsius = kelvinToCelsius(kelvin);
	}

	public String getWeatherString() {
		// Reads the static field into a local once, then rechecks it inside the lock, so a thread
		// that waited reuses the table another thread built instead of building a second one.
		SparseArray<String> weatherIdMap = _weatherIdMap;
		if (weatherIdMap == null) {
			synchronized (WEATHER_MAP_LOCK) {
				weatherIdMap = _weatherIdMap;
				if (weatherIdMap == null) {
					// The capacity equals the number of put calls below, so the array does not
					// grow while filling.
					weatherIdMap = new SparseArray<>(61); // 61 weather IDs
					weatherIdMap.put(200, "\uf01e");
					weatherIdMap.put(201, "\uf01e");
					weatherIdMap.put(202, "\uf01e");
					weatherIdMap.put(210, "\uf016");
					weatherIdMap.put(211, "\uf016");
					weatherIdMap.put(212, "\uf016");
					weatherIdMap.put(221, "\uf016");
					weatherIdMap.put(230, "\uf01e");
					weatherIdMap.put(231, "\uf01e");
					weatherIdMap.put(232, "\uf01e");
					weatherIdMap.put(300, "\uf01c");
					weatherIdMap.put(301, "\uf01c");
					weatherIdMap.put(302, "\uf019");
					weatherIdMap.put(310, "\uf017");
					weatherIdMap.put(311, "\uf019");
					weatherIdMap.put(312, "\uf019");
					weatherIdMap.put(313, "\uf01a");
					weatherIdMap.put(314, "\uf019");
					weatherIdMap.put(321, "\uf01c");
					weatherIdMap.put(500, "\uf01c");
					weatherIdMap.put(501, "\uf019");
					weatherIdMap.put(502, "\uf019");
					weatherIdMap.put(503, "\uf019");
					weatherIdMap.put(504, "\uf019");
					weatherIdMap.put(511, "\uf017");
					weatherIdMap.put(520, "\uf01a");
					weatherIdMap.put(521, "\uf01a");
					weatherIdMap.put(522, "\uf01a");
					weatherIdMap.put(531, "\uf01d");
					weatherIdMap.put(600, "\uf01b");
					weatherIdMap.put(601, "\uf01b");
					weatherIdMap.put(602, "\uf0b5");
					weatherIdMap.put(611, "\uf017");
					weatherIdMap.put(612, "\uf017");
					weatherIdMap.put(615, "\uf017");
					weatherIdMap.put(616, "\uf017");
					weatherIdMap.put(620, "\uf017");
					weatherIdMap.put(621, "\uf01b");
					weatherIdMap.put(622, "\uf01b");
					weatherIdMap.put(701, "\uf01a");
					weatherIdMap.put(711, "\uf062");
					weatherIdMap.put(721, "\uf0b6");
					weatherIdMap.put(731, "\uf063");
					weatherIdMap.put(741, "\uf014");
					weatherIdMap.put(761, "\uf063");
					weatherIdMap.put(762, "\uf063");
					weatherIdMap.put(771, "\uf011");
					weatherIdMap.put(781, "\uf056");
					weatherIdMap.put(800, "\uf00d");
					weatherIdMap.put(801, "\uf011");
					weatherIdMap.put(802, "\uf011");
					weatherIdMap.put(803, "\uf012");
					weatherIdMap.put(804, "\uf013");
					weatherIdMap.put(900, "\uf056");
					weatherIdMap.put(901, "\uf01d");
					weatherIdMap.put(902, "\uf073");
					weatherIdMap.put(903, "\uf076");
					weatherIdMap.put(904, "\uf072");
					weatherIdMap.put(905, "\uf021");
					weatherIdMap.put(906, "\uf015");
					weatherIdMap.put(957, "\uf050");
					// publish only once fully populated
					_weatherIdMap = weatherIdMap;
				}
			}
		}
		// An id with no entry, e.g. 999, returns the empty string.
		return weatherIdMap.get(weatherId, "");
	}

	/**
	 * Example: 293.15 K gives 293.15 * 9 / 5 - 459.67 = 68; Math.round rounds halves upward, so
	 * -0.5 becomes 0.
	 */
	private static int kelvinToFarenheit(float kelvin) {
		return Math.round((kelvin * 9f / 5f) - 459.67f);
	}

	/**
	 * Example: 293.15 K minus 273.15 gives 20.
	 */
	private static int kelvinToCelsius(float kelvin) {
		return Math.round(kelvin - 273.15f);
	}
}
