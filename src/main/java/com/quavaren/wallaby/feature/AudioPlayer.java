/*
 * Models an audio-player feature from its JSON settings. Field initializers and the constructor
 * read the size, toggles, colors, buttons and streams once, and the getters then hand those stored
 * values out. onSelected and fragmentForContainer decide which fragment shows the feature. The
 * static helpers keep user-level preferences (autostart, remembering the last stream, stream
 * quality) in SharedPreferences, apart from any instance. getRecentlyPlayedFeature finds a related
 * child feature through the support interface.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.data.Stream;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class AudioPlayer extends Feature {

    @SuppressWarnings({"SameParameterValue", "unused"})
    public enum PlayerSize implements EnumConverter<PlayerSize, Integer> {
        SMALL(0),
        SMALL_WITH_BUTTONS(1),
        SMALL_WITH_ALBUM_ART(2),
        MEDIUM_WITH_ALBUM_ART(3),
        LARGE_WITH_ALBUM_ART(4),
        MEDIUM_WITH_ALBUM_ART_ON_TOP(5),
        LARGE_WITH_ALBUM_ART_ON_TOP(6),
        MEDIUM_NO_ALBUM_ART(7),
        LARGE_NO_ALBUM_ART(8),
        SMALL_V5(9),
        MEDIUM_V5(10),
        LARGE_V5(11),
        MEDIUM_WITH_ALBUM_ART_ON_LEFT(12),
        MEDIUM_WITH_ALBUM_ART_ON_LEFT_JACI(13),
        MEDIUM_RECTANGLE_WITH_ALBUM_ART_ON_LEFT(14),
        SMALL_WITH_ALBUM_ART_ON_RIGHT(15),
        SMALL_WITH_ALBUM_ART_ON_LEFT(16),
        FULL_SCREEN(100);

        private static ReverseEnumMap<PlayerSize, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerSize.class);
        public static PlayerSize getForValue(int value) { return REVERSEMAP.get(value); }

        private final int _value;
        PlayerSize(int value) { _value = value; }
        public Integer convert() { return _value; }
    }

    public enum StreamQuality {
        DEFAULT,
        LOW,
        HIGH
    }

    /**
     * Immutable pair of integers taken from one "buttons" entry; the constructor is private, so
     * only AudioPlayer creates instances.
     */
    public static class AudioPlayerButton {
        public final int type;
        public final int icon;
        private AudioPlayerButton(int type, int icon) {
            this.type = type;
            this.icon = icon;
        }
    }

    /**
     * Autostart and last-stream memory both default to true when the key was never written. The
     * setters use apply(), so the in-memory value changes at once while the disk write happens
     * asynchronously.
     */
    public static boolean isAutostartAllowed(SharedPreferences preferences) { return preferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true); }
    public static void setAutostartAllowed(SharedPreferences preferences, boolean allowed) { preferences.edit().putBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", allowed).apply(); }

    public static boolean isRememberLastStreamEnabled(SharedPreferences preferences) { return preferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true); }
    public static void setRememberLastStreamEnabled(SharedPreferences preferences, boolean enabled) { preferences.edit().putBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", enabled).apply(); }

    /**
     * Quality is stored as the constant's name and defaults to DEFAULT when the key is absent.
     * valueOf needs an exact match, so a stored string other than DEFAULT, LOW or HIGH makes it
     * throw IllegalArgumentException.
     */
    public static StreamQuality getStreamQuality(SharedPreferences preferences) { return StreamQuality.valueOf(preferences.getString("com.quavaren.wallaby.STREAM_QUALITY", StreamQuality.DEFAULT.name())); }
    public static void setStreamQuality(SharedPreferences preferences, StreamQuality quality) { preferences.edit().putString("com.quavaren.wallaby.STREAM_QUALITY", quality.name()).apply(); }

    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body below, so these reads use the settings already handed to super. The play button counts
     * as centered only when "play_align" is exactly "center". The album-art background falls back
     * to the theme background color.
     */
    private final PlayerSize _playerSize = PlayerSize.getForValue(getSettingInt("size"));
    private final boolean _hasFavorite = getSettingBoolean("favorite");
    private final boolean _hasShare = getSettingBoolean("share");
    private final boolean _isAutoplay = getSettingBoolean("autoplay");
    private final boolean _isPlayButtonCentered = "center".equals(getSettingString("play_align"));
    private final int _albumArtBackgroundColor = getSettingColor("art_back_color", getColors().getBackground());

    private ArrayList<AudioPlayerButton> _buttons;
    private ArrayList<Stream> _streams;

    private boolean _embedAds;

    private int playBackgroundColor;
    private int sectionPaddingColor;

    public AudioPlayer(int id, String name, DisplayType displayType, String imageUrl,
                       List<String> parentIds, String contentUrl, int sortIndex, DetailDisplayType detailDisplayType, int flags, JsonObject settings) {
        super(id, name, FeatureType.AUDIO_PLAYER, displayType, imageUrl, parentIds, contentUrl, sortIndex, detailDisplayType, flags, settings);

        // Each element must be a JSON object with a "type" key, since getAsJsonObject throws on
        // any other element. A missing "icon" gets icon 1. For example,
        // [{"type":1},{"type":2,"icon":3}] leaves one button: type 1, icon 1.
        JsonArray buttons = getSettingArray("buttons");
        if (buttons != null) {
            _buttons = new ArrayList<>(buttons.size());
            for (JsonElement button : buttons) {
                JsonObject buttonObj = button.getAsJsonObject();
                AudioPlayerButton abortButton = new AudioPlayerButton(buttonObj.get("type").getAsInt(),
                        buttonObj.has("icon") ? buttonObj.get("icon").getAsInt() : 1);
                // Buttons of type 2 are left out
                if (abortButton.type != 2)
                    _buttons.add(abortButton);
            }
        } else {
            // An empty list instead of null, so callers of getButtons and getStreams can iterate
            // without a null check.
            _buttons = new ArrayList<>(0);
        }

        JsonArray streams = getSettingArray("streams");
        if (streams != null) {
            _streams = new ArrayList<>(streams.size());
            for (JsonElement stream : streams) {
                _streams.add(new Stream(stream.getAsJsonObject()));
            }
        } else {
            _streams = new ArrayList<>(0);
        }

        _embedAds = getSettingBoolean("embed_ad");

        // The play background defaults to 0 when unset, while the section padding defaults to the
        // theme background.
        playBackgroundColor = getSettingColor("play_background_color", 0);
        sectionPaddingColor = getSettingColor("section_padding", getColors().getBackground());
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface fsi) {
        // With external detail display the player cannot be shown, so the selection is only
        // logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, AudioPlayerFragment.newInstance(this));
        } else {
            Log.e(AudioPlayer.class.getSimpleName(), "Audio Stream Player Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface fsi, boolean twoPane) {
        // Only the FULL_SCREEN size in a two-pane layout gets the placeholder fragment. Every
        // other size, and any size in single-pane, gets the player fragment.
        if (twoPane && _playerSize == PlayerSize.FULL_SCREEN) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return AudioPlayerFragment.newInstance(this);
        }
    }

    public PlayerSize getPlayerSize() {
        return _playerSize;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean isAutoplay() {
        return _isAutoplay;
    }

    public boolean isPlayButtonCentered() {
        return _isPlayButtonCentered;
    }

    public int getAlbumArtBackgroundColor() {
        return _albumArtBackgroundColor;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect this feature.
     */
    public ArrayList<AudioPlayerButton> getButtons() {
        return _buttons;
    }

    public ArrayList<Stream> getStreams() {
        return _streams;
    }

    public boolean embedAds() {
        return _embedAds;
    }

    public int getPlayBackgroundColor() {
        return playBackgroundColor;
    }

    public int getSectionPaddingColor() {
        return sectionPaddingColor;
    }

    /**
     * Rebuilt from the "button_"-prefixed settings on every call; nothing is cached.
     */
    public ColorStateList getButtonColorStateList() {
        return getSettingColorStateList("button_");
    }

    /**
     * Scans this feature's direct children in the order the support interface returns them. It
     * returns the first child typed RECENTLY_PLAYED that is also a RecentlyPlayed instance. The
     * result is null when fsi is null or no child matches.
     */
    public RecentlyPlayed getRecentlyPlayedFeature(FeatureSupportInterface fsi) {
        if (fsi == null)
            return null;
        List<Feature> subsections = fsi.getFeaturesWithParent(_id);
        for (Feature f : subsections) {
            if (f.getType() == FeatureType.RECENTLY_PLAYED && f instanceof RecentlyPlayed)
                return (RecentlyPlayed) f;
        }
        return null;
    }

}
