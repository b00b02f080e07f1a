/*
 * Parses the layout options of a tab container from the settings JSON and builds
 * TabContainerFragment with the features whose parent is this feature's id. Selection shows that
 * fragment unless the detail display type is EXTERNAL, which is only logged. Placement in a
 * container yields either that fragment or an EmptyFeatureFragment placeholder when the container
 * is empty. Several settings are derived rather than copied: the starting tab index, the
 * text-shown flag, and three style checks on one integer code.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.TabContainerFragment;

import java.util.List;

public class TabContainer extends Feature {

    private final boolean navAtTop;
    private final int navBackgroundColor;
    private final int navStyle;
    private final int navSelectionColor;
    private final boolean firstChildHidden;
    private final int initialChildIndex;
    private final int navHeight;
    private final boolean imageScaleFill;
    private final boolean textShown;
    private final boolean imageShown;

    public TabContainer(int id, String name, DisplayType displayType, String title, List<String> tags, String subtitle, int sortOrder, Feature.DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, Feature.FeatureType.TAB_CONTAINER, displayType, title, tags, subtitle, sortOrder, detailDisplayType, parentId, settings);

        navAtTop = getSettingBoolean("subnav_location_top");
        // Defaults come from the feature's own colors, the background for the nav bar and the
        // highlight for the selection, so _colors must already be set by the superclass
        // constructor.
        navBackgroundColor = getSettingColor("subnav_background", _colors.getBackground());
        navStyle = getSettingInt("subnav_select_style");
        navSelectionColor = getSettingColor("subnav_select_color", _colors.getHighlight());
        firstChildHidden = getSettingBoolean("hidden_first_child");
        // Converts the 1-based "subnav_select_start" to a 0-based index, clamped at 0: a value of
        // 3 gives 2, while 0 or a negative value gives 0. A hidden first child always forces index
        // 0 and ignores the setting.
        initialChildIndex = firstChildHidden ? 0 : Math.max(getSettingInt("subnav_select_start") - 1, 0 );
        navHeight = getSettingInt("subnav_height");
        imageScaleFill = "fill".equals(getSettingString("image_scale"));
        // Must be assigned before textShown, which depends on it.
        imageShown = getSettingBoolean("show_image");
        // Text can only be turned off when images are on: with "show_image" false textShown is
        // true whatever "show_text" says, so a tab never has neither image nor text.
        textShown = !imageShown || getSettingBoolean("show_text");
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, prepareFragment(featureSupport));
        } else {
            Log.e(TabContainer.class.getSimpleName(), "Tab Container Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean emptyContainer) {
        // An empty container receives a placeholder fragment for this feature instead of the tab
        // layout and its children.
        if (emptyContainer) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return prepareFragment(featureSupport);
        }
    }

    /**
     * Children are fetched from the feature support on every call, so each new fragment reflects
     * the current set of features whose parent id is this one.
     */
    private Fragment prepareFragment(FeatureSupportInterface featureSupport) {
        return TabContainerFragment.newInstance(this, featureSupport.getFeaturesWithParent(_id));
    }

    public boolean isNavAtTop() {
        return navAtTop;
    }

    public int getNavBackgroundColor() {
        return navBackgroundColor;
    }

    public int getNavSelectionColor() {
        return navSelectionColor;
    }

    public boolean isFirstChildHidden() {
        return firstChildHidden;
    }

    public int getInitialChildIndex() {
        return initialChildIndex;
    }

    public int getNavHeight() {
        return navHeight;
    }

    public boolean isImageScaleFill() {
        return imageScaleFill;
    }

    public boolean isTextShown() {
        return textShown;
    }

    public boolean isImageShown() {
        return imageShown;
    }

    /**
     * The three style checks test the same "subnav_select_style" code: 4 is arrow, 3 is outline, 2
     * is background, and any other value makes all three false.
     */
    public boolean isArrowStyle() {
        return 4 == navStyle;
    }
    public boolean isOutlineStyle() {
        return 3 == navStyle;
    }
    public boolean isBackgroundStyle() {
        return 2 == navStyle;
    }
}
