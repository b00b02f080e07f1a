/*
 * Turns a JSON settings object of hex color strings into an immutable color theme, and supplies
 * static helpers that build state-dependent colors, tints and divider drawables from those values.
 * The public constructor reads each key through parseColor or getColorStateList, both of which go
 * through getString and prefix "#" before Color.parseColor. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order, with writeInteger and
 * readInteger handling the nullable Integer fields. The switch, toggle and button helpers hold no
 * state apart from the shared TYPED_VALUE scratch object used by getDisabledColor.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

public class FeatureColors implements Parcelable {

    public enum ImagePosition {NONE, LEFT, RIGHT}

    private final Integer _foreground;
    private final Integer _background;
    private final Boolean _isLight;
    private final Integer _highlight;
    private final Integer _header;
    private final Integer _headerButtons;
    private final Integer _buttonNormal;
    private final Integer _buttonPressed;
    private final Integer _buttonSelected;
    private final Integer _buttonDisabled;
    private final ColorStateList _buttonText;
    private final ColorStateList _buttonBackground;
    private final Integer _titleText;
    private final Integer _titleBackground;

    private static final String TAG = "FeatureColors";

    public static int getColorOrDefault(Integer colorValue, int defaultColor) {
        return colorValue != null ? colorValue : defaultColor;
    }

    /**
     * A missing key or an unparsable value falls back to the default shown. For example,
     * "section_color": "ff0000" becomes 0xFFFF0000, while "zz" leaves Color.WHITE and logs a
     * warning. A "section_light" value that is present but not boolean-like makes getAsBoolean
     * throw.
     */
    public FeatureColors(JsonObject settings) {
        _foreground = parseColor("section_text", settings, Color.BLACK);
        _background = parseColor("section_color", settings, Color.WHITE);
        _isLight = !settings.has("section_light") || settings.get("section_light").getAsBoolean();
        _highlight = parseColor("highlight_color", settings, Color.BLACK);
        _header = parseColor("section_header", settings, Color.WHITE);
        _headerButtons = parseColor("section_header_buttons", settings, Color.BLACK);
        _buttonNormal = parseColor("button_normal", settings, Color.BLACK);
        _buttonPressed = parseColor("button_pressed", settings, Color.BLACK);
        _buttonSelected = parseColor("button_selected", settings, Color.BLACK);
        _buttonDisabled = parseColor("button_disabled", settings, Color.BLACK);
        // The background list uses the prefix "button_", so its normal key "button_normal" is the
        // same key already read into _buttonNormal.
        _buttonText = getColorStateList("button_text_", settings);
        _buttonBackground = getColorStateList("button_", settings);
        // The title colors default to the parsed foreground and background, so those two fields
        // must be set before these lines run.
        _titleText = parseColor("section_title_text", settings, _foreground);
        _titleBackground = parseColor("section_title_back", settings, _background);
    }

    /**
     * Fields must be read in exactly the order writeToParcel wrote them, or every later value
     * shifts.
     */
    private FeatureColors(Parcel in) {
        _foreground = readInteger(in);
        _background = readInteger(in);
        _isLight = in.readInt() != 0;
        _highlight = readInteger(in);
        _header = readInteger(in);
        _headerButtons = readInteger(in);
        _buttonNormal = readInteger(in);
        _buttonPressed = readInteger(in);
        _buttonSelected = readInteger(in);
        _buttonDisabled = readInteger(in);
        _buttonText = in.readParcelable(ColorStateList.class.getClassLoader());
        _buttonBackground = in.readParcelable(ColorStateList.class.getClassLoader());
        _titleText = readInteger(in);
        _titleBackground = readInteger(in);
    }

    public static final Creator<FeatureColors> CREATOR = new Creator<FeatureColors>() {
        @Override
        public FeatureColors createFromParcel(Parcel in) {
            return new FeatureColors(in);
        }

        @Override
        public FeatureColors[] newArray(int size) {
            return new FeatureColors[size];
        }
    };

    public Integer getForeground() {
        return _foreground;
    }

    public Integer getBackground() {
        return _background;
    }

    public Integer getHighlight() {
        return _highlight;
    }

    public Integer getHeader() {
        return _header;
    }

    public Integer getButtonNormal() {
        return _buttonNormal;
    }

    public Integer getButtonPressed() {
        return _buttonPressed;
    }

    public Integer getButtonSelected() {
        return _buttonSelected;
    }

    public Integer getButtonDisabled() {
        return _buttonDisabled;
    }

    public ColorStateList getButtonText() {
        return _buttonText;
    }

    public ColorStateList getButtonBackground() {
        return _buttonBackground;
    }

    private StateListDrawable _buttonBackgroundDrawable;

    /**
     * Creates and/or returns a new button backgound drawable.  The caller should hold on to any non-null results.
     *
     * @return A new button background drawable or null if a normal color is not defined.
     */
    public StateListDrawable getButtonBackgroundDrawable() {
        if (_buttonBackgroundDrawable == null) {
            if (_buttonNormal == null)
                return null;

            StateListDrawable buttonBackgroundDrawable = new StateListDrawable();

            if (_buttonDisabled != null)
                buttonBackgroundDrawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(_buttonDisabled));
            if (_buttonPressed != null)
                buttonBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(_buttonPressed));
            if (_buttonSelected != null)
                buttonBackgroundDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_buttonSelected));

            // WILD_CARD matches any state, so it is added last as the fallback.
            buttonBackgroundDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(_buttonNormal));

            _buttonBackgroundDrawable = buttonBackgroundDrawable;
        }
        Drawable.ConstantState constantState = _buttonBackgroundDrawable.getConstantState();
        return constantState != null ? (StateListDrawable) constantState.newDrawable() : null;
    }

    public Integer getTitleText() {
        return _titleText;
    }

    public Integer getTitleBackground() {
        return _titleBackground;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeInteger(_foreground, dest);
        writeInteger(_background, dest);
        // A Boolean is written as 0 or 1 with no presence flag, so _isLight must be non-null here;
        // the Parcel constructor reads it back with a non-zero check.
        dest.writeInt(_isLight ? 1 : 0);
        writeInteger(_highlight, dest);
        writeInteger(_header, dest);
        writeInteger(_headerButtons, dest);
        writeInteger(_buttonNormal, dest);
        writeInteger(_buttonPressed, dest);
        writeInteger(_buttonSelected, dest);
        writeInteger(_buttonDisabled, dest);
        // Both ColorStateList fields can be null when their normal key was absent or invalid, and
        // writeParcelable accepts that.
        dest.writeParcelable(_buttonText, flags);
        dest.writeParcelable(_buttonBackground, flags);
        writeInteger(_titleText, dest);
        writeInteger(_titleBackground, dest);
    }

    /**
     * Color.parseColor receives "#" plus the setting text, so settings store hex without the hash,
     * such as "80ffffff" for ARGB. The result is never null, because both failure paths use
     * defaultColor.
     */
    private static Integer parseColor(String settingKey, JsonObject settings, int defaultColor) {
        Integer colorValue;
        String colorString = getString(settingKey, settings);
        if (colorString == null)
            colorValue = defaultColor;
        else {
            try {
                colorValue = Color.parseColor("#" + colorString);
            } catch (IllegalArgumentException ex) {
                colorValue = defaultColor;
                Log.w(TAG, "Invalid color: " + colorString);
            }
        }

        return colorValue;
    }

    public static void applyToSwitch(Context context, SwitchMaterial switchMaterial, FeatureColors colors) {
        // The getters are unboxed into int parameters here, so the button normal, highlight and
        // foreground colors must be non-null.
        switchMaterial.setThumbTintList(createSwitchThumbColorStateList(context, colors.getButtonNormal(), colors.getHighlight()));
        switchMaterial.setTrackTintList(createSwitchTrackColorStateList(colors.getForeground(), colors.getHighlight()));
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    public static ColorStateList createToggleStroke(int offColor, int onColor) {
        int uncheckedStrokeColor = offColor;
        int checkedStrokeColor = onColor;

        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        int[] colors = new int[]{checkedStrokeColor, applyAlphaToColor(uncheckedStrokeColor, 0.12f)};
        return new ColorStateList(states, colors);
    }

    public static ColorStateList createToggleBackground(int onColor) {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{}  // unchecked
        };
        int[] colors = new int[]{
                applyAlphaToColor(onColor, 0.08f),
                Color.TRANSPARENT
        };
        return new ColorStateList(states, colors);
    }

    public static ColorStateList createColorStateList(int normalColor, int disabledColor, int pressedColor, int selectedColor) {
        // ColorStateList picks the first spec that matches, so disabled wins over pressed, and the
        // empty spec catches everything else.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // Disabled
                new int[]{android.R.attr.state_pressed}, // Pressed
                new int[]{android.R.attr.state_selected}, // Selected
                new int[]{} // Default
        };
        int[] colors = new int[]{
                disabledColor,
                pressedColor,
                selectedColor,
                normalColor
        };
        return new ColorStateList(states, colors);
    }

    public static int createHintColor(int textColor) {
        // Only the alpha changes and the RGB is kept. 85 of 255 is one third, against 26 (about
        // 10%) for borders and 51 (20%) for dividers below. Unlike applyAlphaToColor, these set
        // alpha outright and ignore the input's own alpha.
        return Color.argb(85, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    public static int createBorderColor(int textColor) {
        return Color.argb(26, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    public static int createDividerColor(int textColor) {
        return Color.argb(51, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    public static Drawable createDividerDrawable(Resources resources, int textColor, ImagePosition imagePosition) {
        // The divider is filled with the border color (alpha 26), not with createDividerColor.
        Drawable drawable = new ColorDrawable(createBorderColor(textColor));
        int padding = resources.getDimensionPixelSize(R.dimen.list_divider_horizontal_padding);
        // NONE insets both sides. LEFT drops the left inset and RIGHT drops the right inset, so
        // the line runs to the edge on the image's side.
        switch (imagePosition) {
            case NONE:
            default:
                return new InsetDrawable(drawable, padding, 0, padding, 0);
            case LEFT:
                return new InsetDrawable(drawable, 0, 0, padding, 0);
            case RIGHT:
                return new InsetDrawable(drawable, padding, 0, 0, 0);
        }
    }

    public static Drawable createFullMenuDividerDrawable(Context context) {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        Drawable drawable = new ColorDrawable(ContextCompat.getColor(context, R.color.menu_full_divider));
        return new InsetDrawable(drawable, padding, 0, padding, 0);
    }

    @SuppressWarnings("deprecation")
    public static void setButtonColor(TextView button, int color, boolean textToo) {
        if (textToo)
            button.setTextColor(color);

        // getCompoundDrawables returns left, top, right and bottom in that order. Empty slots stay
        // null through drawableWithColor, so they remain empty.
        Drawable[] drawables = button.getCompoundDrawables();
        button.setCompoundDrawablesWithIntrinsicBounds(
                drawableWithColor(drawables[0], color),
                drawableWithColor(drawables[1], color),
                drawableWithColor(drawables[2], color),
                drawableWithColor(drawables[3], color)
        );
    }

    public static Drawable drawableWithColor(Drawable inDrawable, int color) {
        if (inDrawable == null)
            return null;

        // The tint is applied to the wrapped drawable, which setTint treats as a distinct object
        // from the one passed in. SRC_IN keeps the drawable's own alpha shape and replaces its
        // color with the tint.
        Drawable drawable = DrawableCompat.wrap(inDrawable);
        DrawableCompat.setTint(drawable, color);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable drawableWithColor(Drawable inDrawable, ColorStateList colors) {
        if (inDrawable == null)
            return null;

        Drawable drawable = DrawableCompat.wrap(inDrawable);
        DrawableCompat.setTintList(drawable, colors);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Builds a list from baseSetting plus "normal", "disabled", "pressed" and "selected". Without
     * a valid normal color the whole list is null. The other three are optional, and an invalid
     * one is only logged. count starts at 1 for normal and grows once per valid optional color, so
     * the arrays have no empty slots. For example, a valid normal and pressed with an invalid
     * disabled gives count 2, with states {pressed} and then {}.
     */
    private static ColorStateList getColorStateList(String baseSetting, JsonObject settings) {
        String colorString = getString(baseSetting + "normal", settings);
        if (colorString == null)
            return null;

        Integer normal;
        try {
            normal = Color.parseColor("#" + colorString);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "Invalid normal color: " + colorString);
            return null;
        }

        Integer disabled = null;
        Integer pressed = null;
        Integer selected = null;

        int count = 1;
        colorString = getString(baseSetting + "disabled", settings);
        if (colorString != null) {
            try {
                disabled = Color.parseColor("#" + colorString);
                ++count;
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Invalid color: " + colorString);
            }
        }

        colorString = getString(baseSetting + "pressed", settings);
        if (colorString != null) {
            try {
                pressed = Color.parseColor("#" + colorString);
                ++count;
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Invalid color: " + colorString);
            }
        }

        colorString = getString(baseSetting + "selected", settings);
        if (colorString != null) {
            try {
                selected = Color.parseColor("#" + colorString);
                ++count;
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Invalid color: " + colorString);
            }
        }

        // Entries are filled in priority order, disabled then pressed then selected, because
        // ColorStateList returns the first match.
        int[][] states = new int[count][];
        int[] colors = new int[count];
        int index = 0;
        if (disabled != null) {
            states[index] = new int[]{-android.R.attr.state_enabled};
            colors[index++] = disabled;
        }
        if (pressed != null) {
            states[index] = new int[]{android.R.attr.state_pressed};
            colors[index++] = pressed;
        }
        if (selected != null) {
            states[index] = new int[]{android.R.attr.state_selected};
            colors[index++] = selected;
        }
        //Normal
        if (normal != null) {
            // The empty spec matches every state, so normal goes in the last slot, index count -
            // 1, as the fallback.
            states[index] = new int[]{};
            colors[index] = normal;
        }
        return new ColorStateList(states, colors);
    }

    private static String getString(String key, JsonObject settings) {
        // A missing key yields null, which both parsers treat as "use the default" or "no list".
        JsonElement element = settings.get(key);
        return element != null ? element.getAsString() : null;
    }

    /**
     * Each nullable Integer is written as a presence flag followed by the value only when present:
     * null becomes [0], and 5 becomes [1, 5].
     */
    private static void writeInteger(Integer integer, Parcel dest) {
        if (integer == null)
            dest.writeInt(0);
        else {
            dest.writeInt(1);
            dest.writeInt(integer);
        }
    }

    private static Integer readInteger(Parcel source) {
        // The flag is read first, and the value is read only when the flag is non-zero, which
        // mirrors writeInteger.
        return source.readInt() != 0 ? source.readInt() : null;
    }

    /**
     * This one TypedValue is reused by every getDisabledColor call, and resolveAttribute
     * overwrites it each time.
     */
    private static final TypedValue TYPED_VALUE = new TypedValue();

    private static int getDisabledColor(Context context, int color) {
        // The current theme's android:disabledAlpha fraction is resolved so that a disabled thumb
        // fades the same way as other disabled widgets.
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, TYPED_VALUE, true);
        float alpha = TYPED_VALUE.getFloat();
        return applyAlphaToColor(color, alpha);
    }

    private static int applyAlphaToColor(int color, float alpha) {
        // The color's existing alpha is multiplied by the fraction, not replaced, while the RGB
        // bits are kept. For example, 0x80336699 with 0.3 gives round(128 × 0.3) = 38, which is
        // 0x26336699.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00ffffff);
    }

    /**
     * Order matters because the first match wins: a disabled switch shows the faded normal color
     * even when it is checked, a checked switch shows the highlight, and any other state shows the
     * normal color.
     */
    private static ColorStateList createSwitchThumbColorStateList(Context context, int normalThumb, int highlightThumb) {
        int defaultThumbColor = normalThumb;
        int disabledThumbColor = getDisabledColor(context, defaultThumbColor);
        int checkedThumbColor = highlightThumb;

        int[][] states = new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_checked},
                new int[]{}
        };

        return new ColorStateList(states, new int[]{disabledThumbColor, checkedThumbColor, defaultThumbColor});
    }

    private static ColorStateList createSwitchTrackColorStateList(int normalTrack, int highlightTrack) {
        int[][] states = new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_checked},
                new int[]{}
        };

        // The track is drawn translucent over the section: the foreground at 30% when off, the
        // highlight at 30% when checked, and the foreground at 10% when disabled, each scaled from
        // the color's own alpha.
        int defaultTrackColor = applyAlphaToColor(normalTrack, 0.3f);
        int disabledTrackColor = applyAlphaToColor(normalTrack, 0.1f);
        int checkedTrackColor = applyAlphaToColor(highlightTrack, 0.3f);

        return new ColorStateList(states, new int[]{disabledTrackColor, checkedTrackColor, defaultTrackColor});
    }
}
