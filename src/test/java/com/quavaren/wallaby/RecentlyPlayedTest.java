/*
 * Plays the configured stream and then opens the recently played feature, checking that its list
 * shows songs with the expected title and artist. The media relay shadows let the play button's
 * controller reach the media service's session and carry its metadata back.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavaren.media.Song;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
public class RecentlyPlayedTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    @Test
    public void recentlyPlayedListsTheSongsTheStreamPlayed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the config to load and for the player's play button to exist before pressing
        // it.
        AppRunner.idleUntil(() -> activity._appConfig != null && activity.findViewById(R.id.audioPlayerPlayButton) != null);
        MediaControllerCompat session = AudioPlayerTest.sessionOfMediaService();
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        // Advances the clock until the session reports the title "Hello", so the stream is playing
        // before the list is opened.
        AppRunner.runClockUntil(() -> session.getMetadata() != null
                && "Hello".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));

        Feature recentlyPlayed = activity._appConfig.getFeaturesOfType(Feature.FeatureType.RECENTLY_PLAYED).get(0);
        recentlyPlayed.onSelected(activity, activity);
        // The list view can exist before its adapter fills, so the wait also requires at least two
        // rows.
        AppRunner.idleUntil(() -> activity.findViewById(android.R.id.list) != null
                && ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount() >= 2);
        ListAdapter songs = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        // Row order matters here: the first row is checked by title and the second by artist.
        assertEquals("Hello", ((Song) songs.getItem(0)).getTitle());
        assertEquals("Daft Punk", ((Song) songs.getItem(1)).getArtistName());
    }
}
