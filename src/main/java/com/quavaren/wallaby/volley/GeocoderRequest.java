/*
 * Looks up a free-text address with a geocoding web service and turns the first result into a
 * display name plus coordinates. The query is URL-encoded into a GET request. createFromJsonObject
 * builds a GeocodeResult, or returns null when the status is not "OK" or no results came back.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderRequest extends JsonObjectRequest<GeocoderRequest.GeocodeResult> {

    public GeocoderRequest(String query,
                           Response.Listener<GeocodeResult> listener,
                           Response.ErrorListener errorListener) {
        super(Request.Method.GET,
                "http://maps.googleapis.com/maps/api/geocode/json?sensor=false&address="
                        + Uri.encode(query),
                null, listener, errorListener);
    }

    @Override
    protected GeocodeResult createFromJsonObject(JSONObject jsonObject) throws JSONException {
        if ("OK".equals(jsonObject.getString("status"))) {
            JSONArray geocoderResultsArray = jsonObject.getJSONArray("results");
            if (geocoderResultsArray.length() > 0) {
                JSONObject geocoderResults = geocoderResultsArray.getJSONObject(0);

                String friendlyName = null, locality = null, state = null;
                // Address components are optional; without them the name stays null but
                // coordinates are still returned.
                JSONArray addressComponentsArray = geocoderResults.optJSONArray("address_components");
                if (addressComponentsArray != null) {
                    JSONObject addressComponent;
                    JSONArray componentsArray;
                    String typeName;
                    int length = addressComponentsArray.length(), innerLength, i = 0, innerI;
                    // Both loops stop as soon as locality and state are each set, so later
                    // components are not read. Each component read must have a types array, or a
                    // JSONException is thrown.
                    while (i < length && (locality == null || state == null)) {
                        addressComponent = addressComponentsArray.getJSONObject(i++);
                        componentsArray = addressComponent.getJSONArray("types");
                        innerLength = componentsArray.length();
                        innerI = 0;
                        while (innerI < innerLength &&
                                (locality == null || state == null)) {
                            typeName = componentsArray.getString(innerI++);
                            if ("locality".equals(typeName)) {
                                locality = addressComponent.getString("long_name");
                            } else if ("administrative_area_level_1".equals(typeName)) {
                                // The short name is preferred, e.g. "IL" over "Illinois".
                                state = addressComponent.optString("short_name");
                                if (TextUtils.isEmpty(state)) {
                                    // Use long name if short name is not available.
                                    state = addressComponent.getString("long_name");
                                }
                            }
                        }
                    }
                }

                // The name is "locality, state" when both exist, e.g. "Springfield, IL". Otherwise
                // it is whichever one is present, and null when neither is.
                if (!TextUtils.isEmpty(locality)) {
                    if (!TextUtils.isEmpty(state)) {
                        friendlyName = locality + ", " + state;
                    } else {
                        friendlyName = locality;
                    }
                } else if (!TextUtils.isEmpty(state)) {
                    friendlyName = state;
                }

                // geometry.location with lat and lng is required; a missing field throws
                // JSONException.
                JSONObject locationObj = geocoderResults.getJSONObject("geometry")
                        .getJSONObject("location");
                return new GeocodeResult(friendlyName,
                        new LatLng(locationObj.getDouble("lat"), locationObj.getDouble("lng")));
            }
        }

        return null;
    }

    /**
     * Immutable pair of the display name, which may be null, and the coordinates.
     */
    public static class GeocodeResult {
        private final String _name;
        private final LatLng _location;

        public GeocodeResult(String name, LatLng location) {
            _name = name;
            _location = location;
        }

        public String getName() {
            return _name;
        }

        public LatLng getLocation() {
            return _location;
        }
    }

}
