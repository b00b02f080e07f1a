/*
 * Robolectric tests of WallabyMediaBrowserService as Android Auto sees it: the browse root, stream
 * and podcast folders, episodes marked as downloaded, playing by media id and by voice search, and
 * a root built from a custom podcast menu. connect binds a MediaBrowserCompat to the service and
 * keeps the root's children in _root, children subscribes to one parent id and waits for its
 * items, and session wraps the browser's session token in a controller. Each test chooses its
 * config before AppRunner.startServer, and search calls the service's private searchForTitle by
 * reflection.
 */
package com.quavaren.wallaby.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.AppRunner;
import com.quavaren.wallaby.MediaSessionRelay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
public class WallabyMediaBrowserServiceTest {
    // The root's children from the latest connect.
    private List<MediaItem> _root;

    @Before
    public void setUp() {
        // Default config for the tests; two tests choose another one before starting the server.
        ConfigServer.useAppConfig("auto.json");
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void theRootListsTheStreamsAndPodcastsAndAStreamPlays() {
        // Started inside each test, after any config or saved state the test needs is in place.
        AppRunner.startServer();
        MediaBrowserCompat browser = connect();
        assertEquals("[wallaby.menu.stream, wallaby.menu.podcast]", ids(_root).toString());
        // The stream folder lists two streams by their stream ids.
        assertEquals("[wallaby.stream.3.1, wallaby.stream.3.3]", ids(children(browser, "wallaby.menu.stream")).toString());

        MediaControllerCompat session = session(browser);
        // Playing by media id should reach the player, whose metadata carries the track's title
        // and the stream's name as composer.
        session.getTransportControls().playFromMediaId("wallaby.stream.3.3", null);
        AppRunner.runClockUntil(() -> session.getMetadata() != null
                && "Get Lucky".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        assertEquals("KTUZ Country", session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_COMPOSER));
    }

    @Test
    public void aPodcastFolderListsItsEpisodesAndMarksTheDownloadedOne() throws Exception {
        // an episode downloaded earlier, as DownloadManager records it, read by a fresh DownloadManager (a new app process)
        ReflectionHelpers.setStaticField(DownloadManager.class, "__instance", null);
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "fair.mp3");
        file.getParentFile().mkdirs();
        // The downloaded file has to exist on disk alongside its record.
        assertTrue(file.createNewFile());
        String link = "http://localhost:8089/auto/fair.mp3";
        // The record is saved under the file's name, with the episode's link as both media and
        // download link so the service can match it to the served episode.
        app.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putString("fair.mp3", "{\"fn\":\"fair.mp3\",\"fp\":\""
                + file + "\",\"id\":\"60\",\"ep\":{\"id\":\"1\",\"t\":\"The winter fair\",\"m\":\"" + link
                + "\"},\"en\":\"The winter fair\",\"ed\":\"\",\"dd\":0,\"dl\":\"" + link + "\"}").commit();
        AppRunner.startServer();
        MediaBrowserCompat browser = connect();

        // Only the podcast with id 60 is listed in the podcast folder.
        assertEquals("[wallaby.podcast.60]", ids(children(browser, "wallaby.menu.podcast")).toString());
        List<MediaItem> episodes = children(browser, "wallaby.podcast.60");
        assertEquals(2, episodes.size());
        // The first episode shows its title and its date as subtitle and is not downloaded.
        assertEquals("Harbor lights", episodes.get(0).getDescription().getTitle().toString());
        assertEquals("Dec 8", episodes.get(0).getDescription().getSubtitle().toString());
        assertEquals(MediaDescriptionCompat.STATUS_NOT_DOWNLOADED, downloadStatus(episodes.get(0)));
        assertEquals("The winter fair", episodes.get(1).getDescription().getTitle().toString());
        // The episode whose link matches the saved record is marked downloaded.
        assertEquals(MediaDescriptionCompat.STATUS_DOWNLOADED, downloadStatus(episodes.get(1)));
    }

