/*
 * Describes an ad slot as a playlist item, taken from a stream's feed HTML or restored from a
 * Bundle or JSON that share the same one-letter keys. The time it was played and the stream it
 * belongs to travel with it, but equality and hashing use only the slot data.
 */
package com.quavaren.media;

import android.os.Bundle;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAd extends PlaylistItem {
    /**
     * Captures the ad unit, the size as "w, h", and an optional cart id. For
     * "googletag.defineSlot('/1/x', [300, 250])" the result is ad unit "/1/x", size "300, 250",
     * and cart null because no cart targeting follows.
     */
    private static final Pattern FEED_PATTERN = Pattern.compile("googletag\\.defineSlot\\('([^']+)', \\[(\\d+, \\d+)](?:.*setTargeting\\('cart', \\['(\\d+)'])?");

    private final String _adUnit;
    private final String _size;
    private final String _cart;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;

    /**
     * Returns null when the html is null or nothing matches. Only the first match is used.
     */
    public static DfpAd parseFeed(String html, String streamName, int streamId) {
        if (html != null) {
            Matcher matcher = FEED_PATTERN.matcher(html);
            if (matcher.find()) {
                return new DfpAd(matcher.group(1), matcher.group(2), matcher.group(3), streamName, streamId);
            }
        }

        return null;
    }

    public static DfpAd fromBundle(Bundle bundle) {
        // The keys must match toBundle. A missing "t" reads as 0, which gives the epoch as the
        // played time.
        return new DfpAd(bundle.getString("a"),
                bundle.getString("s"),
                bundle.getString("c"),
                new Date(bundle.getLong("t")),
                bundle.getString("p"),
                bundle.getInt("d"));
    }

    /**
     * Stamps the current time as the moment the ad was played.
     */
    public DfpAd(String adUnit, String size, String cart, String streamName, int streamId) {
        this(adUnit, size, cart, new Date(), streamName, streamId);
    }

    public DfpAd(String adUnit, String size, String cart, Date playedAt, String streamName, int streamId) {
        _adUnit = adUnit;
        _size = size;
        _cart = cart;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    /**
     * "c" may be absent and then stays null, and "d" falls back to 0. Any other missing key throws
     * JSONException.
     */
    DfpAd(JSONObject json) throws JSONException {
        this(json.getString("a"),
                json.getString("s"),
                json.optString("c", null),
                new Date(json.getLong("t")),
                json.getString("p"),
                json.optInt("d", 0));
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getSize() {
        return _size;
    }

    public String getCart() {
        return _cart;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public int getStreamId() {
        return _streamId;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // org.json drops a key whose value is null, so a null cart is left out here and read back
        // as null.
        JSONObject json = new JSONObject()
                .put("a", _adUnit)
                .put("s", _size)
                .put("c", _cart)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);

        return json;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle(6);
        bundle.putString("a", _adUnit);
        bundle.putString("s", _size);
        bundle.putString("c", _cart);
        bundle.putLong("t", _playedAt.getTime());
        bundle.putInt("d", _streamId);
        bundle.putString("p", _streamName);

        return bundle;
    }

    /**
     * Play time and stream are ignored, so the same slot played twice compares equal. Ad unit and
     * size must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DfpAd dfpAd = (DfpAd) o;

        if (!_adUnit.equals(dfpAd._adUnit)) return false;
        if (!_size.equals(dfpAd._size)) return false;
        return _cart != null ? _cart.equals(dfpAd._cart) : dfpAd._cart == null;

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals.
        int result = _adUnit.hashCode();
        result = 31 * result + _size.hashCode();
        result = 31 * result + (_cart != null ? _cart.hashCode() : 0);
        return result;
    }

    @Override
    int getPlaylistItemType() {
        return 2;
    }
}
