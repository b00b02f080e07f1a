/*
 * Turns a JSON feature description into a concrete Feature subclass chosen by its numeric type
 * code, and carries the same data across Parcels. FeatureDeserializer reads the fields and fills
 * in defaults, then passes them to instantiateFeature, which maps the FeatureType to a subclass
 * and falls back to UnknownFeature. CREATOR sends unparcelled fields into that same factory, so
 * writeToParcel and createFromParcel must keep the same field order. Each instance keeps a
 * free-form settings JsonObject, and the getSetting helpers read it with defaults, including
 * colors and per-state color lists. Features sort by display order and are equal when all parsed
 * fields match.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.util.Log;
import android.util.StateSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base type for every feature. Subclasses get their common fields through the protected
 * constructor and must implement onSelected.
 */
public abstract class Feature implements Parcelable, Comparable<Feature> {

    private static final String TAG = "Feature";

    /**
     * Maps the integer detail_display_type code to a constant and back. getValue and convert
     * return the same number, and getForValue looks it up through REVERSEMAP.
     */
    public enum DetailDisplayType implements EnumConverter<DetailDisplayType, Integer> {
        NONE (0),
        NORMAL (1),
        FULLSCREEN (2),
        EXTERNAL (3);

        private static final ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DetailDisplayType.class);
        private final int _value;

        public static DetailDisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        DetailDisplayType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Maps the integer display_type code to a constant. The codes are not contiguous, because no
     * constant uses 9.
     */
    public enum DisplayType implements EnumConverter<DisplayType, Integer> {
        HOME_SCREEN(1),
        MENU_ITEM(2),
        TOP_BANNER(3),
        BOTTOM_BANNER(4),
        TOP_CONTENT(5),
        BOTTOM_CONTENT(6),
        INLINE_BY_DATE(7),
        INLINE_BY_POSITION(8),
        BOTTOM_NAV(10);

        private static final ReverseEnumMap<DisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DisplayType.class);
        private final int _value;

        public static DisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        DisplayType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Maps the integer feature_type code to a constant. instantiateFeature switches on it.
     * MENU_ITEM has no case there, so a feature of that type is built as UnknownFeature.
     */
    public enum FeatureType implements EnumConverter<FeatureType, Integer> {
        SCROLLING_CONTAINER (1),
        BUTTON_CONTAINER (2),
        AUDIO_PLAYER (3),
        BANNER_AD (4),
        RSS_FEED (5),
        XML_FEED (6),
        WEB_LINK (7),
        SPORTS_TICKER (8),
        TIME_FEED (9),
        FACEBOOK_POSTS (10),
        TWITTER_POSTS (11),
        INSTAGRAM (12),
        SOUNDCLOUD (13),
        ALARM (14),
        CALL_PHONE_NUMBER (15),
        SEND_EMAIL (16),
        SMS_PHONE_NUMBER (17),
        RECORD_AUDIO (18),
        QUIT (19),
        RECENTLY_PLAYED (20),
        APP_SETTINGS (21),
        RECORD_MEDIA (22),
        STATIC_IMAGE (24),
        REGISTRATION (25),
        SLEEP_TIMER (26),
        LOCATION_DIRECTORY (28),
        MENU_BUTTON (30),
        HOME_BUTTON (31),
        TAB_CONTAINER (32),
        FORM_TO_EMAIL (33),
        MENU_ITEM (10000);

        private static final ReverseEnumMap<FeatureType, Integer> REVERSEMAP = new ReverseEnumMap<>(FeatureType.class);
        private final int _value;