    @Test
    public void aVoiceSearchPlaysTheMatchingStream() {
        AppRunner.startServer();
        MediaControllerCompat session = session(connect());
        // Voice search with a stream's name should start that stream playing.
        session.getTransportControls().playFromSearch("play KTUZ Country", new Bundle());
        AppRunner.runClockUntil(() -> session.getMetadata() != null && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && "KTUZ Country".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_COMPOSER)));
    }

    @Test
    public void withNoConfigTheRootIsEmptyAndAVoiceSearchAnswersNothingMatched() {
        // A config name the server does not serve leaves the service with no config.
        ConfigServer.useAppConfig("no-such-config.json");
        AppRunner.startServer();
        MediaBrowserCompat browser = connect();
        assertEquals(0, _root.size());

        MediaControllerCompat session = session(browser);
        session.getTransportControls().playFromSearch("play WXYZ", new Bundle());
        // A search with no config ends in the error state with a message naming what can be asked
        // for.
        AppRunner.idleUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        assertEquals("Sorry, nothing matched your request. Try asking for KTUZ.",
                session.getPlaybackState().getErrorMessage().toString());
    }

    @Test
    public void rulesRootFromAutoSettingsAndVoiceMatching() {
        AppRunner.startServer();
        MediaBrowserCompat browser = connect();
        assertEquals("Live", _root.get(0).getDescription().getTitle().toString());
        // In Android's media browse content styles, 2 asks for grid items and 1 for list items.
        assertEquals(2, _root.get(0).getDescription().getExtras().getInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"));
        assertEquals("Podcasts", _root.get(1).getDescription().getTitle().toString());
        assertEquals(1, _root.get(1).getDescription().getExtras().getInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"));

        // voice matching: stream names, then podcast names, then episode titles, each contained either way
        children(browser, "wallaby.podcast.60");
        // Episode media ids join the podcast id with the String hash code of the episode's audio
        // URL; loading the folder first makes its episodes known to the search.
        String harbor = "wallaby.episode.60." + "http://localhost:8089/auto/harbor.mp3".hashCode();
        String fair = "wallaby.episode.60." + "http://localhost:8089/auto/fair.mp3".hashCode();
        // A stream name matches first; then a podcast name gives its episode and an episode title
        // matches regardless of case; unknown words give null.
        assertEquals("wallaby.stream.3.1", search("wxyz"));
        assertEquals(harbor, search("play coast talk"));
        assertEquals(fair, search("FAIR"));
        assertEquals(null, search("traffic desk"));
        assertEquals(null, search("old shows"));

        // a custom podcast menu with one folder stands in the root itself, and lists a podcast hidden from Auto
        ConfigServer.useAppConfig("auto-custom.json");
        // The running service keeps its loaded config, so a new one is started to pick up
        // auto-custom.json.
        AppRunner.startServer(); // a new service loads the new config
        browser = connect();
        // With one custom folder, that folder is the only root item and lists its podcast.
        assertEquals("[wallaby.menu.custom.0]", ids(_root).toString());
        assertEquals("Shows", _root.get(0).getDescription().getTitle().toString());
        assertEquals("[wallaby.podcast.61]", ids(children(browser, "wallaby.menu.custom.0")).toString());
    }

    private static String search(String query) {
        // Calls the private searchForTitle on the running service instance and returns the media
        // id it found, or null.
        return ReflectionHelpers.callInstanceMethod(AppRunner.service(WallabyMediaBrowserService.class), "searchForTitle", ReflectionHelpers.ClassParameter.from(String.class, query));
    }

    private static long downloadStatus(MediaItem item) {
        // Reads the download status long that the service puts in each item's extras.
        return item.getDescription().getExtras().getLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS);
    }

    private static MediaControllerCompat session(MediaBrowserCompat browser) {
        // A controller on the service's session, through which transport controls reach the
        // player.
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken());
    }

    // Binds to the service, waits for onConnected and then loads the root, as Android Auto does.
    private MediaBrowserCompat connect() {
        Context app = RuntimeEnvironment.getApplication();
        AtomicBoolean connected = new AtomicBoolean();
        MediaBrowserCompat browser = new MediaBrowserCompat(app, new ComponentName(app, WallabyMediaBrowserService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected.set(true);
                    }
                }, null);
        browser.connect();
        AppRunner.idleUntil(connected::get);
        _root = children(browser, browser.getRoot()); // Android Auto browses the root first
        return browser;
    }

    private static List<MediaItem> children(MediaBrowserCompat browser, String parentId) {
        AtomicReference<List<MediaItem>> items = new AtomicReference<>();
        // The items are taken from the first onChildrenLoaded for this parent id.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                items.set(children);
            }
        });
        AppRunner.idleUntil(() -> items.get() != null);
        // Unsubscribing lets a later call for the same id subscribe afresh and get its own answer.
        browser.unsubscribe(parentId);
        return items.get();
    }

    // Media ids of the items, in list order.
    private static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }
}
