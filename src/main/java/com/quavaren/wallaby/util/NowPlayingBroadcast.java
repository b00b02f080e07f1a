/*
 * Carries a "now playing" description between parts of the app over in-process local broadcasts. A
 * sender calls sendNowPlayingBroadcast, which packs the feature, a fragment class name and its
 * arguments, the playing and stopped texts and an image URL into intent extras under fixed keys.
 * Each registered NowPlayingBroadcastReceiver reads the same keys back in onReceive, rebuilds an
 * immutable NowPlayingBroadcast and passes it to the subclass's abstract onReceive. The action and
 * extra keys must match on both sides. createFragment later turns the class name back into a live
 * Fragment by reflection.
 */
package com.quavaren.wallaby.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

public class NowPlayingBroadcast {

    private final Feature _feature;
    private final String _fragmentClass;
    private final Bundle _fragmentArguments;
    private final String _playingText;
    private final String _stoppedText;
    private final String _imageUrl;

    /**
     * Private, so instances come only from a receiver that rebuilds them from intent extras.
     */
    private NowPlayingBroadcast(Feature feature,
                                String fragmentClass,
                                Bundle fragmentArguments,
                                String playingText,
                                String stoppedText,
                                String imageUrl) {
        _feature = feature;
        _fragmentClass = fragmentClass;
        _fragmentArguments = fragmentArguments;
        _playingText = playingText;
        _stoppedText = stoppedText;
        _imageUrl = imageUrl;
    }

    public static void sendNowPlayingBroadcast(Context context,
                                               Feature feature,
                                               String fragmentClass,
                                               Bundle fragmentArguments,
                                               String playingText,
                                               String stoppedText,
                                               String imageUrl) {
        // The same action string is used by the filter in registerNowPlayingBroadcastReceiver and
        // the check in onReceive, so all three must change together.
        Intent intent = new Intent("com.quavaren.wallaby.NOW_PLAYING");

        // Feature is read back with getParcelableExtra, so it has to be Parcelable.
        intent.putExtra("com.quavaren.wallaby.FEATURE", feature);
        intent.putExtra("com.quavaren.wallaby.FRAGMENT_CLASS", fragmentClass);
        intent.putExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS", fragmentArguments);
        intent.putExtra("com.quavaren.wallaby.PLAYING_TEXT", playingText);
        intent.putExtra("com.quavaren.wallaby.STOPPED_TEXT", stoppedText);
        intent.putExtra("com.quavaren.wallaby.IMAGE_URL", imageUrl);

        // LocalBroadcastManager delivers only inside this process, and only to receivers
        // registered through it, such as those added by registerNowPlayingBroadcastReceiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerNowPlayingBroadcastReceiver(Context context,
                                                           NowPlayingBroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter("com.quavaren.wallaby.NOW_PLAYING");

        // Pair each registration with unregisterNowPlayingBroadcastReceiver using the same
        // receiver instance, or it keeps receiving.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    public static void unregisterNowPlayingBroadcastReceiver(Context context,
                                                             NowPlayingBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public Feature getFeature() {
        return _feature;
    }

    public String getPlayingText() {
        return _playingText;
    }

    public String getStoppedText() {
        return _stoppedText;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public Fragment createFragment() {
        // A null class name means the broadcast carries no fragment, so callers must handle a null
        // result.
        if (_fragmentClass == null) {
            return null;
        }

        try {
            // The named class must be a Fragment subclass with a public no-argument constructor. A
            // class that is not a Fragment makes asSubclass throw ClassCastException, which the
            // catch blocks below don't handle.
            Fragment fragment = Class.forName(_fragmentClass)
                    .asSubclass(Fragment.class)
                    .newInstance();

            // Arguments are attached only when they were sent, so a fragment without them keeps no
            // Bundle.
            if (_fragmentArguments != null) {
                fragment.setArguments(_fragmentArguments);
            }

            return fragment;
        } catch (java.lang.InstantiationException e) {
            // The checked reflection failures are rethrown unchecked, so a bad class name fails
            // loudly at the call site.
            throw new RuntimeException("Failed to instantiate fragment", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Default constructor not public", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not find fragment class: " + _fragmentClass, e);
        }
    }

    /**
     * Subclasses implement only the typed onReceive(NowPlayingBroadcast). This method does the
     * intent unpacking for them.
     */
    public static abstract class NowPlayingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignores any other action that reaches this receiver through a wider filter.
            if (!"com.quavaren.wallaby.NOW_PLAYING".equals(action)) {
                return;
            }

            // Extras missing from the intent come back as null, so any field of the rebuilt
            // broadcast may be null.
            Feature feature = intent.getParcelableExtra("com.quavaren.wallaby.FEATURE");
            String fragmentClass = intent.getStringExtra("com.quavaren.wallaby.FRAGMENT_CLASS");
            Bundle fragmentArguments = intent.getParcelableExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS");
            String playingText = intent.getStringExtra("com.quavaren.wallaby.PLAYING_TEXT");
            String stoppedText = intent.getStringExtra("com.quavaren.wallaby.STOPPED_TEXT");
            String imageUrl = intent.getStringExtra("com.quavaren.wallaby.IMAGE_URL");

            onReceive(new NowPlayingBroadcast(feature,
                                              fragmentClass,
                                              fragmentArguments,
                                              playingText,
                                              stoppedText,
                                              imageUrl));
        }

        public abstract void onReceive(NowPlayingBroadcast broadcast);
    }
}
