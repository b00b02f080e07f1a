/*
 * Holds the settings of an audio-recording feature for RecordAudioFragment. The constructor reads
 * every value once from the feature's settings through the inherited lookups, and the getters hand
 * them to the fragment. Selecting the feature opens that fragment through the presenter unless the
 * detail display type is EXTERNAL, while fragmentForContainer builds it with no such check.
 * getBigButtonColorStateList merges the stored button text colors with the section text color into
 * a four-state list.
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
import com.quavaren.wallaby.RecordAudioFragment;

import java.util.List;

/**
 * A {@link RecordAudio} is a detail feature shown in a {@link RecordAudioFragment}.
 */
@SuppressLint("ParcelCreator")
public class RecordAudio extends Feature {

    protected int _saveCount;
    protected int _duration;
    protected String _exampleUrl;
    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;
    protected String _directions;
    protected String _disclaimer;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ColorStateList _buttonTextColor;

    public RecordAudio(int id, @NonNull String name, @NonNull DisplayType displayType, @Nullable String url, @Nullable List<String> tags,
                       @Nullable String cta, int showInPlayer, @NonNull DetailDisplayType detailDisplayType,
                       int sortOrder, @Nullable JsonObject settings) {
        super(id, name, FeatureType.RECORD_AUDIO, displayType, url, tags, cta,
                showInPlayer, detailDisplayType, sortOrder, settings);

        // All fields are filled here and nothing in this class changes them later, so these
        // getters return construction-time values; the button color and drawable getters are the
        // exception.
        _saveCount = getSettingInt("save_recordings");
        _duration = getSettingInt("duration");
        _exampleUrl = getSettingString("example");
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
        // EXTERNAL display is refused: only an error is logged and nothing is shown, so selecting
        // the feature has no visible effect.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            presenter.showFeatureFragment(this, RecordAudioFragment.newInstance(this));
        } else {
            Log.e(RecordAudio.class.getSimpleName(), "Record Audio Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport, boolean isNestedView) {
        // Unlike onSelected, this does not check the display type, and each call creates a new
        // fragment for this feature.
        return RecordAudioFragment.newInstance(this);
    }

    public int getDuration() {
        return _duration;
    }

    public String getExampleUrl() {
        return _exampleUrl;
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
        // This is looked up from the button_ settings on each call instead of being stored at
        // construction.
        return getSettingColorStateList("button_");
    }

    public StateListDrawable getButtonBackgroundDrawable() {
        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getBigButtonColorStateList() {
        ColorStateList buttonTextColor = getButtonTextColor();
        // ColorStateList uses the first spec that matches, so order matters. The negated
        // state_enabled spec catches disabled views first, then pressed, then selected, and the
        // empty spec last matches any state.
        int[][] states = new int[4][];
        int[] states_enabled = states[0] = new int[] { -android.R.attr.state_enabled };
        int[] states_pressed = states[1] = new int[] { android.R.attr.state_pressed };
        int[] states_selected = states[2] = new int[] { android.R.attr.state_selected };
        states[3] = new int[0];

        // getColorForState returns the text list's color for that state, or the foreground color
        // when nothing matches. For example, with a red pressed entry and no selected entry,
        // pressed maps to red and selected to the foreground color.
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
