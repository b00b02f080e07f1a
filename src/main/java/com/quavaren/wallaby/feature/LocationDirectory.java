/*
 * Defines a location directory feature that reads its settings from a JSON object, downloads an
 * XML feed of places with Volley, and turns each XML item into a LocationItem. The constructor
 * copies the settings into fields, including optional per-field tag settings. Each request builds
 * an XML item handler from those tags, and the request's parse step reads handler values back
 * through the same tags. Feeds fetched without a location go into a static LRU cache keyed by
 * feature id and bounded by item count, with a separate timestamp map so reads can apply a
 * three-minute expiry. Feeds fetched for a location get the coordinates substituted into the URL
 * and are sorted instead of cached.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.LocationDirectoryFragment;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ParcelCreator")
public class LocationDirectory extends Feature {

    private static final String TAG = LocationDirectory.class.getSimpleName();

    // Parsed item lists keyed by feature id, sized by item count.
    private static final LruCache<Integer, List<LocationItem>> cache = new LocationItemLruCache();

    // Hold on to age of values in case we need to manually expire.
    private static final SimpleArrayMap<Integer, Long> cacheAge = new SimpleArrayMap<>();

    /**
     * Feed URL template; when both placeholders are set, a located request replaces them with the
     * coordinates of the requested location.
     */
    private String _feed;
    private String _latitudePlaceholder;
    private String _longitudePlaceholder;
    private int _requeryDistance;

    /**
     * Parsed form of _defaultLocation, filled lazily by the first successful call to
     * getDefaultLocation.
     */
    private LatLng _defaultLocationLatLng;
    private String _defaultLocation;
    private boolean _isMiles;
    private int _maxDistance;

    private String _titleText;
    private String _titleImageLink;
    private int _titleColor;
    private int _titleBackgroundColor;
    private int _pinColor;

    /**
     * Name of the XML element that wraps each item; each XmlTagSettings below is null when its
     * setting object is absent.
     */
    private String _itemTagName;
    private XmlTagSettings _idTag;
    private XmlTagSettings _nameTag;
    private XmlTagSettings _imageTag;
    private XmlTagSettings _subtitleTag;
    private XmlTagSettings _descriptionTag;
    private XmlTagSettings _addressTag;
    private XmlTagSettings _latitudeTag;
    private XmlTagSettings _longitudeTag;
    private XmlTagSettings _phoneTag;
    private XmlTagSettings _linkTag;

    public LocationDirectory(
            int id,
            String name,
            DisplayType displayType,
            String imageLink,
            List<String> categories,
            String instructions,
            int minimumRequiredLevel,
            DetailDisplayType detailDisplayType,
            int durationInMinutes,
            JsonObject settings
    ) {
        super(id, name, FeatureType.LOCATION_DIRECTORY, displayType, imageLink, categories,
                instructions, minimumRequiredLevel, detailDisplayType, durationInMinutes, settings);

        _feed = getSettingString("feed");
        _latitudePlaceholder = getSettingString("placeholder_location_lat");
        _longitudePlaceholder = getSettingString("placeholder_location_lng");
        _requeryDistance = getSettingInt("requery_distance");

        _defaultLocation = getSettingString("default_location");
        // Distances are treated as miles unless unit_miles is set to false.
        _isMiles = getSettingBoolean("unit_miles", true);
        _maxDistance = getSettingInt("max_distance");

        _titleText = getSettingString("title_text");
        _titleImageLink = getSettingString("title_image");
        // The title text defaults to black on white and pins default to red when no colour setting
        // is given.
        _titleColor = getSettingColor("title_color", Color.BLACK);
        _titleBackgroundColor = getSettingColor("title_background_color", Color.WHITE);
        _pinColor = getSettingColor("pin_color", Color.RED);

        _itemTagName = getSettingString("item_name");
        JsonObject idTag = getSettingObject("id");
        _idTag = idTag != null ? new XmlTagSettings(idTag) : null;

        JsonObject nameTag = getSettingObject("name");
        _nameTag = nameTag != null ? new XmlTagSettings(nameTag) : null;

        JsonObject imageTag = getSettingObject("image");
        _imageTag = imageTag != null ? new XmlTagSettings(imageTag) : null;

        JsonObject subtitleTag = getSettingObject("subtitle");
        _subtitleTag = subtitleTag != null ? new XmlTagSettings(subtitleTag) : null;

        JsonObject descriptionTag = getSettingObject("description");
        _descriptionTag = descriptionTag != null ? new XmlTagSettings(descriptionTag) : null;

        JsonObject addressTag = getSettingObject("address");
        _addressTag = addressTag != null ? new XmlTagSettings(addressTag) : null;

        JsonObject latTag = getSettingObject("lat_point");
        _latitudeTag = latTag != null ? new XmlTagSettings(latTag) : null;

        JsonObject lngTag = getSettingObject("long_point");
        _longitudeTag = lngTag != null ? new XmlTagSettings(lngTag) : null;

        JsonObject phoneTag = getSettingObject("phone");
        _phoneTag = phoneTag != null ? new XmlTagSettings(phoneTag) : null;

        JsonObject linkTag = getSettingObject("link");
        _linkTag = linkTag != null ? new XmlTagSettings(linkTag) : null;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface support) {
        // Only in-app display is supported; with EXTERNAL nothing is shown and an error is logged
        // instead.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, LocationDirectoryFragment.newInstance(this));
        } else {
            Log.e(LocationDirectory.class.getSimpleName(), "Location Directory Feature cannot be used "
                    + "with external detail display type.");
        }
    }

    /**
     * A location is required only when both placeholders are non-empty, since a located request
     * replaces both tokens in the feed URL.
     */
    public boolean requiresLocation() {
        return !TextUtils.isEmpty(_latitudePlaceholder)
                && !TextUtils.isEmpty(_longitudePlaceholder);
    }

    public LatLng getDefaultLocation() {
        // Parses "lat,lng" once and keeps the result; for example "51.5, -0.12" splits into "51.5"
        // and " -0.12", which are trimmed and parsed into a LatLng.
        if (_defaultLocationLatLng == null
                && !TextUtils.isEmpty(_defaultLocation)) {

            String[] components = _defaultLocation.split(",");
            // Anything other than exactly one comma, such as "51.5" or "1,2,3", leaves the result
            // null; because the field then stays null, the string is split again on every call.
            if (components.length == 2) {
                try {
                    _defaultLocationLatLng = new LatLng(Double.parseDouble(components[0].trim()),
                            Double.parseDouble(components[1].trim()));
                } catch (NumberFormatException e) {
                    // A non-numeric part such as "abc, 2" ends up here; the result stays null and
                    // the method returns null.
                    Log.w(TAG, "Error parsing default location: " + e.getMessage(), e);
                }
            }
        }
        return _defaultLocationLatLng;
    }

    public boolean isMiles() {
        return _isMiles;
    }

    public int getMaxDistance() {
        return _maxDistance;
    }

    public String getTitleText() {
        return _titleText;
    }

    public String getTitleImageLink() {
        return _titleImageLink;
    }

    public int getTitleColor() {
        return _titleColor;
    }

    public int getTitleBackgroundColor() {
        return _titleBackgroundColor;
    }

    public int getPinColor() {
        return _pinColor;
    }

    public XmlTagSettings getNameTag() {
        return _nameTag;
    }

    public boolean useImage(boolean smallImage) {
        return XmlTagSettings.useTag(_imageTag, smallImage);
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getDescriptionTag() {
        return _descriptionTag;
    }

    public XmlTagSettings getAddressTag() {
        return _addressTag;
    }

    public XmlTagSettings getPhoneTag() {
        return _phoneTag;
    }

    public XmlTagSettings getLinkTag() {
        return _linkTag;
    }

    /**
     * With applyExpiry true, a list older than three minutes or one with no recorded age yields
     * null; with false, any list still in the LRU cache is returned.
     */
    public List<LocationItem> getCachedList(boolean applyExpiry) {
        return getCachedList(_id, applyExpiry);
    }

    public Request<?> getRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
        // Returns null when the feed needs coordinates, so callers must then use the overload that
        // takes a LatLng.
        return requiresLocation() ? null : new LocationDirectoryRequest(listener, errorListener);
    }

    public Request<?> getRequest(LatLng location, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
        // Always builds a located request, even when the feed has no placeholders; its results are
        // sorted and not cached.
        return new LocationDirectoryRequest(location, listener, errorListener);
    }

    /**
     * Collects the identifier of every configured tag, in a fixed order, for the generic handler.
     * The id tag is compared against each tag in turn; on the first match its own identifier is
     * not added again, and _idTag is replaced by a clone carrying the matching tag's identifier.
     * The field is reassigned on each call, and each request constructor calls this method.
     */
    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> identifiers = new ArrayList<>(10);
        boolean idTagConflict = false;
        if (_nameTag != null) {
            identifiers.add(_nameTag.identifier);
            if (_idTag != null) {
                if (_nameTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_nameTag.identifier);
                }
            }
        }

        if (_imageTag != null) {
            identifiers.add(_imageTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_imageTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
                }
            }
        }

        if (_subtitleTag != null) {
            identifiers.add(_subtitleTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_subtitleTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
                }
            }
        }

        if (_descriptionTag != null) {
            identifiers.add(_descriptionTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_descriptionTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_descriptionTag.identifier);
                }
            }
        }

        if (_addressTag != null) {
            identifiers.add(_addressTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_addressTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_addressTag.identifier);
                }
            }
        }

        if (_latitudeTag != null) {
            identifiers.add(_latitudeTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_latitudeTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_latitudeTag.identifier);
                }
            }
        }

        if (_longitudeTag != null) {
            identifiers.add(_longitudeTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_longitudeTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_longitudeTag.identifier);
                }
            }
        }

        if (_phoneTag != null) {
            identifiers.add(_phoneTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_phoneTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_phoneTag.identifier);
                }
            }
        }

        if (_linkTag != null) {
            identifiers.add(_linkTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_linkTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
                }
            }
        }

        if (_imageTag != null) {
            identifiers.add(_imageTag.identifier);
            if (!idTagConflict && _idTag != null) {
                if (_imageTag.identifier.equals(_idTag.identifier)) {
                    idTagConflict = true;
                    _idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
                }
            }
        }

        // Only an id tag that matched no other tag adds its own identifier, for example one naming
        // an element that no other field uses.
        if (!idTagConflict && _idTag != null) {
            identifiers.add(_idTag.identifier);
        }

        return new GenericXmlItemHandler(_itemTagName, identifiers);
    }

    private static List<LocationItem> getCachedList(Integer key, boolean applyExpiry) {
        // All access to cache and cacheAge is synchronized on cache so that the two maps change
        // together.
        synchronized (cache) {
            if (applyExpiry) {
                Long lastUpdate = cacheAge.get(key);
                if (lastUpdate == null) {
                    return null;
                } else if (System.currentTimeMillis() - lastUpdate > 3 * 60 * 1000) {
                    cacheAge.remove(key);
                    cache.remove(key);
                    return null;
                }
            }
            List<LocationItem> list = cache.get(key);
            // The LRU cache may have evicted the list while its timestamp remained; dropping the
            // timestamp keeps the maps in step, so a later read with expiry returns null early.
            if (list == null) {
                cacheAge.remove(key);
            }
            return list;
        }
    }

    /**
     * Stores the list and stamps it with the current time; a later put for the same feature id
     * replaces the list and resets its age.
     */
    private static void putCachedList(int key, List<LocationItem> list) {
        synchronized (cache) {
            cache.put(key, list);
            cacheAge.put(key, System.currentTimeMillis());
        }
    }

    /**
     * Volley request whose response is parsed through the handler built from the outer feature's
     * tags; a non-null _location marks a located request, whose items get distances and are
     * sorted, while unlocated results are cached.
     */
    private class LocationDirectoryRequest extends XmlRequest<List<LocationItem>> {

        private final LatLng _location;

        public LocationDirectoryRequest(Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = null;
        }

        public LocationDirectoryRequest(LatLng location, Response.Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
            // Each placeholder token is replaced by String.valueOf of the coordinate, so a
            // latitude of 51.5 becomes "51.5"; replace swaps every occurrence of the token.
            super(Request.Method.GET, _feed
                    .replace(_latitudePlaceholder, String.valueOf(location.latitude))
                    .replace(_longitudePlaceholder, String.valueOf(location.longitude)),
                    createXmlItemHandler(),
                    listener,
                    errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _location = location;
        }

        @Override
        protected List<LocationItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            int count = xmlItemHandler.size();
            // The capacity is the handler's item count; items skipped by the catch below leave the
            // list shorter.
            List<LocationItem> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                try {
                    String link = _linkTag != null ? xmlItemHandler.getValueForIndex(i, _linkTag.identifier) : null;
                    if (link != null && Uri.parse(link).getScheme() == null) {
                        link = "http://" + link;
                    }
                    // Latitude and longitude are required: a missing value, an unparsable number
                    // or an unset tag throws, and the catch below skips just this item.
                    LatLng location = new LatLng(
                            Double.parseDouble(xmlItemHandler.getValueForIndex(i, _latitudeTag.identifier)),
                            Double.parseDouble(xmlItemHandler.getValueForIndex(i, _longitudeTag.identifier))
                    );
                    LocationItem item = new LocationItem(
                            _idTag != null ? xmlItemHandler.getValueForIndex(i, _idTag.identifier) : null,
                            _nameTag != null ? xmlItemHandler.getValueForIndex(i, _nameTag.identifier) : null,
                            link,
                            _subtitleTag != null ? xmlItemHandler.getValueForIndex(i, _subtitleTag.identifier) : null,
                            _descriptionTag != null ? xmlItemHandler.getValueForIndex(i, _descriptionTag.identifier) : null,
                            _addressTag != null ? xmlItemHandler.getValueForIndex(i, _addressTag.identifier) : null,
                            _phoneTag != null ? xmlItemHandler.getValueForIndex(i, _phoneTag.identifier) : null,
                            location,
                            _imageTag != null ? xmlItemHandler.getValueForIndex(i, _imageTag.identifier) : null
                    );
                    // A distance is set only when the request carried a location.
                    if (_location != null) {
                        item.setDistance(_location);
                    }
                    list.add(item);
                } catch (NumberFormatException | NullPointerException e) {
                    Log.w(TAG, "Exception parsing location: " + e.getMessage(), e);
                }
            }
            // Located results follow LocationItem's own ordering; unlocated results are cached
            // under the feature id, replacing any earlier list.
            if (_location != null) {
                Collections.sort(list);
            } else {
                putCachedList(_id, list);
            }
            return list;
        }
    }

    /**
     * Measures entries by item count rather than entry count, so the limit of 1000 applies to
     * items across all features; for example, lists of 600 and 500 items exceed it, and the least
     * recently used list is evicted.
     */
    private static class LocationItemLruCache extends LruCache<Integer, List<LocationItem>> {

        public LocationItemLruCache() {
            super(1000);
        }

        @Override
        protected int sizeOf(Integer key, List<LocationItem> value) {
            return value != null ? value.size() : 0;
        }
    }
}
