/*
 * Holds one feed panel, either inline web content or an image with a link, along with its owning
 * Feature, an open-externally flag and an index, and can be passed between Android components as a
 * Parcel. The constructor used decides the kind of panel and leaves the other kind's fields null.
 * writeToParcel and the private Parcel constructor must handle the fields in exactly the same
 * order.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavaren.wallaby.feature.Feature;

public class FeedPanel implements Parcelable {

    private final Feature _feature;
    private final String _webContent;
    private final String _imageUrl;
    private final String _linkUrl;
    private final boolean _openExternal;
    private final int _panelIndex;

    /**
     * Web-content panel: the image and link URLs stay null.
     */
    public FeedPanel(Feature feature, String webContent, boolean openExternal, int panelIndex) {
        _feature = feature;
        _webContent = webContent;
        _linkUrl = null;
        _imageUrl = null;
        _openExternal = openExternal;
        _panelIndex = panelIndex;
    }

    /**
     * Image panel: web content stays null, so a reader can tell the two kinds apart by which
     * fields are null.
     */
    public FeedPanel(Feature feature, String imageUrl, String linkUrl, boolean openExternal, int panelIndex) {
        _feature = feature;
        _webContent = null;
        _imageUrl = imageUrl;
        _linkUrl = linkUrl;
        _openExternal = openExternal;
        _panelIndex = panelIndex;
    }

    public Feature getFeature() {
        return _feature;
    }

    public String getWebContent() {
        return _webContent;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public boolean isOpenExternal() {
        return _openExternal;
    }

    public int getPanelIndex() {
        return _panelIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the private Parcel constructor; if any field is
        // added, moved or dropped on one side only, every later field is read wrongly.
        dest.writeParcelable(_feature, flags);
        dest.writeString(_webContent);
        dest.writeString(_imageUrl);
        dest.writeString(_linkUrl);
        // A Parcel is written the boolean as a single byte, 1 for true and 0 for false, and the
        // reader turns it back into true only when it equals 1.
        dest.writeByte((byte) (_openExternal ? 1 : 0));
        dest.writeInt(_panelIndex);
    }

    private FeedPanel(Parcel parcel) {
        // Uses this class's loader to find the concrete class of the Parcelable feature.
        _feature = parcel.readParcelable(FeedPanel.class.getClassLoader());
        _webContent = parcel.readString();
        _imageUrl = parcel.readString();
        _linkUrl = parcel.readString();
        _openExternal = parcel.readByte() == 1;
        _panelIndex = parcel.readInt();
    }

    public static final Creator<FeedPanel> CREATOR = new Creator<FeedPanel>() {
        public FeedPanel createFromParcel(Parcel in) {
            return new FeedPanel(in);
        }

        public FeedPanel[] newArray(int size) {
            return new FeedPanel[size];
        }
    };
}
