/*
 * Represents an alarm sound with an id, a name, a link and a stream flag. It can be built from
 * either of two JSON libraries, written back to org.json, and passed through Android Parcels.
 * Equality and hashing use only id and isStream, while sorting uses the name alone, ignoring case.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmAudio implements Comparable<AlarmAudio>, Parcelable {
    public final int id;
    public final String name;
    public final String link;
    public final boolean isStream;

    public AlarmAudio(int id, String name, String link, boolean isStream) {
        this.id = id;
        this.name = name;
        this.link = link;
        this.isStream = isStream;
    }

    public AlarmAudio(JSONObject jobj) throws JSONException {
        // Reads the short keys i, n, l and s that toJson writes, so toJson output round-trips; a
        // missing key throws JSONException.
        this(jobj.getInt("i"), jobj.getString("n"), jobj.getString("l"), jobj.getBoolean("s"));
    }

    public AlarmAudio(JsonObject jobj) {
        // Uses the keys id, name and source, and always sets isStream to false.
        this(Feature.getSettingInt("id", jobj), Feature.getSettingString("name", jobj), Feature.getSettingString("source", jobj), false);
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them.
     */
    private AlarmAudio(Parcel in) {
        id = in.readInt();
        name = in.readString();
        link = in.readString();
        isStream = in.readInt() != 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject output = new JSONObject();
        output.put("i", id);
        output.put("n", name);
        output.put("l", link);
        output.put("s", isStream);
        return output;
    }

    public int compareTo(AlarmAudio other) {
        // Null names sort before any non-null name, and two null names compare equal; otherwise
        // case is ignored, so "alarm" and "Alarm" compare as 0.
        if (name == null) {
            return other.name == null ? 0 : -1;
        }
        if (other.name == null) {
            return 1;
        }
        return name.compareToIgnoreCase(other.name);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(link);
        dest.writeInt(isStream ? 1 : 0);
    }

    public static final Parcelable.Creator<AlarmAudio> CREATOR = new Parcelable.Creator<AlarmAudio>() {
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }

        public AlarmAudio createFromParcel(Parcel source) {
            return new AlarmAudio(source);
        }
    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        // 1231 and 1237 are the values Boolean.hashCode uses; for id 5 with isStream true, the
        // result is 31 * (31 + 5) + 1231 = 2347.
        result = prime * result + (isStream ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Name and link are not compared, so two entries with the same id and stream flag are
        // equal even if their names differ.
        AlarmAudio other = (AlarmAudio) obj;
        //noinspection RedundantIfStatement
        if (id != other.id || isStream != other.isStream)
            return false;
        return true;
    }
}
