/*
 * An EmptyFeature subclass that fixes its type to HOME_BUTTON and, when selected, hands control to
 * the support interface's showHome rather than opening a feature fragment.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Feature that shows the home content when selected.
 */
public class HomeButton extends EmptyFeature {
    public HomeButton(int id, String name, DisplayType style, String dataSource, List<String> categoryIds,
                 String metaString, int timeToLive, DetailDisplayType detailDisplayType,
                 int order, JsonObject settings) {
        super(id, name, FeatureType.HOME_BUTTON, style, dataSource, categoryIds, metaString, timeToLive,
                detailDisplayType, order, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        fsi.showHome();
    }

}
