/*
 * Placeholder feature that keeps whatever FeatureType it is given and passes every constructor
 * argument unchanged to Feature; selecting it does nothing.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

@SuppressLint("ParcelCreator")
public class UnknownFeature extends Feature {

    /**
     * Unlike the sibling subclasses, the feature type comes in as a parameter rather than being
     * fixed.
     */
    public UnknownFeature(int id, String name, FeatureType featureType, DisplayType displayType, String logo,
                          List<String> iconUrls, String url, int requestCode, DetailDisplayType detailDisplayType,
                          int sortOrder, JsonObject settings) {
        super(id, name, featureType, displayType, logo, iconUrls, url, requestCode, detailDisplayType, sortOrder, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // refuse to do anything
    }
}
