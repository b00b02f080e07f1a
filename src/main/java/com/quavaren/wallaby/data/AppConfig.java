/*
 * Holds the app config that the server returns as JSON: a feature list, an API list, app-wide
 * settings and optional auto settings. AppConfigRequest fetches it with auth info and custom Gson
 * deserializers. It can also rebuild the config from Volley's disk cache while the cached entry is
 * still fresh. The query methods scan the parsed lists in order and return either the first match
 * or a new sorted list.
 */
package com.quavaren.wallaby.data;

import androidx.annotation.Nullable;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.auto.AutoSettings;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.volley.GsonAuthRequest;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app config served by the config server: the app's features, its APIs and its settings.
 * Parsed with Gson through {@link AppConfigRequest}.
 */
public class AppConfig {

    /**
     * The app-wide settings of the "settings" object.
     */
    public static class Settings {
        public String storeUrl;
        public boolean celsius;
        public SplashAdSettings splashAd;
        public String mainColor;
        public String mainText;
        public String header;
        public String headerSecond;
        public String logo;
        public boolean tallHeader;
        public boolean fullMenu;
        public boolean disabled;
        public boolean updateRequired;
        public boolean updateAvailable;
    }

    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {

        public AppConfigRequest(String url, AuthRequest.AuthInfo authInfo,
                                Response.Listener<AppConfig> listener, Response.ErrorListener errorListener) {
            // The two custom deserializers are registered for this parse, and the GET is sent with
            // a null body.
            super(AppConfig.class,
                    Arrays.<GsonCustomDeserializer<?>>asList(new Feature.FeatureDeserializer(), new Api.ApiGsonConverter()),
                    authInfo, Request.Method.GET, url, null, listener, errorListener);
        }

        /**
         * Get the app config from the cache, if the cached response is still fresh.
         *
         * @param cache The request queue's cache
         * @return The cached app config, or null if there is none or it needs a refresh
         */
        @Nullable
        public AppConfig loadFromCache(Cache cache) {
            Cache.Entry entry = cache.get(getCacheKey());
            // Returns null for a missing entry, an entry without data, or one past its soft TTL,
            // which tells the caller that a network fetch is needed.
            if (entry == null || entry.data == null || entry.refreshNeeded()) {
                return null;
            }
            // Parses the cached bytes as if they were a fresh 200 response with the stored
            // headers, through the same path as a network response.
            return parseNetworkResponse(new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data, false, 0L,
                    entry.allResponseHeaders)).result;
        }
    }

    /**
     * When Gson builds the object through the default constructor, these initializers leave empty
     * lists and default settings for keys the JSON lacks. _autoSettings has no default and stays
     * null.
     */
    private List<Feature> _features = new ArrayList<>();
    private List<Api> _apis = new ArrayList<>();
    private Settings _settings = new Settings();
    private AutoSettings _autoSettings;

    public Settings getSettings() {
        return _settings;
    }

    @Nullable
    public AutoSettings getAutoSettings() {
        return _autoSettings;
    }

    @Nullable
    public Api getApiOfType(ApiType type) {
        // Returns the first API of the given type, so later APIs of the same type are never
        // reached.
        for (Api api : _apis) {
            if (api.getType() == type) {
                return api;
            }
        }
        return null;
    }

    @Nullable
    public RegistrationApi getRegistrationApi() {
        // Matches by class, so a subclass of RegistrationApi also counts; the first match wins.
        for (Api api : _apis) {
            if (api instanceof RegistrationApi) {
                return (RegistrationApi) api;
            }
        }
        return null;
    }

    @Nullable
    public Registration getRegistrationFeature() {
        for (Feature feature : _features) {
            if (feature instanceof Registration) {
                return (Registration) feature;
            }
        }
        return null;
    }

    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        ArrayList<Feature> features = new ArrayList<>();
        for (Feature feature : _features) {
            if (feature.getType() == type) {
                features.add(feature);
            }
        }
        // Sorts by Feature's natural ordering. The result is a new list, so callers can change it
        // without touching the config; a type with no features gives an empty list.
        Collections.sort(features);
        return features;
    }

    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        ArrayList<Feature> features = new ArrayList<>();
        for (Feature feature : _features) {
            // Collects the features whose parent id equals parentId, then sorts them the same way
            // as getFeaturesOfType.
            if (feature.getParent() == parentId) {
                features.add(feature);
            }
        }
        Collections.sort(features);
        return features;
    }
}
