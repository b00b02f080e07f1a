/*
 * Concrete app settings feature that ties the shared settings logic to push subscriptions.
 * Subscriptions count as available only when an Urban Airship API is registered and reports tags.
 * getAppSettings returns this object, so the settings fragment receives it.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.UrbanAirship;

import java.util.List;

@SuppressLint("ParcelCreator")
public class AppSettings extends AppSettingsCommon {
    public AppSettings(int id, String defaultName, DisplayType displayType, String title, List<String> categories, String sub,
            int loadOrder, DetailDisplayType detailDisplayType, int detailLoadOrder, JsonObject settings) {
        super(id, defaultName, displayType, title, categories, sub, loadOrder, detailDisplayType, detailLoadOrder, settings);
    }

    @Override
    protected boolean hasSubscriptions(FeatureSupportInterface featureSupport) {
        Api api = featureSupport.getApiOfType(ApiType.URBAN_AIRSHIP);
        // The API is cast to UrbanAirship, so whatever is registered under this API type must be
        // that class.
        return api != null && ((UrbanAirship)api).hasTags();
    }

    @Override
    protected AppSettings getAppSettings() {
        return this;
    }
}
