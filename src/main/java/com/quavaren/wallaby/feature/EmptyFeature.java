/*
 * Abstract base whose container fragment is always the placeholder, whatever the layout;
 * subclasses such as CallPhoneNumber supply their own selection behaviour. The constructor only
 * forwards its arguments, so each subclass passes its own feature type.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

public abstract class EmptyFeature extends Feature {

    public EmptyFeature(int id, String name, FeatureType type, DisplayType displayType, String imageUrl, List<String> parentIds, String contentUrl, int sortIndex, DetailDisplayType detailDisplayType, int flags, JsonObject settings) {
        super(id, name, type, displayType, imageUrl, parentIds, contentUrl, sortIndex, detailDisplayType, flags, settings);
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean isTwoPane) {
        return EmptyFeatureFragment.newInstance(this);
    }
}
