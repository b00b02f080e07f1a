/*
 * Describes a feature that downloads an XML feed and turns each item element into a FeedItem. The
 * constructor copies the feed address, display flags, colours and per-field XML tag settings out
 * of the JSON settings, and newRssFeed picks the audio, video or plain class from content_type.
 * getFeedRequest builds a Volley request whose parser is configured by createXmlItemHandler; the
 * parsed list is trimmed to a limit and stored in a process-wide LRU cache keyed by feature id.
 * getCachedList reads that cache back and can reject entries older than three minutes, so screens
 * can reuse recent items instead of refetching.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class RssFeed extends Feature {

    /**
     * Stays 0 unless the settings contain a media_options object carrying media_type.
     */
    protected int _mediaType = 0;
    protected String _feed;
    protected int _contentType;
    protected DetailDisplayType _contentDisplayType;
    protected boolean _hasShare;
    protected boolean _hasFavorite;
    protected boolean _hasDownload;
    /**
     * Maximum number of items kept from one parsed feed; 0 or less keeps them all, as applied in
     * RssFeedRequest.
     */
    protected int _limit;
    protected int _imageType;
    protected boolean _isImageSquare;
    protected boolean _isImageScaleFill;
    protected boolean _isImagePadded;
    protected String _defaultImage;
    protected boolean _softenOverlay;
    protected String _nextName;

    protected int _mediaDisplayType;
    protected String _mediaWatchName;

    /**
     * Each tag setting is null when its key is absent from the settings, and a null tag makes the
     * matching FeedItem field null. createXmlItemHandler may replace _idTag when it names the same
     * value as another tag.
     */
    protected XmlTagSettings _idTag;
    protected XmlTagSettings _titleTag;
    protected XmlTagSettings _linkTag;
    protected XmlTagSettings _dateTag;
    protected XmlTagSettings _authorTag;
    protected XmlTagSettings _subtitleTag;
    protected XmlTagSettings _contentTag;
    protected XmlTagSettings _imageTag;
    protected XmlTagSettings _mediaTag;
    /**
     * Name of the element that marks one feed item, handed to GenericXmlItemHandler.
     */
    protected String _itemTagName;

    /**
     * Shared by every RssFeed instance and guarded by synchronizing on this object; holds parsed
     * item lists keyed by feature id.
     */
    private static final FeedItemLruCache __cache = new FeedItemLruCache();
    /**
     * Time in milliseconds at which each cached list was stored, read by getCachedList to expire
     * entries; always changed under the same lock as __cache.
     */
    private static final SimpleArrayMap<Integer,Long> __cacheAge = new SimpleArrayMap<>();

    // STYLE

    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;

    protected String _titleImage;
    protected boolean _isTitleImageScaleFill;
    protected String _titleImagePlace;
    protected boolean _isTitleImagePadded;

    protected boolean _isSeparatorHidden;

    protected int _rowHeight;


    /**
     * Settings are copied into fields once, so later edits to the JSON object are not seen. The
     * image and media option groups are read only when their objects exist; otherwise those fields
     * keep false, 0 or null.
     */
    protected RssFeed(int id, String title, @NonNull DisplayType displayType, String image, @Nullable List<String> categories, String description, int parent, @Nullable DetailDisplayType detailDisplayType, int position, @NonNull JsonObject settings) {
        super(id, title, FeatureType.RSS_FEED, displayType, image, categories, description, parent, detailDisplayType, position, settings);

        _feed = getSettingString("feed");
        _contentType = getSettingInt("content_type");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _hasDownload = getSettingBoolean("download");
        _limit = getSettingInt("limit");

        _imageType = getSettingInt("image_type");

        JsonObject imageOptions = getSettingObject("image_options");
        if (imageOptions != null) {
            // Only the exact strings square and fill turn these flags on; any other or missing
            // value leaves them false.
            _isImageSquare = "square".equals(getSettingString("ratio", imageOptions));
            _isImageScaleFill = "fill".equals(getSettingString("scale", imageOptions));
            _isImagePadded = getSettingBoolean("padding", imageOptions);
        }
        _defaultImage = getSettingString("default_image");
        _softenOverlay = getSettingBoolean("soften_overlay");

        _nextName = getSettingString("next_name");

        JsonObject mediaOptions = getSettingObject("media_options");
        if (mediaOptions != null) {
            _mediaType = getSettingInt("media_type", mediaOptions);
            _mediaDisplayType = getSettingInt("display_type", mediaOptions);
            _mediaWatchName = getSettingString("watch_name", mediaOptions);
        }

        _itemTagName = getSettingString("item_name");

        // Every field tag follows the same pattern: a missing object leaves the tag null rather
        // than building a default tag.
        JsonObject tag = getSettingObject("id");
        _idTag = tag != null ? new XmlTagSettings(tag) : null;
        tag = getSettingObject("title");
        _titleTag = tag != null ? new XmlTagSettings(tag) : null;
        tag = getSettingObject("link");
        _linkTag = tag != null ? new XmlTagSettings(tag) : null;
        tag = getSettingObject("date");
        _dateTag = tag != null ? new XmlTagSettings(tag) : null;
        tag = getSettingObject("author");
        _authorTag = tag != null ? new XmlTagSettings(tag) : null;
        tag = getSettingObject("subtitle");
        _subtitleTag = tag != null ? new XmlTagSettings(tag) : null;
        tag = getSettingObject("content");
        _contentTag = tag != null ? new XmlTagSettings(tag) : null;
        tag = getSettingObject("image");
        _imageTag = tag != null ? new XmlTagSettings(tag) : null;
        tag = getSettingObject("media");
        _mediaTag = tag != null ? new XmlTagSettings(tag) : null;


        // Defaults are ARGB ints: opaque black for the header and text, opaque white for the
        // background.
        _headerColor = getSettingColor("section_header", 0xff000000);
        _foregroundColor = getSettingColor("section_text", 0xff000000);
        _backgroundColor = getSettingColor("section_color", 0xffffffff);

        _titleImage = getSettingString("section_title_image");
        _titleImagePlace = getSettingString("section_title_image_place");
        _isTitleImageScaleFill = "fill".equals(getSettingString("section_title_image_scale"));
        _isTitleImagePadded = getSettingBoolean("section_title_image_padding");

        _isSeparatorHidden = getSettingBoolean("hide_separator");

        _rowHeight = getSettingInt("row_height");
    }

    /**
     * The concrete class is chosen before construction, so callers get the subtype that matches
     * the feed content; any content_type other than 3 or 2 yields a plain RssFeed.
     */
    public static RssFeed newRssFeed(int id, String title, @NonNull DisplayType displayType, String image, @Nullable List<String> categories, String description, int parent, @Nullable DetailDisplayType detailDisplayType, int position, @NonNull JsonObject settings) {
        int contentType = getSettingInt("content_type", settings);
        // 3 = audio content, 2 = video content
        if (contentType == 3) {
            return new AudioRssFeed(id, title, displayType, image, categories, description, parent, detailDisplayType, position, settings);
        } else if (contentType == 2) {
            return new VideoRssFeed(id, title, displayType, image, categories, description, parent, detailDisplayType, position, settings);
        } else {
            return new RssFeed(id, title, displayType, image, categories, description, parent, detailDisplayType, position, settings);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        Fragment fragment;
        // With an EXTERNAL detail display nothing is shown and only an error is logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fragment = createContentFragment(false);
            featureSupportInterface.showFeatureFragment(this, fragment);
        } else {
            Log.e(RssFeed.class.getSimpleName(), "RSS Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean isTab){
        // Containers get the same fragment that onSelected shows, with isTab passed through to
        // RssFeedFragment.
        return createContentFragment(isTab);
    }


    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasDownload() {
        return _hasDownload;
    }

    public int getLimit() {
        return _limit;
    }

    public int getImageType() {
        return _imageType;
    }

    public boolean isImageSquare() {
        return _isImageSquare;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    public String getNextName() {
        return _nextName;
    }

    public int getMediaType() {
        return _mediaType;
    }

    public int getMediaDisplayType() {
        return _mediaDisplayType;
    }

    public String getMediaWatchName() {
        return _mediaWatchName;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getDateTag() {
        return _dateTag;
    }

    public XmlTagSettings getAuthorTag() {
        return _authorTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getContentTag() {
        return _contentTag;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public int getHeaderColor() {
        return _headerColor;
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public String getTitleImage() {
        return _titleImage;
    }

    /**
     * The place setting is compared against center and right; any other value, including null,
     * makes both methods return false.
     */
    public boolean isTitleImageCentered() {
        return "center".equals(_titleImagePlace);
    }

    public boolean isTitleImageAtEnd() {
        return "right".equals(_titleImagePlace);
    }

    public boolean isTitleImageScaleFill() {
        return _isTitleImageScaleFill;
    }

    public boolean isTitleImagePadded() {
        return _isTitleImagePadded;
    }

    public boolean isSeparatorHidden() {
        return _isSeparatorHidden;
    }

    public boolean isImagePadded() {
        return _isImagePadded;
    }

    public int getRowHeight() {
        return _rowHeight;
    }

    /**
     * @return The action button pressed color.
     */
    public int getPressedButtonBackgroundColor() {
        // Read from the settings on every call instead of a field; defaults to opaque mid grey.
        return getSettingColor("button_pressed", 0xff888888);
    }

    /**
     * @return The action button selected color.
     */
    public int getSelectedButtonBackgroundColor() {
        return getSettingColor("button_selected", 0xffffffff);
    }

    /**
     * @return The ColorStateList to use for button icons.
     */
    public ColorStateList getInverseColorStateList() {
        // ColorStateList uses the first state set that matches, and the empty set matches every
        // state, so the default entry has to stay last. Selected and pressed icons take the
        // background colour, the inverse of the normal foreground colour.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected }, // selected
                new int[] { android.R.attr.state_pressed },  // pressed
                new int[] { } // default
        };

        int[] colors = new int[] {
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };
        return new ColorStateList(states, colors);
    }

    public List<FeedItem> getCachedList(boolean checkExpired) {
        return getCachedList(_id, checkExpired);
    }


    /**
     * Only builds the request; the caller must add it to a Volley queue. The limit passed here is
     * the one applied after parsing.
     */
    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> responseListener, Response.ErrorListener errorListener) {
        return new RssFeedRequest(limit, responseListener, errorListener);
    }

    /**
     * An inner class, so it can read the outer tag settings, _feed and _id while it parses.
     */
    private class RssFeedRequest extends XmlRequest<List<FeedItem>> {
        private final int _limit;

        public RssFeedRequest(int limit, Response.Listener<List<FeedItem>> responseListener, @Nullable Response.ErrorListener errorListener) {
            // createXmlItemHandler runs here, when the request is built, and may rewrite the outer
            // _idTag before any parsing.
            super(Method.GET, _feed, createXmlItemHandler(), responseListener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _limit = limit;
        }

        @Override
        protected List<FeedItem> createFromXmlHandler(XmlItemHandler handler) {
            // Builds one FeedItem for each item index the handler collected. A field whose tag is
            // unset becomes null. Spaces in link, image and media values are replaced with %20 so
            // the values can be used as URLs.
            List<FeedItem> items = new ArrayList<>(handler.size());
            for (int i = 0; i < handler.size(); i++) {
                FeedItem item = new FeedItem(
                    _idTag != null ? handler.getValueForIndex(i, _idTag.identifier) : null,
                    _titleTag != null ? handler.getValueForIndex(i, _titleTag.identifier) : null,
                    _linkTag != null ? handler.getValueForIndex(i, _linkTag.identifier).replace(" ", "%20") : null,
                    _dateTag != null ? _dateTag.inputFormat : null,
                    _dateTag != null ? handler.getValueForIndex(i, _dateTag.identifier) : null,
                    _authorTag != null ? handler.getValueForIndex(i, _authorTag.identifier) : null,
                    _subtitleTag != null ? handler.getValueForIndex(i, _subtitleTag.identifier) : null,
                    _contentTag != null ? handler.getValueForIndex(i, _contentTag.identifier) : null,
                    _imageTag != null ? handler.getValueForIndex(i, _imageTag.identifier).replace(" ", "%20") : null,
                    _mediaTag != null ? handler.getValueForIndex(i, _mediaTag.identifier).replace(" ", "%20") : null
                );

                items.add(item);
            }

            // Example: a _limit of 10 with 25 parsed items clears indices 10 to 24 and leaves 10;
            // a _limit of 0 keeps all 25.
            if (_limit > 0 && items.size() > _limit) {
                items.subList(_limit, items.size()).clear();
            }

            // Stores the trimmed list under the outer feature id and resets its age, so
            // getCachedList can return it later.
            putCachedList(_id, items);

            return items;
        }
    }

    protected Fragment createContentFragment(boolean isTabLayout) {
        return RssFeedFragment.newInstance(this, isTabLayout);
    }


    /**
     * Create a handler for the XML. Also massages tag settings.
     * @return The handler to use for the XML.
     */
    private XmlItemHandler createXmlItemHandler() {
        // isIdTag records whether the id already shares an identifier with a field tag, so the id
        // identifier is added to the list at most once. Tags are checked in a fixed order (title,
        // link, date, author, subtitle, content, image, media), and the first match wins.
        boolean isIdTag = false;
        List<ValueIdentifier> identifiers = new ArrayList<>(9);
        if (_titleTag != null) {
            identifiers.add(_titleTag.identifier);
            if (_idTag != null && _titleTag.identifier.equals(_idTag.identifier)) {
                // Replaces _idTag with a copy that holds the title's identifier object, so both
                // fields read the same collected value.
                _idTag = _idTag.cloneWithNewIdentifier(_titleTag.identifier);
                isIdTag = true;
            }
        }

        if (_linkTag != null) {
            identifiers.add(_linkTag.identifier);
            if (!isIdTag && _idTag != null && _linkTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
                isIdTag = true;
            }
        }

        if (_dateTag != null) {
            identifiers.add(_dateTag.identifier);
            if (!isIdTag && _idTag != null && _dateTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_dateTag.identifier);
                isIdTag = true;
            }
        }

        if (_authorTag != null) {
            identifiers.add(_authorTag.identifier);
            if (!isIdTag && _idTag != null && _authorTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_authorTag.identifier);
                isIdTag = true;
            }
        }

        if (_subtitleTag != null) {
            identifiers.add(_subtitleTag.identifier);
            if (!isIdTag && _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
                isIdTag = true;
            }
        }

        if (_contentTag != null) {
            identifiers.add(_contentTag.identifier);
            if (!isIdTag && _idTag != null && _contentTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_contentTag.identifier);
                isIdTag = true;
            }
        }

        if (_imageTag != null) {
            identifiers.add(_imageTag.identifier);
            if (!isIdTag && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
                isIdTag = true;
            }
        }

        if (_mediaTag != null) {
                // Same matching step as the tags above, for the media tag.
                identifiers.add(_mediaTag.identifier);
                if (!isIdTag && _idTag != null && _mediaTag.identifier.equals(_idTag.identifier)) {
                    _idTag = _idTag.cloneWithNewIdentifier(_mediaTag.identifier);
                    isIdTag = true;
                }
        }

        // Only an id that matched no other tag gets its own identifier; with no tags set the list
        // stays empty.
        if (!isIdTag && _idTag != null) {
            identifiers.add(_idTag.identifier);
        }

        return new GenericXmlItemHandler(_itemTagName, identifiers);
    }


    /**
     * Package-private static, so other classes in this package can read the list for any feature
     * id. With checkExpired true, a missing timestamp gives null, and a list older than 180,000 ms
     * (3 × 60 × 1000) is evicted and null is returned. With checkExpired false the age is ignored.
     */
    static List<FeedItem> getCachedList(int featureId, boolean checkExpired) {
        final FeedItemLruCache cache = __cache;
        // Locking the cache guards both maps, so the age check, the eviction and the read act as
        // one step.
        synchronized (cache) {
            if (checkExpired) {
                Long addTime = __cacheAge.get(featureId);
                if (addTime == null) {
                    return null;
                } else if (System.currentTimeMillis() - addTime > 3 * 60 * 1000) {
                    __cacheAge.remove(featureId);
                    cache.remove(featureId);
                    return null;
                }
            }

            // The LRU may have evicted the list while its timestamp remained; removing the
            // timestamp keeps the two maps in step.
            List<FeedItem> list = cache.get(featureId);
            if (list == null) {
                __cacheAge.remove(featureId);
            }

            return list;
        }
    }

    static void putCachedList(int featureId, List<FeedItem> value) {
        final FeedItemLruCache cache = __cache;
        synchronized (cache) {
            // Overwrites any earlier list for the same id and gives it a fresh timestamp.
            cache.put(featureId, value);
            __cacheAge.put(featureId, System.currentTimeMillis());
        }
    }

    /**
     * The capacity of 1000 counts feed items, not lists, because sizeOf returns each list's
     * length. Storing lists that together hold more than 1000 items evicts the least recently used
     * ones.
     */
    private static class FeedItemLruCache extends LruCache<Integer, List<FeedItem>> {
        public FeedItemLruCache() {
            super(1000);
        }

        @Override
        protected int sizeOf(Integer key, List<FeedItem> value) {
            return value.size();
        }
    }

}
