/*
 * A feature that reads its settings JSON into a feed URL, display options and optional content,
 * link and redirect tag settings, then shows a fragment that loads and renders that XML feed.
 * getFeedRequest builds a Volley GET request whose parser is a GenericXmlItemHandler set up with
 * the item tag name and the identifiers of whichever tags were configured. The request turns each
 * parsed item into a FeedPanel. HTML content can be wrapped in a styled page built from the
 * feature's colors. Selecting the feature shows the fragment unless the detail display type is
 * EXTERNAL, which only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.XmlFeedFragment;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ParcelCreator")
public class XmlFeed extends Feature {

    public enum DotLocation implements EnumConverter<DotLocation, Integer> {
        HIDDEN(0), ABOVE(1), TOP(2), BOTTOM(3), BELOW(4);

        private static ReverseEnumMap<DotLocation, Integer> REVERSEMAP =
                new ReverseEnumMap<>(DotLocation.class);

        /**
         * Looks up the constant for a stored settings code in REVERSEMAP, the inverse of
         * convert().
         */
        public static DotLocation getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        DotLocation(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    private String _feed;
    private DetailDisplayType _contentDisplayType;
    private int _limit;
    private XmlTagSettings _contentTag;
    private XmlTagSettings _linkTag;
    private XmlTagSettings _redirectTag;
    private String _redirectYesValue;
    private boolean _isScaleFill;
    private int _size;
    private DotLocation _dotLocation;
    private long _switchDuration; // IN MILLIS
    private boolean _shouldApplyStyle;
    private String _itemTagName;

    public XmlFeed(int id, String name, DisplayType displayType, String logo, List<String> iconUrls, String url,
                   int requestCode, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
        super(id, name, FeatureType.XML_FEED, displayType, logo, iconUrls, url, requestCode, detailDisplayType, sortOrder, settings);

        _feed = getSettingString("feed");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));

        _limit = getSettingInt("limit");
        // Only the exact string "fill" turns scaling to fill on; any other value, or a missing
        // setting, leaves it false because equals on null returns false.
        _isScaleFill = "fill".equals(getSettingString("scale"));
        _size = getSettingInt("size");
        _dotLocation = DotLocation.getForValue(getSettingInt("dots_location"));
        // The setting is in seconds and is scaled to millis, so 5 becomes 5000; the long literal
        // makes the multiplication happen in long arithmetic.
        _switchDuration = getSettingInt("switch_duration") * 1000L;
        _shouldApplyStyle = getSettingBoolean("apply_style");
        _itemTagName = getSettingString("item_name");

        JsonObject contentTagSettings = getSettingObject("content");
        // Each tag setting is optional; a null tag is left out of the parser's identifiers and
        // yields null or false fields in every panel.
        _contentTag = contentTagSettings != null ? new XmlTagSettings(contentTagSettings) : null;

        JsonObject linkTagSettings = getSettingObject("link");
        _linkTag = linkTagSettings != null ? new XmlTagSettings(linkTagSettings) : null;

        JsonObject redirectTagSettings = getSettingObject("redirect");
        _redirectTag = redirectTagSettings != null ? new XmlTagSettings(redirectTagSettings) : null;
        // Read even without a redirect tag, but createFromXmlHandler ignores it in that case.
        _redirectYesValue = getSettingString("redirect_yes_value");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // An external display has no place for the fragment, so this branch only logs and shows
        // nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            Fragment f = XmlFeedFragment.newInstance(this, featureSupport.getContentAreaHeight());
            featureSupport.showFeatureFragment(this, f);
        } else {
            String cls = XmlFeed.class.getSimpleName();
            String msg = "Xml Feed Feature cannot be used with external detail display type.";
            Log.e(cls, msg);
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean hasContentP1) {
        // Unlike onSelected, this path has no EXTERNAL check and ignores hasContentP1.
        return XmlFeedFragment.newInstance(this, featureSupport.getContentAreaHeight());
    }

    public int getLimit() {
        return _limit;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public int getSize() {
        return _size;
    }

    public DotLocation getDotLocation() {
        return _dotLocation;
    }

    public long getSwitchDuration() {
        return _switchDuration;
    }

    public Request<?> getFeedRequest(
                                        Response.Listener<List<FeedPanel>> responseListener,
                                        Response.ErrorListener errorListener) {
        // A new request is built on each call and does nothing until the caller adds it to a
        // Volley queue.
        XmlFeedRequest req = new XmlFeedRequest(responseListener, errorListener);
        return req;
    }

    private String styleHtml(String html) {
        // When styling is off the value passes through unchanged.
        if (_shouldApplyStyle) {
            // Colors lose their alpha in colorToHex; the content is placed as is inside the
            // paragraph, so any markup in it stays live.
            String linkColor = colorToHex(_colors.getButtonNormal());
            String vlinkColor = colorToHex(_colors.getButtonDisabled());
            String bodyColor = colorToHex(_colors.getForeground());
            return String.format(Locale.US, "<html><head><style type=\"text/css\">A:link {color:%1$s} A:visited {color:%2$s}</style></head><meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0\" /><body style=\"background-color:transparent;font-family:Avenir;color:%3$s;font-size:12px;margin:0px;\"><p>%4$s</p></body></html>",
                    linkColor, vlinkColor, bodyColor, html);
        } else {
            return html;
        }
    }

    private XmlItemHandler createXmlItemHandler() {
        // Identifiers are added in content, link, redirect order; three is the most there can be.
        List<ValueIdentifier> identifiers = new ArrayList<>(3);
        if (_contentTag != null) {
            identifiers.add(_contentTag.identifier);
        }
        if (_linkTag != null) {
            identifiers.add(_linkTag.identifier);
        }
        if (_redirectTag != null) {
            identifiers.add(_redirectTag.identifier);
        }
        return new GenericXmlItemHandler(_itemTagName, identifiers);
    }

    private static String colorToHex(int color) {
        // Masking drops the alpha byte and %06X zero-pads, so 0xFF0000FF becomes "#0000FF".
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    private class XmlFeedRequest extends XmlRequest<List<FeedPanel>> {

        public XmlFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            // Replaces Volley's default retry policy on every feed request.
            this.setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<FeedPanel> createFromXmlHandler(XmlItemHandler xmlResponseTree) {
            // One panel per parsed item, each given its item index as position.
            List<FeedPanel> feedPanels = new ArrayList<>(xmlResponseTree.size());
            // With no redirect tag the yes value is treated as null, so every panel gets redirect
            // false and _redirectTag is never read.
            String redirectYesValue = _redirectTag != null ? _redirectYesValue : null;
            // In HTML mode only the content tag is used; any configured link tag is ignored.
            if (_contentTag != null && _contentTag.isHtml) {
                for (int i = 0; i < xmlResponseTree.size(); ++i) {
                    String html = xmlResponseTree.getValueForIndex(i, _contentTag.identifier);
                    String text = styleHtml(html);
                    boolean redirect = redirectYesValue != null && redirectYesValue.equals(xmlResponseTree.getValueForIndex(i, _redirectTag.identifier));
                    feedPanels.add(new FeedPanel(XmlFeed.this, text, redirect, i));
                }
            } else {
                for (int i = 0; i < xmlResponseTree.size(); ++i) {
                    // Spaces in summary and link are escaped as %20, so "a b" becomes "a%20b";
                    // other characters are left alone.
                    String summary = _contentTag != null ? xmlResponseTree.getValueForIndex(i, _contentTag.identifier).replace(" ", "%20") : null;
                    String link = _linkTag != null ? xmlResponseTree.getValueForIndex(i, _linkTag.identifier).replace(" ", "%20") : null;
                    boolean redirect = redirectYesValue != null && redirectYesValue.equals(xmlResponseTree.getValueForIndex(i, _redirectTag.identifier));
                    feedPanels.add(new FeedPanel(XmlFeed.this, summary, link, redirect, i));
                }
            }
            return feedPanels;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> existingHeaders = super.getHeaders();
            // Sized one larger than the inherited headers to fit the Accept entry.
            ArrayMap<String, String> headers = new ArrayMap<>(existingHeaders != null ? existingHeaders.size() + 1 : 1);
            if (existingHeaders != null) {
                headers.putAll(existingHeaders);
            }

            // Put after copying, so this value replaces any Accept header from the superclass.
            headers.put("Accept", "*/*");

            return headers;
        }
    }
}
