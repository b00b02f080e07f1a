/*
 * Holds read-only display settings for the stream and podcast menus. Podcast menus can form a tree
 * of nested PodcastMenuItem entries. Both classes travel through Android Parcels: each writes its
 * fields in a fixed order, and its CREATOR reads them back in that same order, so any added field
 * must be written and read at the same position. A null list is marked with a count of -1 so that
 * it comes back null rather than empty. Equality and hashing cover every field, including the
 * nested lists.
 */
package com.quavaren.wallaby.auto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * There are no setters or public constructors, and within this class the fields are filled only by
 * CREATOR, so instances here come from unparceling.
 */
public class AutoSettings implements Parcelable {

    private boolean _showStreams;
    private String _streamMenuName;

    /**
     * The getters test for the values "automatic" and "custom"; any other value, including null,
     * hides podcasts.
     */
    private String _showPodcastsMode;
    private String _podcastMenuName;
    /**
     * These are the top-level podcast menu entries; parceling keeps a null list and an empty list
     * distinct.
     */
    private List<PodcastMenuItem> _podcastMenuItems;

    private boolean _streamsGrid;
    private boolean _podcastsGrid;
    private boolean _showStreamImages;
    private boolean _showPodcastImages;

    public boolean showStreams() {
        return _showStreams;
    }

    public String getStreamMenuName() {
        return _streamMenuName;
    }

    public boolean showPodcasts() {
        // Because && binds tighter than ||, "automatic" shows podcasts even with a null item list,
        // while "custom" needs a non-null list; an empty but non-null list still counts.
        return "automatic".equals(_showPodcastsMode) || "custom".equals(_showPodcastsMode) && _podcastMenuItems != null;
    }

    public String getPodcastMenuName() {
        return _podcastMenuName;
    }

    public boolean isCustomPodcastMode() {
        return "custom".equals(_showPodcastsMode);
    }

    public List<PodcastMenuItem> getPodcastMenuItems() {
        return _podcastMenuItems;
    }

    public boolean streamsGrid() {
        return _streamsGrid;
    }

    public boolean podcastsGrid() {
        return _podcastsGrid;
    }

    public boolean showStreamImages() {
        return _showStreamImages;
    }

    public boolean showPodcastImages() {
        return _showPodcastImages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as the ints 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(_showStreams ? 1 : 0);
        dest.writeString(_streamMenuName);

        dest.writeString(_showPodcastsMode);
        dest.writeString(_podcastMenuName);
        // The -1 sentinel lets the reader leave the list null, while any non-negative count, even
        // 0, makes it build a list, so null and empty survive the trip as different values.
        if (_podcastMenuItems == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(_podcastMenuItems.size());
            // Each item writes its own fields and then its nested list, so a whole menu tree is
            // flattened depth-first into the parcel.
            dest.writeTypedList(_podcastMenuItems);
        }

        dest.writeInt(_streamsGrid ? 1 : 0);
        dest.writeInt(_podcastsGrid ? 1 : 0);
        dest.writeInt(_showStreamImages ? 1 : 0);
        dest.writeInt(_showPodcastImages ? 1 : 0);
    }

