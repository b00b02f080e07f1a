/*
 * Extends the RSS feed feature with audio playback options read from its settings: player
 * placement, an optional nested "pelrorio" object, a start-with-player flag and skip intervals.
 * The constructor resolves the player type first because the start-with-player flag depends on it.
 * The content fragment receives this object to read those values. A static pair stores the user's
 * audio auto-play preference, which is off by default.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.data.PelrorioSettings;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {

    @SuppressWarnings("unused")
    public enum PlayerType implements EnumConverter<PlayerType, Integer> {
        ERROR(0),
        FULLSCREEN(1),
        TOP(2),
        BOTTOM(3);

        private static final ReverseEnumMap<PlayerType, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);
        public static PlayerType getForValue(int value) { return REVERSEMAP.get(value); }

        private final int _value;
        PlayerType(int value) { _value = value; }
        public Integer convert() { return _value; }
    }

    public static boolean isAudioAutoPlayEnabled(SharedPreferences preferences) { return preferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false); }
    public static void setAudioAutoPlayEnabled(SharedPreferences preferences, boolean enabled) { preferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", enabled).apply(); }

    private PlayerType _playerType;
    private final boolean _excludeFromAuto = getSettingBoolean("exclude_from_auto", false);
    private final PelrorioSettings _pelrorioSettings;
    private final boolean _startWithPlayer;
    private final int _forwardSkip;
    private final int _rewindSkip;

    AudioRssFeed(int id, String name, DisplayType displayType, String imageUrl, List<String> parentIds, String contentUrl, int sortIndex, DetailDisplayType detailDisplayType, int flags, JsonObject settings) {
        super(id, name, displayType, imageUrl, parentIds, contentUrl, sortIndex, detailDisplayType, flags, settings);
        // The nested object is parsed only when the key exists; otherwise getPelrorioSettings
        // returns null.
        _pelrorioSettings = settings.has("pelrorio") ? new PelrorioSettings(settings.getAsJsonObject("pelrorio")) : null;
        // Must run before _startWithPlayer is computed, since it caches the type in _playerType.
        // Start-with-player holds only when the setting is on and the type is TOP or BOTTOM. For
        // example, FULLSCREEN or ERROR forces it to false.
        getPlayerType();
        _startWithPlayer = getSettingBoolean("start_with_player") && (_playerType == PlayerType.BOTTOM || _playerType == PlayerType.TOP);
        _forwardSkip = skipTime(getSettingInt("forward_skip"));
        _rewindSkip = skipTime(getSettingInt("rewind_skip"));
    }

    @Override
    protected Fragment createContentFragment(boolean twoPane) {
        return AudioRssFeedFragment.newInstance(this, twoPane);
    }

    /**
     * Lazily resolves and caches the type. "player_type" is read from inside the "audio_options"
     * object, and a missing object yields ERROR.
     */
    public PlayerType getPlayerType() {
        if (_playerType == null) {
            JsonObject audioOptions = getSettingObject("audio_options");
            if (audioOptions != null) {
                _playerType = PlayerType.getForValue(getSettingInt("player_type", audioOptions));
            } else {
                _playerType = PlayerType.ERROR;
            }
        }
        return _playerType;
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    public PelrorioSettings getPelrorioSettings() {
        return _pelrorioSettings;
    }

    public boolean startWithPlayer() {
        return _startWithPlayer;
    }

    public int getForwardSkip() {
        return _forwardSkip;
    }

    public int getRewindSkip() {
        return _rewindSkip;
    }

    /**
     * Limits skips to 15, 30 or 60 seconds. 30 and 60 pass through unchanged; any other value,
     * such as 45 or 10, becomes 15.
     */
    private static int skipTime(int seconds) {
        if (seconds == 30 || seconds == 60) {
            return seconds;
        } else {
            return 15;
        }
    }
}
