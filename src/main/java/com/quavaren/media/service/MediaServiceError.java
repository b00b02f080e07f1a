/*
 * Captures a failure message, the cause chain of an optional Throwable as text lines, and an
 * optional network snapshot, and carries them across process boundaries as a Parcelable. The
 * package-private constructor flattens the throwable through recursiveTrace, and CREATOR uses the
 * private constructor to rebuild an instance from a Parcel. writeToParcel and CREATOR must handle
 * the fields in the same order: message, trace list, then the nested NetworkSnapshot. toString
 * joins everything into one tab-indented, multi-line description.
 */
package com.quavaren.media.service;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaServiceError implements Parcelable {
    private final String message;
    private final List<String> trace;
    private final NetworkSnapshot networkSnapshot;

    MediaServiceError(String message, Throwable throwable, NetworkSnapshot networkSnapshot) {
        this.message = message;
        this.networkSnapshot = networkSnapshot;
        // Without a throwable the trace is the shared immutable empty list; with one it becomes a
        // new list holding one line per cause.
        if (throwable == null) {
            trace = Collections.emptyList();
        } else {
            trace = new ArrayList<>();
            recursiveTrace(throwable, trace);
        }
    }

    private MediaServiceError(String message, List<String> trace, NetworkSnapshot networkSnapshot) {
        this.message = message;
        this.trace = trace;
        this.networkSnapshot = networkSnapshot;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        // An empty trace is written as a null list, and createFromParcel turns a null list back
        // into an empty one, so both forms round-trip to the same empty trace.
        dest.writeStringList(trace.isEmpty() ? null : trace);
        dest.writeParcelable(networkSnapshot, flags);
    }

    @Override
    public String toString() {
        // The network line comes first, then one line per trace entry, each starting with a
        // newline and a tab.
        StringBuilder msg = new StringBuilder(message);
        if (networkSnapshot != null) {
            msg.append("\n\tNetwork: ")
                    .append(networkSnapshot);
        }
        for (String trace : trace) {
            msg.append("\n\t")
                    .append(trace);
        }
        return msg.toString();
    }

    /**
     * Appends one line per throwable, outermost first, made of the class name plus ": " and the
     * message when the message is non-null. For example, an IOException "timeout" caused by a
     * SocketException with no message gives "java.io.IOException: timeout" and then
     * "java.net.SocketException". Recursion follows getCause until it returns null.
     */
    private static void recursiveTrace(@NonNull Throwable throwable, @NonNull List<String> trace) {
        String detailMessage = throwable.getMessage();
        String message = throwable.getClass().getName() + (detailMessage != null ? ": " + detailMessage : "");
        trace.add(message);
        if (throwable.getCause() != null) {
            recursiveTrace(throwable.getCause(), trace);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaServiceError> CREATOR = new Creator<MediaServiceError>() {
        @Override
        public MediaServiceError createFromParcel(Parcel source) {
            String message = source.readString();
            // createStringArrayList returns null for the null list written by writeToParcel, hence
            // the empty-list fallback; a null message becomes "Parcel Failed".
            List<String> trace = source.createStringArrayList();
            return new MediaServiceError(
                    message != null ? message : "Parcel Failed",
                    trace != null ? trace : Collections.emptyList(),
                    (NetworkSnapshot) source.readParcelable(NetworkSnapshot.class.getClassLoader()));
        }

        @Override
        public MediaServiceError[] newArray(int size) {
            return new MediaServiceError[size];
        }
    };

    public static class NetworkSnapshot implements Parcelable {
        private final boolean connected;
        private final String networkInfo;

        /**
         * Reads the active network's capabilities, and connected is true only when they include
         * the internet capability. With no active network or no capabilities, the snapshot records
         * disconnected with "[no network]".
         */
        NetworkSnapshot(ConnectivityManager connectivityManager) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = network != null ? connectivityManager.getNetworkCapabilities(network) : null;
            if (networkCapabilities != null) {
                this.connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                this.networkInfo = networkCapabilities.toString();
            } else {
                this.connected = false;
                this.networkInfo = "[no network]";
            }
        }

        private NetworkSnapshot(boolean connected, String networkInfo) {
            this.connected = connected;
            this.networkInfo = networkInfo;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean is stored as the int 1 or 0 because createFromParcel compares it with 1,
            // and the string must follow it in the same order.
            dest.writeInt(connected ? 1 : 0);
            dest.writeString(networkInfo);
        }

        @Override
        public String toString() {
            return (connected ? "connected " : "disconnected ") +
                    networkInfo;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<NetworkSnapshot> CREATOR = new Creator<NetworkSnapshot>() {
            @Override
            public NetworkSnapshot createFromParcel(Parcel source) {
                boolean connected = source.readInt() == 1;
                String networkInfo = source.readString();
                return new NetworkSnapshot(connected, networkInfo != null ? networkInfo : "[no network]");
            }

            @Override
            public NetworkSnapshot[] newArray(int size) {
                return new NetworkSnapshot[size];
            }
        };
    }
}
