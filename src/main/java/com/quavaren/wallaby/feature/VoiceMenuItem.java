/*
 * Menu-item feature built from a tag alone, with the tag's hashCode as id and no logo, icons or
 * URL; selecting it opens the actions dialog.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;

import com.google.gson.JsonObject;

public class VoiceMenuItem extends EmptyFeature {

    public VoiceMenuItem(String tag) {
        super(tag.hashCode(), tag, FeatureType.MENU_ITEM, DisplayType.MENU_ITEM, null, null, null, 0,
                DetailDisplayType.NONE, 0, new JsonObject());
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        featureSupport.showActionsDialog();
    }
}
