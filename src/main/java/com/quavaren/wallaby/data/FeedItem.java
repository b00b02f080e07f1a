/*
 * Represents one feed entry as a set of nullable strings, plus a Date parsed from the raw date
 * string and an optional per-item pattern. Instances come from explicit arguments, from a JSON
 * object with the short keys that toJson writes, or from a Parcel that writeToParcel filled. Every
 * path stores only the strings and recomputes the Date through parseDateString, so the raw string
 * and pattern are what persist. The item's own pattern is tried first, then a shared list, and
 * epoch zero marks an absent or unreadable date. getDateString and compareTo treat that epoch-zero
 * value as undated, and items sort newest first with title as a tie-break.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quavaren.wallaby.ext.JSONObjectKt;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Parcelable, Comparable<FeedItem>, Shareable {

    private static final String TAG = FeedItem.class.getSimpleName();

    /**
     * Shared patterns, tried in this order after any item pattern; Locale.US keeps English day and
     * month names parseable whatever the device locale. Since they are static and shared,
     * parseDate locks each one while using it.
     */
    protected static final SimpleDateFormat[] DATE_INPUT_FORMATS = new SimpleDateFormat[]{
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy", Locale.US)};

    public static final SimpleDateFormat DATE_OUTPUT_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);

    protected final String _id;
    protected final String _title;
    protected final String _link;
    /**
     * SimpleDateFormat pattern for this item only; when null, only DATE_INPUT_FORMATS are tried.
     */
    protected final String _dateFormat;
    /**
     * Kept because _date is never written to a Parcel or JSON; every constructor rebuilds _date
     * from this string and _dateFormat.
     */
    protected final String _rawDateString;
    /**
     * Never null: parseDateString returns epoch zero when the string is empty or no pattern
     * matches.
     */
    protected final Date _date;
    protected final String _author;
    protected final String _subtitle;
    protected final String _content;
    protected final String _imageLink;
    protected final String _mediaLink;

    /**
     * Same as the full constructor with a null media link, so getMediaLink falls back to the link.
     */
    public FeedItem(String id, String title, String link, String dateFormat, String dateString, String author, String subtitle, String content, String imageLink) {
        this(id, title, link, dateFormat, dateString, author, subtitle, content, imageLink, null);
    }

    public FeedItem(String id, String title, String link, String dateFormat, String dateString, String author, String subtitle, String content, String imageLink, String mediaLink) {
        _id = id;
        _title = title;
        _link = link;
        _dateFormat = dateFormat;
        _rawDateString = dateString;
        _date = parseDateString(dateString, dateFormat);
        _author = author;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _mediaLink = mediaLink;
    }

    /**
     * "id" is required and getString throws JSONException without it; every other key is optional
     * and read through optStringNull, mirroring the putOpt calls in toJson.
     */
    public FeedItem(JSONObject json) throws JSONException {
        _id = json.getString("id");
        _title = JSONObjectKt.optStringNull(json, "t");
        _link = JSONObjectKt.optStringNull(json, "l");
        _dateFormat = JSONObjectKt.optStringNull(json, "df");
        _rawDateString = JSONObjectKt.optStringNull(json, "d");
        _date = parseDateString(_rawDateString, _dateFormat);
        _author = JSONObjectKt.optStringNull(json, "a");
        _subtitle = JSONObjectKt.optStringNull(json, "s");
        _content = JSONObjectKt.optStringNull(json, "c");
        _imageLink = JSONObjectKt.optStringNull(json, "i");
        _mediaLink = JSONObjectKt.optStringNull(json, "m");
    }

    /**
     * Reads strings in exactly the order writeToParcel writes them; changing the order on one side
     * shifts every later field.
     */
    protected FeedItem(Parcel parcel) {
        _id = parcel.readString();
        _title = parcel.readString();
        _link = parcel.readString();
        _dateFormat = parcel.readString();
        _rawDateString = parcel.readString();
        // The date is not in the parcel, so it is parsed again from the two strings just read.
        _date = parseDateString(_rawDateString, _dateFormat);
        _author = parcel.readString();
        _subtitle = parcel.readString();
        _content = parcel.readString();
        _imageLink = parcel.readString();
        _mediaLink = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; _date is left out because it is derived.
        dest.writeString(_id);
        dest.writeString(_title);
        dest.writeString(_link);
        dest.writeString(_dateFormat);
        dest.writeString(_rawDateString);
        dest.writeString(_author);
        dest.writeString(_subtitle);
        dest.writeString(_content);
        dest.writeString(_imageLink);
        dest.writeString(_mediaLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeedItem feedItem = (FeedItem) o;
        // _date is not compared because it is derived from _rawDateString and _dateFormat, which
        // are.
        return Objects.equals(_id, feedItem._id) &&
                Objects.equals(_title, feedItem._title) &&
                Objects.equals(_link, feedItem._link) &&
                Objects.equals(_dateFormat, feedItem._dateFormat) &&
                Objects.equals(_rawDateString, feedItem._rawDateString) &&
                Objects.equals(_author, feedItem._author) &&
                Objects.equals(_subtitle, feedItem._subtitle) &&
                Objects.equals(_content, feedItem._content) &&
                Objects.equals(_imageLink, feedItem._imageLink) &&
                Objects.equals(_mediaLink, feedItem._mediaLink);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items hash alike.
        return Objects.hash(_id, _title, _link, _dateFormat, _rawDateString, _author, _subtitle, _content, _imageLink, _mediaLink);
    }

    @Override
    public int compareTo(FeedItem another) {
        // Arguments are reversed so that newer dates sort first: if this item is newer,
        // another._date.compareTo(this._date) is negative and this comes before another.
        int result = another._date.compareTo(this._date);
        // Title breaks ties only for real dates; two undated (epoch zero) items compare as 0
        // whatever their titles, as do items where either title is null.
        if (result == 0 && this._date.getTime() != 0 && this._title != null && another._title != null) {
            result = this._title.compareTo(another._title);
        }
        return result;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public String getLink() {
        // Falls back to the media link when the link is null or empty; getMediaLink does the
        // reverse, so each returns the other field when its own is empty.
        return TextUtils.isEmpty(_link) ? _mediaLink : _link;
    }

    public Date getDate() {
        return _date;
    }

    public String getDateString(SimpleDateFormat format) {
        // Epoch zero means no usable date, so the raw text is returned unformatted, which may
        // itself be null.
        return _date.getTime() == 0 ? _rawDateString : format.format(_date);
    }

    public String getAuthor() {
        return _author;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getContent() {
        return _content;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getMediaLink() {
        return TextUtils.isEmpty(_mediaLink) ? _link : _mediaLink;
    }

    /**
     * Checks the stored field rather than getMediaLink, which would return the plain link when no
     * media link exists.
     */
    public boolean hasMediaLink() {
        return !TextUtils.isEmpty(_mediaLink);
    }

    /**
     * putOpt leaves out keys whose value is null, so the JSON constructor reads them back as
     * absent; any JSONException makes the whole result null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", _id);
            json.putOpt("t", _title);
            json.putOpt("l", _link);
            json.putOpt("df", _dateFormat);
            json.putOpt("d", _rawDateString);
            json.putOpt("a", _author);
            json.putOpt("s", _subtitle);
            json.putOpt("c", _content);
            json.putOpt("i", _imageLink);
            json.putOpt("m", _mediaLink);
        } catch (JSONException ignored) {
            return null;
        }
        return json;
    }

    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    public static final Parcelable.Creator<FeedItem> CREATOR
            = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    /**
     * Builds the pattern list with the item's own pattern at index 0, as a fresh SimpleDateFormat
     * per call, followed by the shared ones. An empty or null string skips parsing and yields
     * epoch zero. A failed parse is only logged at debug level, leaving epoch zero.
     */
    protected static Date parseDateString(String dateString, String format) {
        SimpleDateFormat[] formats;
        if (format != null) {
            formats = new SimpleDateFormat[DATE_INPUT_FORMATS.length + 1];
            formats[0] = new SimpleDateFormat(format, Locale.US);
            System.arraycopy(DATE_INPUT_FORMATS, 0, formats, 1, DATE_INPUT_FORMATS.length);
        } else {
            formats = DATE_INPUT_FORMATS;
        }

        Date result = new Date(0);

        if (!TextUtils.isEmpty(dateString)) {
            // A trailing "Z" is swapped for an explicit offset, e.g. "...:00.000Z" becomes
            // "...:00.000+00:00", before any pattern sees it.
            try {
                // Replace Z with time zone so it doesn't throw exception
                result = parseDate(dateString.endsWith("Z")
                        ? dateString.substring(0, dateString.length() - 1) + "+00:00"
                        : dateString, formats);
            } catch (ParseException e) {
                Log.d(TAG, "DateParseException with input: " + dateString, e);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "IllegalArgumentException while parsing date: " + e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Returns the result of the first pattern that parses, so pattern order decides which reading
     * wins. Each format is locked during parse because SimpleDateFormat keeps mutable state and
     * the shared ones may be used from several threads. When every pattern fails, the last
     * ParseException is rethrown; epoch zero is returned only for an empty array.
     */
    protected static Date parseDate(String dateString, SimpleDateFormat[] formats) throws ParseException {
        ParseException lastException = null;
        for (DateFormat format : formats) {
            try {
                synchronized (format) {
                    return format.parse(dateString);
                }
            } catch (ParseException e) {
                // Keep trying until we get a successful parse
                lastException = e;
            }
        }
        if (lastException != null) {
            throw lastException;
        }

        return new Date(0);
    }

}
