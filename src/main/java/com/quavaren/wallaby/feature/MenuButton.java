/*
 * A menu-button feature: selecting it asks the support object to show the menu. The constructor
 * passes every argument on to EmptyFeature and fixes the type to MENU_BUTTON.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

public class MenuButton extends EmptyFeature {

    public MenuButton(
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
        // The feature type is set here rather than taken as a parameter, so a MenuButton cannot be
        // built with another type.
        super(id, name, FeatureType.MENU_BUTTON, displayType, imageLink, categories, instructions,
                minimumRequiredLevel, detailDisplayType, sortOrder, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface support) {
        support.showMenu();
    }
}
