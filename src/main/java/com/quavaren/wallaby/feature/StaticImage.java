/*
 * Holds the settings of a static image feature: image and link targets, a content display type, a
 * fill-or-not scale flag, and size and alignment codes, all read once in the constructor. Both on
 * selection and when placed in a container it builds a StaticImageFragment for itself, passing the
 * current content area height from the feature support. Selection with the EXTERNAL detail display
 * type logs an error instead.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.StaticImageFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class StaticImage extends Feature {

    private final String _imageLink;
    private final String _link;
    private final DetailDisplayType _contentDisplayType;
    private final boolean _isScaleFill;
    private final int _size;
    private final int _align;

    public StaticImage(int id, String name, DisplayType displayType, String title, List<String> tags, String subtitle, int sortOrder, Feature.DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, Feature.FeatureType.STATIC_IMAGE, displayType, title, tags, subtitle, sortOrder, detailDisplayType, parentId, settings);

        _imageLink = getSettingString("image");
        _link = getSettingString("link_to");
        // Converted from its stored integer by DetailDisplayType.getForValue; independent of the
        // inherited _detailDisplayType checked in onSelected.
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        // Exact, case-sensitive match: only the string "fill" sets the flag, and a missing setting
        // or any other value such as "Fill" or "fit" leaves it false, since "fill".equals(null) is
        // false.
        _isScaleFill = "fill".equals(getSettingString("scale"));
        _size = getSettingInt("size");
        _align = getSettingInt("align");
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // The content area height is queried at selection time, so the fragment is sized for
            // the layout as it is at that moment.
            StaticImageFragment fragment = StaticImageFragment.newInstance(this, featureSupport.getContentAreaHeight());
            featureSupport.showFeatureFragment(this, fragment);
        } else {
            Log.e(StaticImage.class.getSimpleName(), "Static Image Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean emptyContainer) {
        // The emptyContainer flag does not change the result; the same fragment as on selection is
        // built, with the container's current height.
        return StaticImageFragment.newInstance(this, featureSupport.getContentAreaHeight());
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLink() {
        return _link;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public int getSize() {
        return _size;
    }

    public int getAlign() {
        return _align;
    }
}
