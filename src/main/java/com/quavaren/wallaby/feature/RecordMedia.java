/*
 * Holds the settings of a photo and video recording feature for RecordMediaFragment, read once in
 * the constructor from the feature's settings. The media_type setting is a bit mask that decides
 * whether photos, videos or both are saved. The other settings give a video duration, per-kind
 * counts, example links, email fields, texts and section colors. Selecting the feature shows the
 * fragment through the presenter unless the display type is EXTERNAL; fragmentForContainer skips
 * that check. Button colors come from the button_ and button_text_ setting prefixes, and
 * getBigButtonColorStateList merges the text colors with the section text color.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

import java.util.List;

/**
 * A {@link RecordMedia} is a detail feature shown in a {@link RecordMediaFragment}.
 */
@SuppressLint("ParcelCreator")
public class RecordMedia extends Feature {

    protected boolean _savePhotos;
    protected boolean _saveVideos;
    protected int _duration;
    protected int _photoCount;
    protected int _videoCount;
    protected String _photoExample;
    protected String _videoExample;
    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;
    protected String _directions;
    protected String _disclaimer;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ColorStateList _buttonTextColor;

    public RecordMedia(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String url, @Nullable List<String> tags,
                       @Nullable String cta, int showInPlayer, @NonNull DetailDisplayType detailDisplayType,
                       int sortOrder, @Nullable JsonObject settings) {
        super(id, name, FeatureType.RECORD_MEDIA, displayType, url, tags, cta,
                showInPlayer, detailDisplayType, sortOrder, settings);

        int mediaType = getSettingInt("media_type");
        // Bit 0 enables photos and bit 1 enables videos. For example, 1 gives photos only, 2
        // videos only, 3 both and 0 neither; higher bits are ignored.
        _savePhotos = (mediaType & 0b01) == 0b01;
        _saveVideos = (mediaType & 0b10) == 0b10;
        // The duration comes from the video-specific key, so it applies to video recording.
        _duration = getSettingInt("duration_video");
        // Photo and video counts are read from separate keys and stored apart from the on/off
        // flags above.
        _photoCount = getSettingInt("save_photos");
        _videoCount = getSettingInt("save_videos");
        _photoExample = getSettingString("example_photo");
        _videoExample = getSettingString("example_video");
        _emailAddress = getSettingString("email");
        _emailSubject = getSettingString("subject");
        _emailMessage = getSettingString("message");
        _directions = getSettingString("directions_text");
        _disclaimer = getSettingString("disclaimer_text");
        // The second argument supplies the default color: black for header and text, white for the
        // section background.
        _headerColor = getSettingColor("section_header", Color.BLACK);
        _foregroundColor = getSettingColor("section_text", Color.BLACK);
        _backgroundColor = getSettingColor("section_color", Color.WHITE);
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    @Override
    public void onSelected(@NonNull final Context context, @NonNull final FeatureSupportInterface presenter) {
        // With EXTERNAL display nothing is shown and only an error is logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            presenter.showFeatureFragment(this, RecordMediaFragment.newInstance(this));
        } else {
            Log.e(RecordMedia.class.getSimpleName(), "Record Media Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport, boolean isNestedView) {
        // The display type is not checked here, and each call returns a new fragment.
        return RecordMediaFragment.newInstance(this);
    }

    public boolean savePhotos() {
        return _savePhotos;
    }

    public boolean saveVideos() {
        return _saveVideos;
    }

    public int getDuration() {
        return _duration;
    }

    public String getPhotoExample() {
        return _photoExample;
    }

    public String getVideoExample() {
        return _videoExample;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public String getEmailSubject() {
        return _emailSubject;
    }

    public String getEmailMessage() {
        return _emailMessage;
    }

    public String getDirections() {
        return _directions;
    }

    public String getDisclaimer() {
        return _disclaimer;
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public ColorStateList getButtonColorStateList() {
        // This is read from the button_ settings on every call rather than kept in a field.
        return getSettingColorStateList("button_");
    }

    public StateListDrawable getButtonBackgroundDrawable() {
        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getBigButtonColorStateList() {
        ColorStateList buttonTextColor = getButtonTextColor();
        // Specs are matched in order, first match wins. The negated state_enabled entry covers
        // disabled views, pressed and selected follow, and the empty last spec matches everything.
        int[][] states = new int[4][];
        int[] states_enabled = states[0] = new int[] { -android.R.attr.state_enabled };
        int[] states_pressed = states[1] = new int[] { android.R.attr.state_pressed };
        int[] states_selected = states[2] = new int[] { android.R.attr.state_selected };
        states[3] = new int[0];

        // Each state takes the color the text list gives for it, falling back to the foreground
        // color. For example, if the text list has only a pressed color, disabled and selected
        // views use the foreground color.
        int enabledColor = buttonTextColor.getColorForState(states_enabled, _foregroundColor);
        int pressedColor = buttonTextColor.getColorForState(states_pressed, _foregroundColor);
        int selectedColor = buttonTextColor.getColorForState(states_selected, _foregroundColor);
        int defaultColor = _foregroundColor;

        int[] colors = new int[] { enabledColor, pressedColor, selectedColor, defaultColor };
        return new ColorStateList(states, colors);
    }

    public ColorStateList getButtonTextColor() {
        return _buttonTextColor;
    }
}
