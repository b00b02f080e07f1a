/*
 * Holds one queue entry: a media uri plus an optional file uri, title, image uri, media id and
 * extras. It can be parceled, as setQueue does through a Bundle, and converted by toMediaQueueItem
 * into a MediaSessionCompat.QueueItem for the session's queue.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

public class QueueItem implements Parcelable {
    private final Uri _mediaUri;
    private final String _fileUri;
    private final String _name;
    private final String _imageUri;
    private final String _mediaId;
    private Bundle _extras;

    public QueueItem(Uri mediaUri, String fileUri, String name, String imageUri) {
        this(mediaUri, fileUri, name, imageUri, null);
    }

    public QueueItem(Uri mediaUri, String fileUri, String name, String imageUri, String mediaId) {
        _mediaUri = mediaUri;
        _fileUri = fileUri;
        _name = name;
        _imageUri = imageUri;
        _mediaId = mediaId;
    }

    public Uri getMediaUri() {
        return _mediaUri;
    }

    public String getFileUri() {
        return _fileUri;
    }

    public String getName() {
        return _name;
    }

    public String getImageUri() {
        return _imageUri;
    }

    public String getMediaId() {
        return _mediaId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // The field order here must match createFromParcel: uri, file uri, name, image uri, media
        // id, then the extras Bundle, which may be null.
        dest.writeParcelable(_mediaUri, flags);
        dest.writeString(_fileUri);
        dest.writeString(_name);
        dest.writeString(_imageUri);
        dest.writeString(_mediaId);
        dest.writeBundle(_extras);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the media uri decides equality, matching hashCode, so items with the same uri but
        // different names or ids are equal.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        QueueItem queueItem = (QueueItem) obj;
        return _mediaUri.equals(queueItem._mediaUri);
    }

    @Override
    public int hashCode() {
        return _mediaUri.hashCode();
    }

    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        @Override
        public QueueItem createFromParcel(Parcel in) {
            Uri mediaUri = in.readParcelable(Uri.class.getClassLoader());
            // The four readString calls run in argument order, which is the order writeToParcel
            // wrote those strings.
            QueueItem queueItem = new QueueItem(mediaUri, in.readString(), in.readString(),
                    in.readString(), in.readString());
            queueItem.setExtras(in.readBundle(QueueItem.class.getClassLoader()));
            return queueItem;
        }

        @Override
        public QueueItem[] newArray(int size) {
            return new QueueItem[size];
        }
    };

    protected void setExtras(Bundle extras) {
        this._extras = extras;
    }

    /**
     * A non-empty file uri travels in the description extras under the FILE_URI key. If extras
     * were set, the key is written into that same Bundle object, so the item's own extras gain the
     * entry; otherwise a new one-entry Bundle is used. An empty or null file uri passes the extras
     * through as set, possibly none. The icon uri is parsed from the string only when one is
     * present.
     */
    MediaSessionCompat.QueueItem toMediaQueueItem(long queueId) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaUri(_mediaUri)
                .setTitle(_name)
                .setIconUri(_imageUri != null ? Uri.parse(_imageUri) : null)
                .setMediaId(_mediaId);
        if (!TextUtils.isEmpty(_fileUri)) {
            Bundle extras = _extras != null ? _extras : new Bundle(1);
            extras.putString("com.quavaren.media.service.QueueItem.FILE_URI", _fileUri);
            builder.setExtras(extras);
        } else if (_extras != null) {
            builder.setExtras(_extras);
        }
        return new MediaSessionCompat.QueueItem(builder.build(), queueId);
    }
}
