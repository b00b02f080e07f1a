/*
 * Builds a network request that downloads an XML feed and turns each item in it into a Preroll.
 * The constructor reads the feed URL, the item element name and up to six optional tag settings
 * from a JSON settings object. getRequest makes an inner request bound to this feed, and that
 * request hands the parser a cached item handler listing which values to collect.
 * createFromXmlHandler then reads those values back by item index. Every Preroll it builds copies
 * its id, Wi-Fi flag and limit from the parent passed to getRequest.
 */
package com.quavaren.wallaby.data;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

public class PrerollXmlFeed {
    private final String _feed;
    private final String _itemName;
    private final XmlTagSettings _webLinkTag;
    private final XmlTagSettings _webLinkTextTag;
    private final XmlTagSettings _audioLinkTag;
    private final XmlTagSettings _imageLinkTag;
    private final XmlTagSettings _videoLinkTag;
    private final XmlTagSettings _redirectTag;
    private final String _redirectYesValue;

    /**
     * Built on the first call to getXmlItemHandler and then shared by every request this feed
     * creates.
     */
    private GenericXmlItemHandler _xmlItemHandler;

    PrerollXmlFeed(JsonObject settings) {
        _feed = Feature.getSettingString("feed_url", settings);
        _itemName = Feature.getSettingString("item_name", settings);

        JsonObject settingsObject;
        settingsObject = Feature.getSettingsObject("web_link", settings);
        // Null when the "web_link" object is absent; createFromXmlHandler then passes null for
        // that value instead of reading it. The same rule holds for the other tag fields below.
        _webLinkTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;

        settingsObject = Feature.getSettingsObject("web_text", settings);
        _webLinkTextTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;

        settingsObject = Feature.getSettingsObject("audio_link", settings);
        _audioLinkTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;

        settingsObject = Feature.getSettingsObject("image_link", settings);
        _imageLinkTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;

        settingsObject = Feature.getSettingsObject("video_link", settings);
        _videoLinkTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;

        settingsObject = Feature.getSettingsObject("redirect", settings);
        _redirectTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        // Read even when no redirect tag is configured; it only has an effect when _redirectTag is
        // non-null.
        _redirectYesValue = Feature.getSettingString("redirect_yes", settings);
    }

    public PrerollXmlFeedRequest getRequest(Preroll parent, Response.Listener<List<Preroll>> listener, Response.ErrorListener errorListener) {
        return new PrerollXmlFeedRequest(parent, listener, errorListener);
    }

    public class PrerollXmlFeedRequest extends XmlRequest<List<Preroll>> {
        private final Preroll _parentPreroll;

        private PrerollXmlFeedRequest(Preroll parent, Response.Listener<List<Preroll>> listener, Response.ErrorListener errorListener) {
            // getXmlItemHandler runs while the superclass is being constructed, so the handler is
            // built from the outer feed's tag fields, which its constructor has already set.
            super(Method.GET, _feed, getXmlItemHandler(), listener, errorListener);
            // Replaces Volley's default retry policy for this request.
            setRetryPolicy(new QuavaRenRetryPolicy());
            _parentPreroll = parent;
        }

        @Override
        protected List<Preroll> createFromXmlHandler(XmlItemHandler xmlHandler) {
            // Folding the tag check into this value makes the later && short-circuit before
            // _redirectTag.identifier is read when there is no redirect tag. The flag is true only
            // on an exact string match: with yes value "1", an item value of "1" gives true and
            // "true" gives false.
            final String redirectYesAnswer = _redirectTag != null ? _redirectYesValue : null;
            final int size = xmlHandler.size();
            // Sized to the item count, so a feed with zero items yields an empty list rather than
            // null.
            final List<Preroll> prerolls = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                // The arguments follow Preroll's constructor order of audio, video, web link, web
                // text, redirect flag and image, which differs from the field order above.
                prerolls.add(new Preroll(_parentPreroll.getId(), _parentPreroll.isWifiOnly(), _parentPreroll.getLimit(),
                        _audioLinkTag != null ? xmlHandler.getValueForIndex(i, _audioLinkTag.identifier) : null,
                        _videoLinkTag != null ? xmlHandler.getValueForIndex(i, _videoLinkTag.identifier) : null,
                        _webLinkTag != null ? xmlHandler.getValueForIndex(i, _webLinkTag.identifier) : null,
                        _webLinkTextTag != null ? xmlHandler.getValueForIndex(i, _webLinkTextTag.identifier) : null,
                        redirectYesAnswer != null && redirectYesAnswer.equals(xmlHandler.getValueForIndex(i, _redirectTag.identifier)),
                        _imageLinkTag != null ? xmlHandler.getValueForIndex(i, _imageLinkTag.identifier) : null));
            }

            return prerolls;
        }
    }

    private XmlItemHandler getXmlItemHandler() {
        if (_xmlItemHandler == null) {
            // The capacity of six covers every possible tag. Only configured tags are added, so
            // the list is empty when none are set.
            List<ValueIdentifier> identifiers = new ArrayList<>(6);

            if (_webLinkTag != null) identifiers.add(_webLinkTag.identifier);
            if (_webLinkTextTag != null) identifiers.add(_webLinkTextTag.identifier);
            if (_audioLinkTag != null) identifiers.add(_audioLinkTag.identifier);
            if (_imageLinkTag != null) identifiers.add(_imageLinkTag.identifier);
            if (_videoLinkTag != null) identifiers.add(_videoLinkTag.identifier);
            if (_redirectTag != null) identifiers.add(_redirectTag.identifier);

            _xmlItemHandler = new GenericXmlItemHandler(_itemName, identifiers);
        }

        return _xmlItemHandler;
    }
}