    public static final Parcelable.Creator<AutoSettings> CREATOR = new Parcelable.Creator<AutoSettings>() {
        @Override
        public AutoSettings createFromParcel(Parcel source) {
            // Reads must follow the order in writeToParcel exactly, because a mismatch would shift
            // every later value into the wrong field.
            AutoSettings settings = new AutoSettings();
            settings._showStreams = source.readInt() == 1;
            settings._streamMenuName = source.readString();

            settings._showPodcastsMode = source.readString();
            settings._podcastMenuName = source.readString();

            // The sign tells whether a list was written, and the count also sizes the ArrayList
            // before readTypedList fills it.
            int menuItemLength = source.readInt();
            if (menuItemLength >= 0) {
                settings._podcastMenuItems = new ArrayList<>(menuItemLength);
                source.readTypedList(settings._podcastMenuItems, PodcastMenuItem.CREATOR);
            }

            settings._streamsGrid = source.readInt() == 1;
            settings._podcastsGrid = source.readInt() == 1;
            settings._showStreamImages = source.readInt() == 1;
            settings._showPodcastImages = source.readInt() == 1;

            return settings;
        }

        @Override
        public AutoSettings[] newArray(int size) {
            return new AutoSettings[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutoSettings that = (AutoSettings) o;

        if (_showStreams != that._showStreams) return false;
        if (_streamsGrid != that._streamsGrid) return false;
        if (_podcastsGrid != that._podcastsGrid) return false;
        if (_showStreamImages != that._showStreamImages) return false;
        if (_showPodcastImages != that._showPodcastImages) return false;
        if (!Objects.equals(_streamMenuName, that._streamMenuName))
            return false;
        if (!Objects.equals(_showPodcastsMode, that._showPodcastsMode))
            return false;
        if (!Objects.equals(_podcastMenuName, that._podcastMenuName))
            return false;
        // Lists are compared element by element through PodcastMenuItem.equals, so two settings
        // are equal only when their whole menu trees match.
        return Objects.equals(_podcastMenuItems, that._podcastMenuItems);
    }

    @Override
    public int hashCode() {
        // This combines the same fields that equals checks, so equal settings hash equally; each
        // boolean adds 1 or 0 after the previous total is multiplied by 31.
        int result = (_showStreams ? 1 : 0);
        result = 31 * result + (_streamMenuName != null ? _streamMenuName.hashCode() : 0);
        result = 31 * result + (_showPodcastsMode != null ? _showPodcastsMode.hashCode() : 0);
        result = 31 * result + (_podcastMenuName != null ? _podcastMenuName.hashCode() : 0);
        result = 31 * result + (_podcastMenuItems != null ? _podcastMenuItems.hashCode() : 0);
        result = 31 * result + (_streamsGrid ? 1 : 0);
        result = 31 * result + (_podcastsGrid ? 1 : 0);
        result = 31 * result + (_showStreamImages ? 1 : 0);
        result = 31 * result + (_showPodcastImages ? 1 : 0);
        return result;
    }

    /**
     * Each item is one node of the podcast menu tree: either a podcast identified by featureId, or
     * a "menu" whose child entries sit in its own list.
     */
    public static class PodcastMenuItem implements Parcelable {
        private String _type;
        private int _featureId;
        private String _name;
        private List<PodcastMenuItem> _podcastMenuItems;

        public boolean isPodcast() {
            // Any type other than "menu", null included, is treated as a podcast.
            return !"menu".equals(_type);
        }

        public int getFeatureId() {
            return _featureId;
        }

        public String getName() {
            return _name;
        }

        public List<PodcastMenuItem> getPodcastMenuItems() {
            return _podcastMenuItems;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_type);
            dest.writeInt(_featureId);
            dest.writeString(_name);
            // This uses the same -1 sentinel as the outer settings list, so a null child list
            // stays null after unparceling.
            if (_podcastMenuItems == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(_podcastMenuItems.size());
                dest.writeTypedList(_podcastMenuItems);
            }
        }

        public static final Parcelable.Creator<PodcastMenuItem> CREATOR = new Parcelable.Creator<PodcastMenuItem>() {
            @Override
            public PodcastMenuItem createFromParcel(Parcel source) {
                PodcastMenuItem item = new PodcastMenuItem();
                item._type = source.readString();
                item._featureId = source.readInt();
                item._name = source.readString();

                int menuItemLength = source.readInt();
                if (menuItemLength >= 0) {
                    item._podcastMenuItems = new ArrayList<>(menuItemLength);
                    // This recurses through the same CREATOR, so nested menus are rebuilt to any
                    // depth in the order they were written.
                    source.readTypedList(item._podcastMenuItems, PodcastMenuItem.CREATOR);
                }

                return item;
            }

            @Override
            public PodcastMenuItem[] newArray(int size) {
                return new PodcastMenuItem[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PodcastMenuItem that = (PodcastMenuItem) o;

            if (_featureId != that._featureId) return false;
            if (!Objects.equals(_type, that._type)) return false;
            if (!Objects.equals(_name, that._name)) return false;
            return Objects.equals(_podcastMenuItems, that._podcastMenuItems);
        }

        @Override
        public int hashCode() {
            // This mixes the same four fields that equals compares, with featureId entering as its
            // raw int value.
            int result = (_type != null ? _type.hashCode() : 0);
            result = 31 * result + _featureId;
            result = 31 * result + (_name != null ? _name.hashCode() : 0);
            result = 31 * result + (_podcastMenuItems != null ? _podcastMenuItems.hashCode() : 0);
            return result;
        }
    }
}
