/*
 * Configures a feature that presents its child features as buttons, in a list view, a tile view or
 * both. The constructor reads the "list_view" and "tile_view" objects, packs their text and image
 * placement into immutable holders, and picks which view is the default. The fragment from
 * prepareFragment receives this object together with the children listed under this feature's id.
 * Other layout flags are read once by field initializers.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {

    @SuppressWarnings("unused")
    public enum Position implements EnumConverter<Position, String> {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");

        private static final ReverseEnumMap<Position, String> REVERSEMAP = new ReverseEnumMap<>(Position.class);
        public static Position getForValue(String value) { return REVERSEMAP.get(value); }

        private final String _value;
        Position(String value) { _value = value; }
        public String convert() { return _value; }
    }

    /**
     * A position is null when the list view has no text or no image; hasText and hasImage mirror
     * that, so callers can test either one.
     */
    public static class ListViewSettings {
        public final Position textPosition;
        public final boolean hasText;
        public final Position imagePosition;
        public final boolean hasImage;
        public final boolean isScaleFill;

        public ListViewSettings(Position textPosition, Position imagePosition, boolean isScaleFill) {
            this.textPosition = textPosition;
            hasText = textPosition != null;
            this.imagePosition = imagePosition;
            hasImage = imagePosition != null;
            this.isScaleFill = isScaleFill;
        }
    }

    /**
     * Which constructor runs decides whether tiles have images. The one taking a scale flag always
     * sets hasImage; the other never does and never fills.
     */
    public static class TileViewSettings {
        public final Position textPosition;
        public final boolean hasText;
        public final boolean hasImage;
        public final boolean isScaleFill;

        public TileViewSettings(Position textPosition, boolean isScaleFill) {
            this.textPosition = textPosition;
            hasText = textPosition != null;
            hasImage = true;
            this.isScaleFill = isScaleFill;
        }

        public TileViewSettings(Position textPosition) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;
            this.hasImage = false;
            this.isScaleFill = false;
        }
    }

    private final boolean _isListViewDefault;
    private ListViewSettings _listViewSettings;
    private TileViewSettings _tileViewSettings;
    private final int _rowHeight = getSettingInt("row_height");
    private final boolean _softenOverlay = getSettingBoolean("soften_overlay");
    private final boolean _imagePadded = getSettingBoolean("image_padded");
    /**
     * The only flag here with an explicit default of true, so tiles stay square unless the setting
     * turns it off.
     */
    private final boolean _tileViewSquare = getSettingBoolean("tile_view_square", true);
    private final int _tileViewNumberAcross = getSettingInt("tile_view_number_across");
    private final boolean _tileViewSingleLine = getSettingBoolean("tile_view_single_line");

    public ButtonContainer(int id, String name, DisplayType displayType, String imageUrl, List<String> parentIds, String contentUrl, int sortIndex, DetailDisplayType detailDisplayType, int flags, JsonObject settings) {
        super(id, name, FeatureType.BUTTON_CONTAINER, displayType, imageUrl, parentIds, contentUrl, sortIndex, detailDisplayType, flags, settings);

        JsonObject listView = getSettingObject("list_view");
        JsonObject tileView = getSettingObject("tile_view");

        // Any default_view other than null or "list_view" requests the tile view, but falls back
        // to list when no tile object exists. "tile_view" with a tile object gives false; without
        // one it gives true. Null or "list_view" makes list the default only when a list object
        // exists. With neither object, a tile request gives true and a list request gives false.
        String defaultView = getSettingString("default_view");
        if (defaultView != null && !"list_view".equals(defaultView)) {
            _isListViewDefault = tileView == null;
        } else {
            _isListViewDefault = listView != null;
        }

        if (listView != null) {
            // A missing place key gives null, meaning that view has no text or no image. Images
            // fill only when "image_scale" is exactly "fill".
            _listViewSettings = new ListViewSettings(listView.has("title_place") ? Position.getForValue(getSettingString("title_place", listView)) : null,
                    listView.has("image_place") ? Position.getForValue(getSettingString("image_place", listView)) : null,
                    "fill".equals(getSettingString("image_scale", listView)));
        }

        if (tileView != null) {
            // The presence of "image_scale", not its value, decides whether tiles carry images. A
            // present value other than "fill" gives images that do not fill.
            if (tileView.has("image_scale")) {
                _tileViewSettings = new TileViewSettings(tileView.has("title_place") ? Position.getForValue(getSettingString("title_place", tileView)) : null,
                        "fill".equals(getSettingString("image_scale", tileView)));
            } else {
                _tileViewSettings = new TileViewSettings(tileView.has("title_place") ? Position.getForValue(getSettingString("title_place", tileView)) : null);
            }
        }
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL)
            fsi.showFeatureFragment(this, prepareFragment(fsi, false));
        else
            Log.e(ButtonContainer.class.getSimpleName(), "Button Container Feature cannot be used with external detail display type.");
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean isTwoPane) {
        // In two-pane layout, only a single-line tile view is embedded, and it is rendered as
        // tiles; everything else gets the placeholder. Single-pane always embeds the container
        // with tileView false.
        if (isTwoPane) {
            if (_tileViewSettings != null && _tileViewSingleLine) {
                return prepareFragment(fsi, true);
            } else {
                return EmptyFeatureFragment.newInstance(this);
            }
        } else {
            return prepareFragment(fsi, false);
        }
    }

    /**
     * The children are fetched from the support interface again on each call, using this feature's
     * id as the parent.
     */
    private ButtonContainerFragment prepareFragment(@NonNull FeatureSupportInterface fsi, boolean tileView) {
        return ButtonContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id), tileView);
    }

    public boolean isListViewDefault() {
        return _isListViewDefault;
    }

    public ListViewSettings getListViewSettings() {
        return _listViewSettings;
    }

    public TileViewSettings getTileViewSettings() {
        return _tileViewSettings;
    }

    public boolean hasListView() {
        return _listViewSettings != null;
    }

    public boolean hasTileView() {
        return _tileViewSettings != null;
    }

    public int getRowHeight() {
        return _rowHeight;
    }

    /**
     * Reports the "soften_overlay" setting under a different name.
     */
    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    public boolean isImagePadded() {
        return _imagePadded;
    }

    public boolean isTileViewSquare() {
        return _tileViewSquare;
    }

    public int getTileViewNumberAcross() {
        return _tileViewNumberAcross;
    }

    public boolean isTileViewSingleLine() {
        return _tileViewSingleLine;
    }

}
