/*
 * Holds one played track: artist, title, optional album, play time, image and info links, and the
 * stream it came from. It converts to and from JSON, Parcel and MediaMetadataCompat. The JSON form
 * uses one-letter keys. The metadata form packs play time, stream id and info link into a JSON
 * string under the writer key, while the standard artist, title, album, art and composer keys
 * carry the rest. Two songs are equal when artist, title and album match, whenever and on
 * whichever stream they played.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that represents a Song
 *
 * Stores play time, stream id and info link as JSON in {@link MediaMetadataCompat#METADATA_KEY_WRITER}
 * Stores Composer (Stream Name),  in the {@link MediaMetadataCompat#METADATA_KEY_COMPOSER}
 */
public class Song extends PlaylistItem implements Parcelable {

    private final String _artistName;
    private final String _title;
    private final String _album;
    private final Date _playedAt;
    /**
     * The image and info links are the only mutable fields, so they can be filled in after
     * construction.
     */
    private String _imageLink;
    private String _infoLink;
    private final int _streamId;
    private final String _streamName;

    public Song(String artistName, String title, String album, String imageLink, int streamId, String streamName) {
        // Stamps the current time as the play time and leaves the info link null.
        this(artistName, title, album, new Date(), imageLink, streamId, streamName, null);
    }

    public Song(String artistName, String title, int streamId, String streamName) {
        this(artistName, title, null, new Date(), null, streamId, streamName, null);
    }

    public Song(String artistName, String title, String album, Date playedAt, String imageLink, int streamId, String streamName, String infoLink) {
        _artistName = artistName;
        _title = title;
        // An empty album is stored as null so it compares and serializes the same as a missing
        // one; for example, '' and null give equal songs.
        if (album == null || album.isEmpty()) {
            album = null;
        }
        _album = album;
        _playedAt = playedAt;
        _imageLink = imageLink;
        _infoLink = infoLink;
        _streamId = streamId;
        _streamName = streamName;
    }

    /**
     * Reads keys a (artist), s (title), b (album), t (epoch millis), i (image), d (stream id,
     * default 0), p (stream name) and l (info link). optString gives an empty album when b is
     * absent, and the main constructor turns that into null.
     */
    public Song(JSONObject json) throws JSONException {
        this(json.getString("a"),
                json.getString("s"),
                json.optString("b"),
                new Date(json.getLong("t")),
                json.has("i") ? json.getString("i") : null,
                json.optInt("d", 0),
                json.getString("p"),
                json.has("l") ? json.getString("l") : null);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing only one side
     * shifts every field after the change.
     */
    private Song(Parcel parcel) {
        this(parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                new Date(parcel.readLong()),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(_artistName);
        parcel.writeString(_title);
        parcel.writeString(_album);
        parcel.writeLong(_playedAt.getTime());
        parcel.writeString(_imageLink);
        parcel.writeInt(_streamId);
        parcel.writeString(_streamName);
        parcel.writeString(_infoLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Splits the and string at the first match of andSeparator, which String.split treats as a
     * regular expression; with artistFirst, the left part is the artist. For example, 'A - B' with
     * separator ' - ' and artistFirst gives artist 'A' and title 'B'. If there is no separator or
     * no match, the artist is empty and the title is the whole trimmed string; empty input gives
     * null.
     */
    static public Song createFromMetadata(String and, int streamId, String streamName, String andSeparator, boolean artistFirst) {
        if (TextUtils.isEmpty(and)) {
            return null;
        }

        if (!TextUtils.isEmpty(andSeparator)) {
            String[] parts = and.split(andSeparator, 2);
            if (parts.length > 1) {
                if (artistFirst) {
                    return new Song(parts[0].trim(), parts[1].trim(), streamId, streamName);
                }
                else {
                    return new Song(parts[1].trim(), parts[0].trim(), streamId, streamName);
                }
            }
        }

        return new Song("", and.trim(), streamId, streamName);
    }

    /**
     * Returns null when the title key is absent. Missing writer data leaves the current time,
     * stream 0 and no info link. If that JSON is only partly readable, fields read before the
     * failing key keep their parsed values.
     */
    static public Song createFromMediaMetadata(MediaMetadataCompat metadata) {
        if (!metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE)) {
            return null;
        }

        Date playedAt = new Date();
        int streamId = 0;
        String infoLink = null;

        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_WRITER)) {
            try {
                JSONObject object = new JSONObject(metadata.getString(MediaMetadataCompat.METADATA_KEY_WRITER));
                playedAt = new Date(object.getLong("t"));
                streamId = object.getInt("d");
                infoLink = object.getString("l");
            } catch (JSONException e) {
                /* Empty */
            }
        }

        return new Song(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM),
                playedAt,
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI),
                streamId,
                metadata.getString(MediaMetadataCompat.METADATA_KEY_COMPOSER),
                infoLink);
    }

    /**
     * Returns the artist name of a {@link Song}.
     * @return The artist name associated with the {@link Song}.
     */
    public String getArtistName() {
        return _artistName;
    }

    /**
     * Returns the title of a {@link Song}.
     * @return The title associated with the {@link Song}.
     */
    public String getTitle() {
        return _title;
    }

    public Date getPlayedAt() {
        return _playedAt;
    }

    /**
     * Returns the album image URL
     * @return The string URL
     */
    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String link) {
        _imageLink = link;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String link) {
        _infoLink = link;
    }

    /**
     * Returns the stream id
     *
     * @return The stream id
     */
    public int getStreamId() {
        return _streamId;
    }

    /**
     * Returns the stream name
     *
     * @return The name
     */
    public String getStreamName() {
        return _streamName;
    }

    /**
     * format receives the title, then the artist, as its two arguments. With no artist only the
     * title is returned, and with an artist but no title only the artist.
     */
    public String getByLine(Locale locale, String format) {
        if (!TextUtils.isEmpty(_artistName)) {
            if (!TextUtils.isEmpty(_title)) {
                return String.format(locale, format, _title, _artistName);
            }
            else {
                return _artistName;
            }
        }
        else {
            return _title;
        }
    }

    public MediaMetadataCompat toMediaMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, _album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _artistName)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, _title)
                .putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, _streamName);

        if (!TextUtils.isEmpty(_imageLink)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _imageLink);
        }

        // A null info link drops the l key from this JSON. createFromMediaMetadata then fails at l
        // but keeps the time and stream id it has already read.
        try {
            JSONObject object = new JSONObject()
                    .put("t", _playedAt.getTime())
                    .put("d", _streamId)
                    .put("l", _infoLink);
            builder.putString(MediaMetadataCompat.METADATA_KEY_WRITER, object.toString());
        } catch (JSONException e) {
            /* Empty */
        }

        return builder.build();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("a", _artistName)
                .put("s", _title)
                .put("b", _album)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);

        // Links are written only when non-empty, so the JSON constructor reads their absence back
        // as null.
        if (!TextUtils.isEmpty(_imageLink)) {
            json.put("i", _imageLink);
        }

        if (!TextUtils.isEmpty(_infoLink)) {
            json.put("l", _infoLink);
        }

        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song song = (Song) o;
        // Play time, stream and links are ignored, so the same track played twice counts as equal;
        // hashCode uses the same three fields to stay consistent.
        return Objects.equals(_artistName, song._artistName) &&
                Objects.equals(_title, song._title) &&
                Objects.equals(_album, song._album);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_artistName, _title, _album);
    }

    @Override
    public String toString() {
        return  _artistName + ": " + _title;
    }

    @Override
    int getPlaylistItemType() {
        return 1;
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel parcel) {
            return new Song(parcel);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
