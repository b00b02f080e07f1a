/*
 * Describes a place with text fields, an optional map position and a mutable distance. setDistance
 * fills the distance from a reference point, and compareTo uses it to sort nearest first. The
 * Parcel form writes the strings, then a presence byte for the position, then the distance, and
 * the private constructor reads them back in the same order.
 */
package com.quavaren.wallaby.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class LocationItem implements Parcelable, Comparable<LocationItem> {

    private final String _id;
    private final String _name;
    private final String _link;
    private final String _subtitle;
    private final String _description;
    private final String _address;
    private final String _phone;
    private final String _imageLink;
    /**
     * May be null; the parcel marks its presence with a byte and setDistance does nothing without
     * it.
     */
    private final LatLng _location;

    /**
     * Meters from the point last given to setDistance; it stays 0 until that succeeds and travels
     * through the parcel.
     */
    private float _distance;

    public LocationItem(String id, String name, String link, String subtitle, String description,
                        String address, String phone, LatLng location, String imageLink) {
        _id = id;
        _name = name;
        _link = link;
        _subtitle = subtitle;
        _description = description;
        _address = address;
        _phone = phone;
        _location = location;
        _imageLink = imageLink;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    private LocationItem(Parcel parcel) {
        _id = parcel.readString();
        _name = parcel.readString();
        _link = parcel.readString();
        _subtitle = parcel.readString();
        _description = parcel.readString();
        _address = parcel.readString();
        _phone = parcel.readString();
        _imageLink = parcel.readString();
        // Java evaluates arguments left to right, so the first double read is latitude and the
        // second longitude, matching the write order.
        if (parcel.readByte() == 1) {
            _location = new LatLng(parcel.readDouble(), parcel.readDouble());
        } else {
            _location = null;
        }
        // Restoring the distance keeps the sort order of a list that has been passed through a
        // parcel.
        _distance = parcel.readFloat();
    }

    public String getName() {
        return _name;
    }

    public String getLink() {
        return _link;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getDescription() {
        return _description;
    }

    public String getAddress() {
        return _address;
    }

    public String getPhone() {
        return _phone;
    }

    public LatLng getLocation() {
        return _location;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public float getDistance() {
        return _distance;
    }

    /**
     * The parameter is the reference point, not a difference. When either position is null, the
     * earlier distance is kept. Location.distanceBetween writes the distance in meters into
     * result[0], the only slot it needs here.
     */
    public void setDistance(LatLng difference) {
        if (difference != null && _location != null) {
            float[] result = new float[1];
            Location.distanceBetween(_location.latitude, _location.longitude, difference.latitude,
                    difference.longitude, result);
            _distance = result[0];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_link);
        dest.writeString(_subtitle);
        dest.writeString(_description);
        dest.writeString(_address);
        dest.writeString(_phone);
        dest.writeString(_imageLink);
        // Byte 1 means two doubles follow; byte 0 means none, which the Parcel constructor reads
        // back as a null position.
        if (_location != null) {
            dest.writeByte((byte) 1);
            dest.writeDouble(_location.latitude);
            dest.writeDouble(_location.longitude);
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeFloat(_distance);
    }

    public static final Parcelable.Creator<LocationItem> CREATOR
            = new Parcelable.Creator<LocationItem>() {
        public LocationItem createFromParcel(Parcel in) {
            return new LocationItem(in);
        }

        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    @Override
    public int compareTo(LocationItem another) {
        // Ascending by distance, so nearer places come first; items never given a distance sit at
        // 0 and sort ahead of every positive distance.
        if (this._distance < another._distance) {
            return -1;
        } else if (this._distance > another._distance) {
            return 1;
        }
        // Reached for equal distances, and also when either distance is NaN, since both
        // comparisons are then false.
        return 0;
    }
}
