/*
 * Exercises the feed screens configured by feeds.json: RSS parsing and its cache fallback, the RSS
 * list and its row buttons, web links, a static image, a rotating XML feed, time schedules,
 * podcast audio and video playback. setUp selects the config and starts MainActivity into
 * _activity before every test. Most tests then select a feature by id with
 * AppRunner.feature(...).onSelected and read the fragment that AppRunner.shown returns. Feed
 * answers come from a local server on port 8089, so the tests wait with AppRunner.idleUntil, or
 * with AppRunner.runClockUntil where a delay is scheduled on the clock.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.exoplayer2.ExoPlayer;
import com.quavaren.media.service.MediaService;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.RssFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {
    /**
     * Started fresh in setUp for each test; tests that need lifecycle control build their own
     * activity instead.
     */
    private MainActivity _activity;

    @Before
    public void setUp() {
        AppRunner.startServer();
        ConfigServer.useAppConfig("feeds.json");
        _activity = AppRunner.start();
    }

    @After
    public void tearDown() throws Exception {
        ConfigServer.useAppConfig(null);
        // Starts the server again after every test, because the RSS request test stops it to force
        // a failure; without this, later tests would find it down.
        ConfigServer.start();
    }

    @Test
    public void anRssRequestReadsNamespacedTagsAndFallsBackOnTheCacheWhenTheServerIsDown() throws Exception {
        // The cast requires feature 50 to be an RssFeed.
        RssFeed feed = (RssFeed) AppRunner.feature(_activity, 50);
        WallabyCommonApplication app = (WallabyCommonApplication) RuntimeEnvironment.getApplication();
        AtomicReference<Object> answer = new AtomicReference<>();
        // The success and error listeners both write answer, so the wait below ends on either
        // outcome, and the cast that follows tells which arrived.
        Request<?> request = feed.getFeedRequest(0, answer::set, answer::set);
        app.getRequestQueue().add(request);
        AppRunner.idleUntil(() -> answer.get() != null);
        @SuppressWarnings("unchecked") List<FeedItem> items = (List<FeedItem>) answer.get();
        assertEquals(2, items.size());
        FeedItem first = items.get(0);
        assertEquals("Storm closes the coast road", first.getTitle());
        assertEquals("http://localhost:8089/feeds/storm.html", first.getLink());
        assertEquals("Ana Ruiz", first.getAuthor());
        assertEquals("http://localhost:8089/feeds/storm.png", first.getImageLink());
        // The content is compared trimmed, so whitespace around the paragraph does not matter.
        assertEquals("<p>The coast road is closed until Friday.</p>", first.getContent().trim());
        assertEquals(1796740200000L, first.getDate().getTime());

        // Stopping the server makes the second request fail. Its error must still carry the list
        // parsed from the earlier response.
        ConfigServer.stop();
        // Clearing the reference first stops the wait from ending at once on the previous list.
        answer.set(null);
        app.getRequestQueue().add(feed.getFeedRequest(0, answer::set, answer::set));
        AppRunner.idleUntil(() -> answer.get() != null);
        Object cached = ((VolleyErrorWithCachedResponse) answer.get()).response;
        // Index 1 is the second of the two items, read back from the cached response.
        assertEquals("Fair opens downtown", ((List<FeedItem>) cached).get(1).getTitle());
    }

    @Test
    public void theRssScreenListsOpensFavoritesAndSharesItemsAndShowsTheEmptyTextOnAFailedFeed() {
        AppRunner.feature(_activity, 50).onSelected(_activity, _activity);
        RssFeedFragment list = (RssFeedFragment) AppRunner.shown(_activity);
        ListView listView = list.getListView();
        // Waits for the two feed items instead of a fixed time, since the feed arrives from the
        // server.
        AppRunner.idleUntil(() -> listView.getAdapter().getCount() == 2);
        FeedItem storm = (FeedItem) listView.getAdapter().getItem(0);
        assertEquals("Storm closes the coast road", storm.getTitle());

        // Passing null to getView builds a fresh row that is not attached to the list; its buttons
        // still act on item 0, as the favorite check shows.
        View row = listView.getAdapter().getView(0, null, listView);
        row.findViewById(R.id.feedItemFavoriteButton).performClick();
        assertTrue(FavoriteManager.getInstance(_activity, 50).isFavorite(storm));
        row.findViewById(R.id.feedItemShareButton).performClick();
        Intent chooser = shadowOf(_activity).getNextStartedActivity();
        // The share goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8089/feeds/storm.html"));

        // Tapping an item must replace the list with RssFeedContainerFragment.
        listView.performItemClick(row, 0, 0);
        AppRunner.idleUntil(() -> AppRunner.shown(_activity) instanceof RssFeedContainerFragment);

        // Feature 51's feed fails, so the list's empty view must become visible and read the
        // feature_feed_empty text.
        AppRunner.feature(_activity, 51).onSelected(_activity, _activity);
        View broken = AppRunner.shown(_activity).requireView();
        AppRunner.idleUntil(() -> broken.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(_activity.getString(R.string.feature_feed_empty),
                ((TextView) broken.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void webLinksOpenInsideAndOutsideTheAppAndTheStaticImageLinksToAPage() {
        AppRunner.feature(_activity, 52).onSelected(_activity, _activity);
        // Feature 52 loads its link in the app's WebView, checked through the shadow's last loaded
        // URL.
        assertEquals("http://localhost:8089/feeds/storm.html", loadedUrl(AppRunner.shown(_activity)));

        AppRunner.feature(_activity, 53).onSelected(_activity, _activity);
        // Feature 53 instead starts an external ACTION_VIEW intent for its link.
        Intent view = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:8089/feeds/fair.html", view.getDataString());

        AppRunner.feature(_activity, 54).onSelected(_activity, _activity);
        NetworkImageView image = AppRunner.shown(_activity).requireView().findViewById(R.id.staticImageImage);
        // the image loader delivers its batch 100 ms later
        AppRunner.runClockUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        // The width checks that the bitmap shown is the one decoded from the served image.
        assertEquals(200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Tapping the image opens the fair page in the web link screen.
        image.performClick();
        assertEquals("http://localhost:8089/feeds/fair.html", loadedUrl(AppRunner.shown(_activity)));
    }

    @Test
    public void theXmlFeedRotatesItsPanelsAndAPanelOpensItsLink() {
        AppRunner.feature(_activity, 55).onSelected(_activity, _activity);
        Fragment feed = AppRunner.shown(_activity);
        ViewPager pager = feed.requireView().findViewById(R.id.xmlFeedPager);
        // Both panels must arrive before the rotation can be timed.
        AppRunner.idleUntil(() -> pager.getAdapter().getCount() == 2);
        // Five seconds on the main looper must move the pager from panel 0 to panel 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        // A ViewPager's fragment adapter marks only its current page as menu-visible, so only the
        // panel on screen is clicked.
        for (Fragment panel : feed.getChildFragmentManager().getFragments()) {
            if (panel.isMenuVisible()) {
                panel.requireView().performClick();
            }
        }
        assertEquals("http://localhost:8089/feeds/fair.html", loadedUrl(AppRunner.shown(_activity)));
    }

    @Test
    public void theTimeFeedShowsTheShowOnAirAndTheDaysSchedule() {
        // The hour is read before the feature loads, and the expected title follows it: Night Owls
        // before 6, Morning Drive from 6 to 17, Evening Mix from 18. For example, hour 12 expects
        // Morning Drive.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        AppRunner.feature(_activity, 56).onSelected(_activity, _activity);
        TextView title = AppRunner.shown(_activity).requireView().findViewById(R.id.timeItemTitle);
        AppRunner.idleUntil(() -> title.getText().length() > 0);
        assertEquals(hour < 6 ? "Night Owls" : hour < 18 ? "Morning Drive" : "Evening Mix", title.getText().toString());

        AppRunner.feature(_activity, 57).onSelected(_activity, _activity);
        ListView schedule = ((TimeFeedListFragment) AppRunner.shown(_activity)).getListView();
        // The adapter can still be null while the schedule loads, so it is checked before the
        // three entries are counted.
        AppRunner.idleUntil(() -> schedule.getAdapter() != null && schedule.getAdapter().getCount() == 3);
        // Index 1 is the second of the three entries; hourOf reads its start hour in the default
        // time zone.
        TimeItem morning = (TimeItem) schedule.getAdapter().getItem(1);
        assertEquals("Ana Ruiz", morning.getSubtitle());
        assertEquals(6, hourOf(morning.getStartTime()));
    }

    @Test
    @Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
    public void aPodcastEpisodeOpensTheAudioFeedActivityAndPlaysIt() {
        Intent episode = clickFirstItem(58);
        assertEquals(AudioFeedActivity.class.getName(), episode.getComponent().getClassName());
        // The controller is obtained and its callback registered before the player activity is
        // built, so the playing state is seen when it happens.
        MediaControllerCompat session = AudioPlayerTest.sessionOfMediaService();
        AtomicReference<String> playing = new AtomicReference<>();
        // the served episode lasts a quarter of a second, so its start is caught as it happens
        session.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    playing.set(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                }
            }
        });
        Robolectric.buildActivity(AudioFeedActivity.class, episode).setup();
        AppRunner.runClockUntil(() -> playing.get() != null);
        assertEquals("Episode 2: The coast road", playing.get());
        // The service keeps its player in the private field _exoPlayer, so it is read by
        // reflection to check the queued URI.
        ExoPlayer player = ReflectionHelpers.getField(AppRunner.service(MediaService.class), "_exoPlayer");
        assertEquals("http://localhost:8089/feeds/episode2.mp3", player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void thePodcastPlayerKeepsItsEpisodeWhenTheScreenTurnsAndWhenItIsRestoredFromItsSavedState() {
        Intent episode = clickFirstItem(58);
        ActivityController<AudioFeedActivity> player = Robolectric.buildActivity(AudioFeedActivity.class, episode).setup();
        // The recreate stands in for a screen turn; the activity must stay alive and show the same
        // episode title.
        player.recreate();
        assertFalse(player.get().isFinishing());
        assertEquals("Episode 2: The coast road", ((TextView) player.get().findViewById(R.id.audioFeedPlayerTitle)).getText().toString());

        // saveInstanceState copies the activity's state into saved, and a new activity built with
        // setup(saved) must show the same title.
        Bundle saved = new Bundle();
        player.saveInstanceState(saved);
        AudioFeedActivity restored = Robolectric.buildActivity(AudioFeedActivity.class, episode).setup(saved).get();
        assertEquals("Episode 2: The coast road", ((TextView) restored.findViewById(R.id.audioFeedPlayerTitle)).getText().toString());
    }

    @Test
    public void anXmlFeedStoppedBeforeItsPanelsArriveLoadsThemWhenStartedAgain() {
        // Builds its own controller so the activity can be paused, stopped and started again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppRunner.idleUntil(() -> activity._appConfig != null);
        AppRunner.feature(activity, 55).onSelected(activity, activity);
        // Runs the pending transaction so the feed fragment is in place before the stop, which
        // comes before the panels have arrived.
        activity.getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop();

        // After the restart, the pager must fill with both panels.
        controller.start().resume();
        ViewPager pager = AppRunner.shown(activity).requireView().findViewById(R.id.xmlFeedPager);
        AppRunner.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
    }

    @Test
    public void aVideoItemOpensTheVideoActivityAndPlaysIt() {
        Intent video = clickFirstItem(59);
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // Every data source reports 60 seconds of media and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        // Robolectric's SurfaceView never makes its surface: the activity's callback is told it was made
        SurfaceView surface = activity.findViewById(R.id.videoSurface);
        shadowOf(surface).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(surface.getHolder()));
        // Idling lets the player's posted callbacks run before the source and playing state are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // _mediaPlayer is private, so it is read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(activity, "_mediaPlayer");
        assertEquals(DataSource.toDataSource("http://localhost:8089/feeds/storm.mp4"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
    }

    @Test
    public void aVideoThatCannotBeOpenedClosesItsScreenWithItsError() {
        Intent video = clickFirstItem(59);
        // Makes setting this data source throw IOException. It is registered before the activity
        // is built, so the player meets the error once the surface is created.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/feeds/storm.mp4"), new IOException("unreachable"));
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        SurfaceView surface = activity.findViewById(R.id.videoSurface);
        shadowOf(surface).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(surface.getHolder()));
        // No idle runs between surfaceCreated and these checks, so the activity must already be
        // finishing and the error toast already shown.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.video_error_initializing), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Selects a list feature, waits for at least one item, clicks the first row and returns the
     * intent that click started. The screen must be an RssFeedFragment or the cast throws, and the
     * result is null if nothing was started.
     */
    private Intent clickFirstItem(int featureId) {
        AppRunner.feature(_activity, featureId).onSelected(_activity, _activity);
        ListView list = ((RssFeedFragment) AppRunner.shown(_activity)).getListView();
        AppRunner.idleUntil(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return shadowOf(_activity).getNextStartedActivity();
    }

    /**
     * Reads the hour in the default time zone, like the Calendar used for the time feed's expected
     * title.
     */
    private static int hourOf(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The fragment's view must contain webLinkWebView; the URL is the last one recorded by that
     * WebView's Robolectric shadow.
     */
    private static String loadedUrl(Fragment webLink) {
        return shadowOf((WebView) webLink.requireView().findViewById(R.id.webLinkWebView)).getLastLoadedUrl();
    }
}
