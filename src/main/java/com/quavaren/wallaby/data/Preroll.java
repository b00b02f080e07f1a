/*
 * Builds one preroll ad entry from JSON. The id, type code, wifi-only flag and limit come from the
 * top level, and the nested "settings" object is read in a way chosen by the type code. The is*
 * methods map the type codes to ad kinds, and the getters expose only the fields that the type
 * filled in. Fields that don't apply to the type stay null or false.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

public class Preroll {

    private final int _id;
    private final int _type;
    private final boolean _isWifiOnly;
    private final int _limit;
    private final String _audioLink;
    private final String _videoLink;
    private final String _webLink;
    private final String _webLinkText;
    private final boolean _isWebLinkExternal;
    private final String _imageLink;
    private final String _vastLink;
    private final XappSettings _xappSettings;
    private final PrerollXmlFeed _xmlFeed;
    private final PelrorioSettings _pelrorioSettings;

    /**
     * The type is read first because it decides which keys in settings get parsed.
     */
    Preroll(JsonObject json) {
        _id = Feature.getSettingInt("id", json);
        _type = Feature.getSettingInt("type", json);
        _isWifiOnly = Feature.getSettingBoolean("wifionly", json);
        _limit = Feature.getSettingInt("limit", json);
        JsonElement settingsElement = json.get("settings");
        // With no settings object, every type-specific field stays null or false, whatever the
        // type code is.
        if (settingsElement == null) {
            _audioLink = null;
            _videoLink = null;
            _webLink = null;
            _webLinkText = null;
            _isWebLinkExternal = false;
            _imageLink = null;
            _vastLink = null;
            _xappSettings = null;
            _xmlFeed = null;
            _pelrorioSettings = null;
        } else {
            // Gson's getAsJsonObject throws if settings is present but is not a JSON object.
            JsonObject settings = settingsElement.getAsJsonObject();
            // Type 1 reads direct media URLs and the companion image and web link straight from
            // settings.
            if (_type == 1) {
                _audioLink = Feature.getSettingString("audio_link", settings);
                _videoLink = Feature.getSettingString("video_link", settings);
                _webLink = Feature.getSettingString("web_link", settings);
                _webLinkText = Feature.getSettingString("web_link_text", settings);
                _isWebLinkExternal = Feature.getSettingBoolean("web_link_external", settings);
                _imageLink = Feature.getSettingString("image_link", settings);
                _vastLink = null;
                _xappSettings = null;
                _xmlFeed = null;
                _pelrorioSettings = null;
            } else if (_type == 4) {
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _vastLink = null;
                // Type 4 hands the whole settings object to XappSettings to parse.
                _xappSettings = new XappSettings(settings);
                _xmlFeed = null;
                _pelrorioSettings = null;
            } else if (_type == 5) {
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _vastLink = null;
                _xappSettings = null;
                // Type 5 hands the whole settings object to PrerollXmlFeed to parse.
                _xmlFeed = new PrerollXmlFeed(settings);
                _pelrorioSettings = null;
            } else if (_type == 8) {
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _vastLink = null;
                _xappSettings = null;
                _xmlFeed = null;
                // Type 8 uses the preroll's top-level limit, not a limit taken from settings.
                _pelrorioSettings = new PelrorioSettings(settings, _limit);
            } else {
                // This branch covers types 2, 3, 6 and 7 and any unknown code, and each of them
                // reads only "link". For example, a type 6 entry stores its link here, and
                // getDfpLink returns it.
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _vastLink = Feature.getSettingString("link", settings);
                _xappSettings = null;
                _xmlFeed = null;
                _pelrorioSettings = null;
            }
        }
    }

    /**
     * Creates a type-1 preroll directly from values without any JSON, so the VAST link, Xapp, XML
     * feed and Pelrorio fields are all null.
     */
    Preroll(int id, boolean wifiOnly, int limit, String audioLink, String videoLink, String webLink,
            String webLinkText, boolean isWebLinkExternal, String imageLink) {
        _id = id;
        _type = 1;
        _isWifiOnly = wifiOnly;
        _limit = limit;
        _audioLink = audioLink;
        _videoLink = videoLink;
        _webLink = webLink;
        _webLinkText = webLinkText;
        _isWebLinkExternal = isWebLinkExternal;
        _imageLink = imageLink;
        _vastLink = null;
        _xappSettings = null;
        _xmlFeed = null;
        _pelrorioSettings = null;
    }

    /**
     * Both id and type must be nonzero, so an entry with type 0 is rejected even if it has a valid
     * id.
     */
    boolean isValid() {
        return _id != 0 && _type != 0;
    }

    public int getId() {
        return _id;
    }

    public int getLimit() {
        return _limit;
    }

    public boolean isWifiOnly() {
        return _isWifiOnly;
    }

    public boolean isQuavaren() {
        return _type == 1;
    }

    public boolean isVast() {
        return _type == 2;
    }

    public boolean isAbacast() {
        return _type == 3;
    }

    public boolean isQuavarenXml() {
        return _type == 5;
    }

    public boolean isDfp() {
        return _type == 6;
    }

    public boolean isXapp() {
        return _type == 4;
    }

    public boolean isTriton() {
        return _type == 7;
    }

    public boolean isPelrorio() {
        return _type == 8;
    }

    public String getVastLink() {
        return _vastLink;
    }

    public String getDfpLink() {
        return _vastLink; // DFP and VAST use the same link
    }

    public PrerollXmlFeed getXmlFeed() {
        return _xmlFeed;
    }

    public String getVideoLink() {
        return _videoLink;
    }

    public String getAudioLink() {
        return _audioLink;
    }

    public String getWebLink() {
        return _webLink;
    }

    public String getWebLinkText() {
        return _webLinkText;
    }

    public boolean isWebLinkExternal() {
        return _isWebLinkExternal;
    }

    /**
     * TextUtils.isEmpty counts both null and "" as empty, so an empty image link means there is no
     * companion image.
     */
    public boolean isCompanionImage() {
        return !TextUtils.isEmpty(_imageLink);
    }

    /**
     * Returns the image link when one exists and otherwise the web link; e.g. with a null image
     * and a set web link, the web link is returned.
     */
    public String getCompanionLink() {
        return isCompanionImage() ? _imageLink : _webLink;
    }

    public XappSettings getXappSettings() {
        return _xappSettings;
    }

    public PelrorioSettings getPelrorioSettings() {
        return _pelrorioSettings;
    }

    /**
     * Type 1 counts as audio-only only when it has audio and no video, e.g. an audio link with an
     * empty video link gives true, and setting a video link gives false. Type 8 is always treated
     * as audio-only.
     */
    public boolean isAudioOnly() {
        return (_type == 1 && !TextUtils.isEmpty(_audioLink) && TextUtils.isEmpty(_videoLink)) ||
            (_type == 8);
    }
}
