/*
 * Builds an email form feature from its settings: the constructor reads the submit label, style
 * flag, recipient and subject strings, and turns each object in the "items" array into a FormItem.
 * Every field is final and set once in the constructor, so the parsed form never changes
 * afterwards. onSelected and fragmentForContainer hand this feature to FormToEmailFragment, and
 * the getters expose the parsed values.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.FormToEmailFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormToEmail extends Feature {

    private final String submitTitle;
    private final boolean modernStyle;
    private final String emailAddresses;
    private final String emailSubject;
    private final List<FormItem> items;

    public FormToEmail(int id, String name, DisplayType style, String dataSource,
                       List<String> categoryIds, String metaString, int timeToLive,
                       DetailDisplayType detailDisplayType, int order, JsonObject settings) {
        super(id, name, FeatureType.FORM_TO_EMAIL, style, dataSource, categoryIds, metaString,
                timeToLive, detailDisplayType, order, settings);
        submitTitle = getSettingString("submit_title");
        // Only the exact value "modern" turns this on, because equals is called on the constant; a
        // missing or different style setting gives false.
        modernStyle = "modern".equals(getSettingString("style"));
        emailAddresses = getSettingString("email");
        emailSubject = getSettingString("subject");
        JsonArray array = getSettingArray("items");
        // A missing items array yields an immutable empty list, so callers can iterate getItems
        // without a null check but must not add to it.
        if (array == null) {
            items = Collections.emptyList();
        } else {
            int length = array.size();
            items = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JsonElement element = array.get(i);
                // Elements that are not JSON objects are skipped, so the item count can be smaller
                // than the array size; for example, [{...}, 5, {...}] gives two items.
                if (element.isJsonObject()) {
                    items.add(new FormItem(element.getAsJsonObject()));
                }
            }
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // External display is not supported here: the feature logs an error and opens no fragment.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Log.e(FormToEmail.class.getSimpleName(), "Form to EMail Feature cannot be used with external detail display type.");
        } else {
            fsi.showFeatureFragment(this, FormToEmailFragment.newInstance(this));
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isContainerEmpty) {
        // An empty container gets a placeholder fragment rather than the form itself.
        return isContainerEmpty ? EmptyFeatureFragment.newInstance(this) : FormToEmailFragment.newInstance(this);
    }

    public String getSubmitTitle() {
        return submitTitle;
    }

    public boolean isModernStyle() {
        return modernStyle;
    }

    public String getEmailAddresses() {
        return emailAddresses;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public List<FormItem> getItems() {
        return items;
    }

    /**
     * One form row parsed from a JSON object, where the type decides which other fields are read.
     * Input rows always go into the message and carry a key and a minimum length, while other rows
     * carry an alignment and an explicit include flag.
     */
    public static class FormItem {
        private final String type;
        private final String alignment;
        private final String displayText;
        private final boolean includedInMessage;
        private final String inputType;
        private final String key;
        private final int minLength;

        FormItem(JsonObject object) {
            type = getSettingString("type", object);
            displayText = getSettingString("display", object);
            // For input rows alignment stays null, so all three alignment checks return false.
            if ("input".equals(type)) {
                alignment = null;
                includedInMessage = true;
                inputType = getSettingString("input_type", object);
                key = getSettingString("key_name", object);
                minLength = getSettingInt("min_length", object);
            } else {
                alignment = getSettingString("alignment", object);
                includedInMessage = getSettingBoolean("include_in_msg", object);
                inputType = null;
                key = null;
                // Zero stands for no length requirement on rows that are not inputs.
                minLength = 0;
            }

        }

        /**
         * Each check compares against a constant, so a null or unknown type makes all four checks
         * false.
         */
        public boolean isHeading() { return "heading".equals(type); }
        public boolean isText() { return "text".equals(type); }
        public boolean isInput() { return "input".equals(type); }
        public boolean isSpacer() { return "spacer".equals(type); }

        public boolean isAlignStart() { return "left".equals(alignment); }
        public boolean isAlignCenter() { return "center".equals(alignment); }
        public boolean isAlignEnd() { return "right".equals(alignment); }

        public String getDisplayText() {
            return displayText;
        }

        public boolean isIncludedInMessage() {
            return includedInMessage;
        }

        /**
         * Only input rows set inputType, so for any other row both checks are false.
         */
        public boolean isShortInput() { return "short".equals(inputType); }
        public boolean isLongInput() { return "long".equals(inputType); }

        public String getKey() {
            return key;
        }

        public int getMinLength() {
            return minLength;
        }
    }
}
