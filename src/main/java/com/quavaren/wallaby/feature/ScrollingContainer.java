/*
 * Represents a feature that shows its child features in a scrolling fragment. The children are
 * fetched through FeatureSupportInterface, using this feature's id as the parent id.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ScrollingContainer extends Feature {

    public ScrollingContainer(int id, String title, @NonNull DisplayType displayType, String image, @Nullable List<String> categories, String description, int parent, @Nullable DetailDisplayType detailDisplayType, int position, @NonNull JsonObject settings) {
        super(id, title, FeatureType.SCROLLING_CONTAINER, displayType, image, categories, description, parent, detailDisplayType, position, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        Fragment fragment;
        // EXTERNAL detail display is not supported; the feature logs an error and shows nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fragment = prepareFragment(featureSupportInterface);
            featureSupportInterface.showFeatureFragment(this, fragment);
        } else {
            Log.e(ScrollingContainer.class.getSimpleName(), "Scrolling Container Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean isTab){
        // Inside a tab, a placeholder EmptyFeatureFragment is returned instead of the child list.
        if (isTab) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return prepareFragment(featureSupportInterface);
        }
    }

    /**
     * Children are looked up on each call, so the fragment receives the features that are current
     * when it is created.
     */
    private ScrollingContainerFragment prepareFragment(FeatureSupportInterface fsi) {
        return ScrollingContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id));
    }
}
