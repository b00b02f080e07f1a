/*
 * Describes one value to pull from an XML item and where it appears. It records whether the value
 * shows in the list view or the content view, whether it is HTML, its input and output format
 * strings, and a ValueIdentifier that locates the node or attribute. The JSON constructor reads
 * the setting keys and delegates to the field constructor, which chooses the ValueIdentifier form.
 * The static helpers accept a null settings object, so callers can test usage and render text
 * without their own null checks. The fields are final, and cloneWithNewIdentifier yields a copy
 * that differs only in its identifier.
 */
package com.quavaren.wallaby.feature;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;

public class XmlTagSettings {

    /**
     * Checks isInList for list use and isInContent otherwise, e.g. isInList true with isInContent
     * false gives true for lists and false for content; null settings give false.
     */
    public static boolean useTag(XmlTagSettings tagSettings, boolean forList) {
        return tagSettings != null && (forList && tagSettings.isInList || !forList && tagSettings.isInContent);
    }

    public static CharSequence textValue(XmlTagSettings tagSettings, String extractedValue) {
        // The raw string comes back unchanged for null settings, a null or empty value, or a
        // non-HTML tag; only HTML values are parsed into styled text.
        if (tagSettings == null || TextUtils.isEmpty(extractedValue) || !tagSettings.isHtml) {
            return extractedValue;
        } else {
            // The flags overload of Html.fromHtml exists from API 24; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                return Html.fromHtml(extractedValue, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(extractedValue);
            }
        }
    }

    public final boolean isInList;
    public final boolean isInContent;
    public final boolean isHtml;
    public final String inputFormat;
    public final String outputFormat;
    public final ValueIdentifier identifier;

    public XmlTagSettings(JsonObject settings) {
        // Single-value tags: hasMultiples defaults to false.
        this(settings, false);
    }

    public XmlTagSettings(JsonObject settings, boolean hasMultiples) {
        this(
                Feature.getSettingBoolean("include_listview", settings),
                Feature.getSettingBoolean("include_content", settings),
                Feature.getSettingBoolean("html", settings),
                Feature.getSettingString("format_in", settings),
                Feature.getSettingString("format_out", settings),
                Feature.getSettingString("node_name", settings),
                Feature.getSettingString("attr_name", settings),
                Feature.getSettingString("match_attr_name", settings),
                Feature.getSettingString("match_attr_value", settings),
                hasMultiples
        );
    }

    public XmlTagSettings(boolean isInList, boolean isInContent, boolean isHtml, String inputFormat,
                          String outputFormat, String settingsNode, String settingsAttribute,
                          String settingsMatchAttribute, String settingsMatchAttributeValue, boolean hasMultiples) {
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        // Four cases pick the identifier. A node of "#itemnode#" or empty reads an attribute of
        // the item element itself. Without a match attribute it uses the node alone, or the node
        // plus an attribute. Otherwise it uses the node matched by attribute value, with or
        // without a target attribute. Example: node "media", attr "url" and no match gives
        // ValueIdentifier("media", "url", hasMultiples).
        if ("#itemnode#".equals(settingsNode) || TextUtils.isEmpty(settingsNode)) {
            identifier = ValueIdentifier.valueIdentifierForItemAttribute(settingsAttribute);
        } else if (TextUtils.isEmpty(settingsMatchAttribute)) {
            if (TextUtils.isEmpty(settingsAttribute)) {
                identifier = new ValueIdentifier(settingsNode, hasMultiples);
            } else {
                identifier = new ValueIdentifier(settingsNode, settingsAttribute, hasMultiples);
            }
        } else if (TextUtils.isEmpty(settingsAttribute)) {
            identifier = new ValueIdentifier(settingsNode, settingsMatchAttribute, settingsMatchAttributeValue, null, false, hasMultiples);
        } else {
            identifier = new ValueIdentifier(settingsNode, settingsMatchAttribute, settingsMatchAttributeValue, settingsAttribute, false, hasMultiples);
        }
    }

    /**
     * Used only by cloneWithNewIdentifier; it takes a ready identifier and skips the case
     * analysis.
     */
    private XmlTagSettings(boolean isInList, boolean isInContent, boolean isHtml, String inputFormat,
                          String outputFormat, ValueIdentifier identifier) {
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.identifier = identifier;
    }

    /**
     * Flags and formats are copied, the identifier is replaced, and the original object is left as
     * it was.
     */
    public XmlTagSettings cloneWithNewIdentifier(ValueIdentifier identifier) {
        return new XmlTagSettings(isInList, isInContent, isHtml, inputFormat, outputFormat, identifier);
    }

    /**
     * Empty when the identifier has no tag, or when it reads an item-tag attribute whose name is
     * null or empty; any other identifier counts as non-empty.
     */
    public boolean isEmpty() {
        if (identifier.tag == null) {
            return true;
        }
        if (identifier.getValueFromItemTagAttribute) {
            return identifier.valueFromAttribute == null || identifier.valueFromAttribute.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Lists the identifier's fields by hand for toString; a null identifier prints as "null".
     */
    private String identifierToString() {
        if (identifier == null) {
            return "null";
        }
        return "ValueIdentifier{" +
                "tag=" + identifier.tag +
                ", attribute=" + identifier.attribute +
                ", attributeValue=" + identifier.attributeValue +
                ", valueFromAttribute=" + identifier.valueFromAttribute +
                ", getValueFromItemTagAttribute=" + identifier.getValueFromItemTagAttribute +
                ", hasMultiples=" + identifier.hasMultiples +
                '}';
    }

    @Override
    public String toString() {
        return "XmlTagSettings{" +
                "isInList=" + isInList +
                ", isInContent=" + isInContent +
                ", isHtml=" + isHtml +
                ", inputFormat='" + inputFormat + '\'' +
                ", outputFormat='" + outputFormat + '\'' +
                ", identifier=" + identifierToString() +
                '}';
    }
}
