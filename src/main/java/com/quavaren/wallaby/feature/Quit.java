/*
 * A quit feature: selecting it calls support.quit() and does nothing else. The constructor passes
 * its arguments through to EmptyFeature with the type fixed to QUIT.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Silences Android lint's ParcelCreator check, which flags Parcelable classes that lack a static
 * CREATOR field; this class declares none.
 */
@SuppressLint("ParcelCreator")
public class Quit extends EmptyFeature {

    public Quit(
            int id,
            String name,
            DisplayType displayType,
            String imageLink,
            List<String> categories,
            String instructions,
            int minimumRequiredLevel,
            DetailDisplayType detailDisplayType,
            int sortOrder,
            JsonObject settings
    ) {
        super(id, name, FeatureType.QUIT, displayType, imageLink, categories,
                instructions, minimumRequiredLevel, detailDisplayType, sortOrder, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface support) {
        support.quit();
    }
}
