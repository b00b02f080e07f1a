/*
 * Holds splash ad configuration that Gson fills by field name, except wifiOnly, which maps from
 * "wifionly". Instances are passed between Android components as Parcelables. The outer class
 * stores the ad kind as a number, an hour limit, a Wi-Fi flag and an optional nested
 * InternalSettings that carries links, an ad unit and a timeout. The outer getters forward to the
 * nested object and return null or 0 when it is absent. Each class writes its fields to a Parcel
 * and reads them back in the same order, and compares and hashes every field for value equality.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SplashAdSettings implements Parcelable {
    /**
     * Only 1, 2 and 3 are recognised by the three predicates; any other value makes all of them
     * false.
     */
    private int type;
    private int limitHours;

    @SerializedName("wifionly")
    private boolean wifiOnly;
    /**
     * Null when the JSON has no settings object; every forwarding getter guards against that.
     */
    private InternalSettings settings;

    public int getLimitHours() {
        return limitHours;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isInterstitial() {
        return 1 == type;
    }

    public boolean isDfp() {
        return 2 == type;
    }

    public boolean isQuavaren() {
        return 3 == type;
    }

    public String getAdUnit() {
        return settings != null ? settings.getAdUnit() : null;
    }

    public String getLink() {
        return settings != null ? settings.getLink() : null;
    }

    public String getVideoLink() {
        return settings != null ? settings.getVideoLink() : null;
    }

    public String getImageLink() {
        return settings != null ? settings.getImageLink() : null;
    }

    public String getWebLink() {
        return settings != null ? settings.getWebLink() : null;
    }

    public String getWebLinkText() {
        return settings != null ? settings.getWebLinkText() : null;
    }

    public int getTimeout() {
        // Returns 0 both when there are no nested settings and when the timeout is 0, so callers
        // cannot tell the two apart.
        return settings != null ? settings.getTimeout() : 0;
    }

    // region Parcelable implementation

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of type, limitHours, wifiOnly and settings must match the read order in
        // createFromParcel.
        dest.writeInt(type);
        dest.writeInt(limitHours);
        // The boolean travels as an int, and on reading only 1 counts as true.
        dest.writeInt(wifiOnly ? 1 : 0);
        // writeParcelable also handles a null settings object, so an absent nested object comes
        // back as null.
        dest.writeParcelable(settings, 0);
    }

    public static final Creator<SplashAdSettings> CREATOR = new Creator<SplashAdSettings>() {
        @Override
        public SplashAdSettings createFromParcel(Parcel in) {
            // Fields are assigned directly on an instance made with the implicit no-argument
            // constructor.
            SplashAdSettings result = new SplashAdSettings();
            result.type = in.readInt();
            result.limitHours = in.readInt();
            result.wifiOnly = in.readInt() == 1;
            // This class's loader resolves the nested class name that writeParcelable recorded.
            result.settings = in.readParcelable(SplashAdSettings.class.getClassLoader());

            return result;
        }

        @Override
        public SplashAdSettings[] newArray(int size) {
            return new SplashAdSettings[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    // endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SplashAdSettings that = (SplashAdSettings) o;

        if (type != that.type) return false;
        if (limitHours != that.limitHours) return false;
        if (wifiOnly != that.wifiOnly) return false;
        // Two null nested settings count as equal.
        return settings != null ? settings.equals(that.settings) : that.settings == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination. For type 1, limitHours 2, wifiOnly true and
        // settings null: ((1*31+2)*31+1)*31+0 = 1024*31 = 31744.
        int result = type;
        result = 31 * result + limitHours;
        result = 31 * result + (wifiOnly ? 1 : 0);
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
        return result;
    }

    /**
     * Carries the per-ad details. Its getters are package-private, so code outside the package
     * reaches them through the outer class.
     */
    public static class InternalSettings implements Parcelable {
        private String videoLink;
        private String webLink;
        private String imageLink;
        private String webLinkText;
        private int timeout;
        private String adUnit;
        private String link;

        String getVideoLink() {
            return videoLink;
        }

        String getWebLink() {
            return webLink;
        }

        String getImageLink() {
            return imageLink;
        }

        String getWebLinkText() {
            return webLinkText;
        }

        int getTimeout() {
            return timeout;
        }

        String getAdUnit() {
            return adUnit;
        }

        String getLink() {
            return link;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order is videoLink, webLink, imageLink, webLinkText, timeout, adUnit, link, and
            // the creator below must read in exactly this order.
            dest.writeString(videoLink);
            dest.writeString(webLink);
            dest.writeString(imageLink);
            dest.writeString(webLinkText);
            // The timeout is the only int among the strings, so changing the order shifts every
            // later read.
            dest.writeInt(timeout);
            dest.writeString(adUnit);
            dest.writeString(link);
        }

        public static final Creator<InternalSettings> CREATOR = new Creator<InternalSettings>() {
            @Override
            public InternalSettings createFromParcel(Parcel in) {
                InternalSettings result = new InternalSettings();
                result.videoLink = in.readString();
                result.webLink = in.readString();
                result.imageLink = in.readString();
                result.webLinkText = in.readString();
                // Reads the int at the same position it was written, between webLinkText and
                // adUnit.
                result.timeout = in.readInt();
                result.adUnit = in.readString();
                result.link = in.readString();

                return result;
            }

            @Override
            public InternalSettings[] newArray(int size) {
                return new InternalSettings[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InternalSettings that = (InternalSettings) o;

            if (timeout != that.timeout) return false;
            // Each string is compared null-safely, so two null values count as equal.
            if (videoLink != null ? !videoLink.equals(that.videoLink) : that.videoLink != null)
                return false;
            if (webLink != null ? !webLink.equals(that.webLink) : that.webLink != null)
                return false;
            if (imageLink != null ? !imageLink.equals(that.imageLink) : that.imageLink != null)
                return false;
            if (webLinkText != null ? !webLinkText.equals(that.webLinkText) : that.webLinkText != null)
                return false;
            if (adUnit != null ? !adUnit.equals(that.adUnit) : that.adUnit != null) return false;
            return link != null ? link.equals(that.link) : that.link == null;

        }

        @Override
        public int hashCode() {
            // Null strings contribute 0, matching equals, which treats two nulls as equal.
            int result = videoLink != null ? videoLink.hashCode() : 0;
            result = 31 * result + (webLink != null ? webLink.hashCode() : 0);
            result = 31 * result + (imageLink != null ? imageLink.hashCode() : 0);
            result = 31 * result + (webLinkText != null ? webLinkText.hashCode() : 0);
            result = 31 * result + timeout;
            result = 31 * result + (adUnit != null ? adUnit.hashCode() : 0);
            result = 31 * result + (link != null ? link.hashCode() : 0);
            return result;
        }
    }
}