        public static FeatureType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private FeatureType(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Gson hook that builds a Feature from one JSON object. Six fields are required, and the rest
     * fall back to defaults.
     */
    public static class FeatureDeserializer implements GsonCustomDeserializer<Feature> {

        @Override
        public Feature deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {

            // getAsJsonObject throws if the element is not a JSON object, so an array or primitive
            // input fails here.
            final JsonObject object = element.getAsJsonObject();

            // requireElement only guards against an absent key, so a missing id, name, type,
            // display type, order or detail display type aborts with a JsonParseException.
            final int id = requireElement(object, "feature_id").getAsInt();
            final String name = requireElement(object, "name").getAsString();
            final FeatureType type2 = FeatureType.getForValue(requireElement(object, "feature_type").getAsInt());
            // A null lookup is treated as an unknown type code. It is only logged here, and
            // instantiateFeature then produces an UnknownFeature instead of failing.
            if (type2 == null)
                Log.w(TAG, "Uknown Feature Type " + requireElement(object, "feature_type").getAsInt() + ": " + name);
            final DisplayType displayType = DisplayType.getForValue(requireElement(object, "display_type").getAsInt());
            final int order = requireElement(object, "display_order").getAsInt();
            final DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(requireElement(object, "detail_display_type").getAsInt());

            JsonElement tempElement = object.get("image");
            final String image = (null != tempElement && !tempElement.isJsonNull()) ? tempElement.getAsString() : null;

            tempElement = object.get("deep_links");
            // When deep_links is absent, null or not an array, the feature's own id becomes its
            // single deep link. For example, feature_id 42 gives the list ["42"]. That singleton
            // list is immutable.
            final List<String> deepLinks = (null != tempElement && !tempElement.isJsonNull() && tempElement.isJsonArray()) ?
                    context.<List<String>>deserialize(tempElement, new TypeToken<ArrayList<String>>(){}.getType()) :
                    Collections.singletonList(String.valueOf(id));

            tempElement = object.get("user_level");
            final String userLevel = (null != tempElement && !tempElement.isJsonNull()) ? tempElement.getAsString() : null;

            tempElement = object.get("parent_id");
            // A missing or null parent_id becomes 0.
            final int parent = (null != tempElement && !tempElement.isJsonNull()) ? tempElement.getAsInt() : 0;

            tempElement = object.get("settings");
            // A missing or non-object settings value becomes an empty object, so the settings
            // helpers never see null from this path.
            final JsonObject settings = (null != tempElement && tempElement.isJsonObject()) ? tempElement.getAsJsonObject() : new JsonObject();

            return instantiateFeature(id, name, type2, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        }

        /**
         * Returns the element for name, or throws when the key is absent. A JSON null value is
         * returned as is.
         */
        private static JsonElement requireElement(JsonObject object, String name) throws JsonParseException {
            final JsonElement element = object.get(name);
            if (null != element)
                return element;

            throw new JsonParseException("Missing " + name + " field in Feature");
        }

        @Override
        public Type getType() {
            return Feature.class;
        }
    }

    /**
     * Shared factory for JSON and Parcel input. A null type, or one without a case below, yields
     * UnknownFeature, which also receives the type itself. The other branches drop the type
     * argument, so each subclass must supply its own.
     */
    private static Feature instantiateFeature(
            final int id,
            @NonNull final String name,
            @Nullable final FeatureType type,
            final DisplayType displayType,
            @Nullable final String image,
            @Nullable final List<String> deepLinks,
            @Nullable final String userLevel,
            final int order,
            final DetailDisplayType detailDisplayType,
            final int parent,
            JsonObject settings) {
        Log.d(TAG, "instantiateFeature: " + id + ", " + name + ", " + (type != null ? type.name() : "null type"));
        if (type != null) {
            switch (type) {
                case SCROLLING_CONTAINER:
                    return new ScrollingContainer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case BUTTON_CONTAINER:
                    return new ButtonContainer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case AUDIO_PLAYER:
                    return new AudioPlayer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case BANNER_AD:
                    return new BannerAd(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case RSS_FEED:
                    // RSS_FEED is the only branch that goes through a static factory method rather
                    // than a constructor.
                    return RssFeed.newRssFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case XML_FEED:
                    return new XmlFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case WEB_LINK:
                    return new WebLink(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SPORTS_TICKER:
                    return new SportsTicker(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case TIME_FEED:
                    return new TimeFeed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case FACEBOOK_POSTS:
                    return new FacebookPosts(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case TWITTER_POSTS:
                    return new TwitterPosts(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case INSTAGRAM:
                    return new Instagram(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SOUNDCLOUD:
                    return new SoundCloud(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case ALARM:
                    return new Alarm(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case CALL_PHONE_NUMBER:
                    return new CallPhoneNumber(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SEND_EMAIL:
                    return new SendEmail(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SMS_PHONE_NUMBER:
                    return new SmsPhoneNumber(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case RECORD_AUDIO:
                    return new RecordAudio(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case QUIT:
                    return new Quit(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case RECENTLY_PLAYED:
                    return new RecentlyPlayed(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case APP_SETTINGS:
                    return new AppSettings(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case RECORD_MEDIA:
                    return new RecordMedia(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case STATIC_IMAGE:
                    return new StaticImage(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case REGISTRATION:
                    return new Registration(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case SLEEP_TIMER:
                    return new SleepTimer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case LOCATION_DIRECTORY:
                    return new LocationDirectory(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case MENU_BUTTON:
                    return new MenuButton(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case HOME_BUTTON:
                    return new HomeButton(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case TAB_CONTAINER:
                    return new TabContainer(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
                case FORM_TO_EMAIL:
                    return new FormToEmail(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
            }
        }

        return new UnknownFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    /**
     * Reads from this instance's settings, returning null when the key is missing or holds JSON
     * null.
     */
    protected String getSettingString(final String name) {
        return getSettingString(name, _settings);
    }

    @Nullable
    public static String getSettingString(final String name, JsonObject settings) {
        final JsonElement element = settings.get(name);
        return (null != element && !element.isJsonNull()) ? element.getAsString() : null;
    }

    /**
     * Defaults to false when the key is missing or null.
     */
    protected boolean getSettingBoolean(final String name) {
        return getSettingBoolean(name, _settings, false);
    }

    protected boolean getSettingBoolean(final String name, boolean defaultVal) {
        return getSettingBoolean(name, _settings, defaultVal);
    }

    public static boolean getSettingBoolean(final String name, JsonObject settings) {
        return getSettingBoolean(name, settings, false);
    }

    /**
     * A missing or JSON-null entry returns defaultVal. Any other value is converted by Gson's
     * getAsBoolean.
     */
    public static boolean getSettingBoolean(final String name, JsonObject settings, boolean defaultVal) {
        final JsonElement element = settings.get(name);
        return (null != element && !element.isJsonNull()) ? element.getAsBoolean() : defaultVal;
    }

    /**
     * Accepts a null settings object and returns null. It also returns null when the entry is
     * absent or is not an object.
     */
    public static JsonObject getSettingsObject(final String name, JsonObject settings) {
        final JsonElement element = settings != null ? settings.get(name) : null;
        return (null != element && element.isJsonObject()) ? element.getAsJsonObject() : null;
    }

    @Nullable
    public static Map<String, String> getSettingsMap(final String name, JsonObject settings) {
        Map<String, String> map = null;
        JsonObject obj = getSettingsObject(name, settings);
        if (obj != null) {
            Set<String> keys = obj.keySet();
            map = new ArrayMap<>(keys.size());
            for (String key : keys) {
                try{
                    map.put(key, obj.get(key).getAsString());
                } catch (Exception e) {
                    Log.d(TAG, "Error getting " + key + " as string for map", e);
                }
            }
        }
        return map;
    }

    protected int getSettingInt(final String name) {
        return getSettingInt(name, _settings);
    }

    /**
     * Missing or null values give 0. A value that is not numeric, such as "abc", is logged and
     * also gives 0, so 0 cannot be told apart from a real 0 setting.
     */
    public static int getSettingInt(final String name, JsonObject settings) {
        try {
            final JsonElement element = settings.get(name);
            return (null != element && !element.isJsonNull()) ? element.getAsInt() : 0;
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Invalid setting int: " + name);
            return 0;
        }
    }

    /**
     * Settings store colors without the leading hash, which is added before parsing. For example,
     * "FF0000" is parsed as "#FF0000". A missing or unparseable value returns defaultColor.
     */
    protected int getSettingColor(final String name, final int defaultColor) {
        final String colorStr = getSettingString(name);
        if (null != colorStr) {
            try {
                return Color.parseColor("#" + colorStr);
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Invalid color: " + colorStr);
                return defaultColor;
            }
        }
        return defaultColor;
    }

    protected JsonObject getSettingObject(final String name) {
        final JsonElement element = _settings.get(name);
        return (null != element && element.isJsonObject()) ? element.getAsJsonObject() : null;
    }

    protected JsonArray getSettingArray(final String name) {
        final JsonElement element = _settings.get(name);
        return (null != element && element.isJsonArray()) ? element.getAsJsonArray() : null;
    }

    /**
     * Builds a ColorStateList from up to four settings named by suffixing name with normal,
     * disabled, pressed and selected. For example, name "btn_" reads "btn_normal". Without a valid
     * normal color the result is null. A bad optional color is skipped with a warning.
     */
    protected ColorStateList getSettingColorStateList(final String name) {
        final String normalStr = getSettingString(name + "normal");
        if (null == normalStr)
            return null;

        final Integer normalClr;
        try {
            normalClr = Color.parseColor("#" + normalStr);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "Invalid normal color: " + normalStr);
            return null;
        }

        // The first pass counts the valid colors so the arrays can be sized exactly, starting at 1
        // for the normal color.
        int states = 1;
        Integer disabledClr = null;
        final String disabledStr = getSettingString(name + "disabled");
        if (null != disabledStr) {
            try {
                disabledClr = Color.parseColor("#" + disabledStr);
                states++;
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Invalid color: " + disabledStr);
            }
        }

        Integer pressedClr = null;
        final String pressedStr = getSettingString(name + "pressed");
        if (null != pressedStr) {
            try {
                pressedClr = Color.parseColor("#" + pressedStr);
                states++;
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Invalid color: " + pressedStr);
            }
        }

        Integer selectedClr = null;
        final String selectedStr = getSettingString(name + "selected");
        if (null != selectedStr) {
            try {
                selectedClr = Color.parseColor("#" + selectedStr);
                states++;
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Invalid color: " + selectedStr);
            }
        }

        // The second pass fills the arrays, reusing states as the write index.
        final int[][] sStates = new int[states][];
        final int sColors[] = new int[states];
        // Order matters, because ColorStateList uses the first spec that matches the view state.
        // The specific states go first, and the empty spec, which matches everything, goes last.
        // For example, valid normal and pressed colors give the specs {pressed} then {}.
        states = 0;

        if (disabledClr != null) {
            sStates[states] = new int[] {-android.R.attr.state_enabled};
            sColors[states++] = disabledClr;
        }

        if (pressedClr != null) {
            sStates[states] = new int[] {android.R.attr.state_pressed};
            sColors[states++] = pressedClr;
        }

        if (selectedClr != null) {
            sStates[states] = new int[] {android.R.attr.state_selected};
            sColors[states++] = selectedClr;
        }

        if (normalClr != null) {
            sStates[states] = new int[] {};
            sColors[states] = normalClr;
        }

        return new ColorStateList(sStates, sColors);
    }

    /**
     * The drawable counterpart of getSettingColorStateList, using the same setting suffixes. It
     * returns null when the normal color is missing or invalid.
     */
    protected StateListDrawable getSettingStateListDrawable(final String name) {
        final StateListDrawable drawable = new StateListDrawable();

        final String normalStr = getSettingString(name + "normal");
        if (null == normalStr)
            return null;

        final int normalClr;
        try {
            normalClr = Color.parseColor("#" + normalStr);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "Invalid normal color: " + normalStr);
            return null;
        }

        final String disabledStr = getSettingString(name + "disabled");
        if (null != disabledStr) {
            try {
                drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(Color.parseColor("#" + disabledStr)));
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Invalid color: " + disabledStr);
            }
        }

        final String pressedStr = getSettingString(name + "pressed");
        if (null != pressedStr) {
            try {
                drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#" + pressedStr)));
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Invalid color: " + pressedStr);
            }
        }

        final String selectedStr = getSettingString(name + "selected");
        if (null != selectedStr) {
            try {
                drawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(Color.parseColor("#" + selectedStr)));
            } catch (IllegalArgumentException iae) {
                Log.w(TAG, "Invalid color: " + selectedStr);
            }
        }

        // StateListDrawable also picks the first matching state, so the wildcard normal color is
        // added last. Otherwise it would hide the disabled, pressed and selected entries.
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(normalClr));

        return drawable;
    }

    /**
     * The fields from _id to _settings are the parsed values that writeToParcel, equals and
     * hashCode cover. _colors, _showTitle and _titleAlignStart are derived from _settings in the
     * constructor and are not parcelled.
     */
    protected int _id;
    protected String _name;
    protected FeatureType _type;
    protected DisplayType _displayType;
    protected String _image;
    protected List<String> _deepLinks;
    protected String _userLevel;
    protected int _order;
    protected DetailDisplayType _detailDisplayType;
    protected int _parent;
    protected JsonObject _settings;
    protected FeatureColors _colors;
    protected boolean _showTitle;
    protected boolean _titleAlignStart;

    /**
     * A null settings argument is replaced by an empty object before the derived fields are built
     * from it. This keeps _settings non-null for the instance helpers that call _settings.get
     * directly.
     */
    protected Feature(int id, @NonNull String name, FeatureType type, DisplayType displayType, @Nullable String image, @Nullable List<String> deepLinks, @Nullable String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        _id = id;
        _name = name;
        _type = type;
        _displayType = displayType;
        _image = image;
        _deepLinks = deepLinks;
        _userLevel = userLevel;
        _order = order;
        _detailDisplayType = detailDisplayType;
        _parent = parent;

        _settings = null != settings ? settings : new JsonObject();
        _colors = new FeatureColors(_settings);
        // Both title flags default to false when their settings are absent.
        _showTitle = getSettingBoolean("show_title");
        _titleAlignStart = getSettingBoolean("show_title_left");
    }

    /**
     * Called when a menu item is selected.
     *
     * @param context
     */
    public abstract void onSelected(Context context, FeatureSupportInterface supportInterface);

    public int getId() {
        return _id;
    }

    @NonNull
    public String getName() {
        return _name;
    }

    public FeatureType getType() {
        return _type;
    }

    public DisplayType getDisplayType() { return _displayType; }

    @Nullable
    public String getImage() {
        return _image;
    }

    /**
     * Compares lookup with the deep link list when there is one. Otherwise it compares with the id
     * as a string, so feature 42 matches "42". The list can be null when the feature was
     * unparcelled from a null list.
     */
    public boolean isDeepLink(@NonNull final String lookup) {
        if (null != _deepLinks)
            return _deepLinks.contains(lookup);

        return String.valueOf(_id).equals(lookup);
    }

    @Nullable
    public String getUserLevel() {
        return _userLevel;
    }

    public DetailDisplayType getDetailDisplayType() {
        return _detailDisplayType;
    }

    public int getParent() {
        return _parent;
    }

    @Nullable
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface supportInterface, boolean drawerClosed) {
        return null;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    public boolean showTitle() {
        return _showTitle;
    }

    public boolean titleAlignStart() {
        return _titleAlignStart;
    }

    @Override
    public int compareTo(Feature o) {
        return Integer.compare(_order, o._order);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flag set is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeInt(null != _type ? _type.getValue() : -1);
        dest.writeInt(null != _displayType ? _displayType.getValue() : -1);
        dest.writeString(_image);
        dest.writeStringList(_deepLinks);
        dest.writeString(_userLevel);
        dest.writeInt(_order);
        dest.writeInt(null != _detailDisplayType ? _detailDisplayType.getValue() : -1);
        dest.writeInt(_parent);

        final Gson gson = new Gson();
        final String settingsStr = gson.toJson(_settings);
        dest.writeString(settingsStr);
    }

    public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {

        // Reads the fields in writeToParcel's order and rebuilds the concrete subclass through
        // instantiateFeature. An unknown or -1 type code therefore comes back as UnknownFeature
        // when the lookup gives null.
        @Override
        public Feature createFromParcel(Parcel source) {

            final int id = source.readInt();
            final String name = source.readString();
            final FeatureType type = FeatureType.getForValue(source.readInt());
            final DisplayType displayType = DisplayType.getForValue(source.readInt());
            final String image = source.readString();
            final List<String> deepLinks = source.createStringArrayList();
            final String userLevel = source.readString();
            final int order = source.readInt();
            final DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(source.readInt());
            final int parent = source.readInt();

            final JsonObject settings;
            final String settingsStr = source.readString();
            // Settings that are null, not valid JSON, or valid JSON but not an object all come
            // back as an empty object rather than failing.
            if (null != settingsStr) {
                JsonObject tempSettings = null;
                try {
                    JsonElement element = JsonParser.parseString(settingsStr);
                    if (element.isJsonObject())
                        tempSettings = element.getAsJsonObject();
                } catch (JsonSyntaxException jse) {
                    // Fall back to empty settings below
                }
                settings = tempSettings != null ? tempSettings : new JsonObject();
            } else {
                settings = new JsonObject();
            }

            return instantiateFeature(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        result = (prime * result) + ((_detailDisplayType == null) ? 0 : _detailDisplayType.hashCode());
        result = (prime * result) + ((_displayType == null) ? 0 : _displayType.hashCode());
        result = (prime * result) + _id;
        result = (prime * result) + ((_image == null) ? 0 : _image.hashCode());
        result = (prime * result) + ((_deepLinks == null) ? 0 : _deepLinks.hashCode());
        result = (prime * result) + ((_userLevel == null) ? 0 : _userLevel.hashCode());
        result = (prime * result) + ((_name == null) ? 0 : _name.hashCode());
        result = (prime * result) + _order;
        result = (prime * result) + _parent;
        result = (prime * result) + ((_settings == null) ? 0 : _settings.hashCode());
        result = (prime * result) + ((_type == null) ? 0 : _type.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        final Feature other = (Feature)obj;

        if (_detailDisplayType != other._detailDisplayType)
            return false;

        if (_displayType != other._displayType)
            return false;

        if (_id != other._id)
            return false;

        if (_image == null) {
            if (other._image != null)
                return false;
        } else if (!_image.equals(other._image))
            return false;

        if (_deepLinks == null) {
            if (other._deepLinks != null)
                return false;
        } else if (!_deepLinks.equals(other._deepLinks))
            return false;

        if (_userLevel == null) {
            if (other._userLevel != null)
                return false;
        } else if (!_userLevel.equals(other._userLevel))
            return false;

        if (_name == null) {
            if (other._name != null)
                return false;
        } else if (!_name.equals(other._name))
            return false;

        if (_order != other._order)
            return false;

        if (_parent != other._parent)
            return false;

        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
            return false;

        return _type == other._type;
    }
}
