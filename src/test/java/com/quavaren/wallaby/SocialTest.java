/*
 * Robolectric tests that open each social feature (Instagram, SoundCloud, Facebook, Twitter) of
 * MainActivity against local servers and check what its list shows, what a tap plays or opens, and
 * what happens when a service refuses the configured credentials. Every test starts in openList,
 * which picks a config file, waits for MainActivity to load it, selects the first feature of the
 * wanted type and waits until its list fragment shows rows or its empty text. The activity that
 * openList built is kept in the static _activity, so find and the later clicks work on it. Intents
 * started by clicks are read back in order from the activity's shadow, and tearDown resets the
 * served config.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookActivity;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.Feature;
import com.talvetix.app.ListWithProgressFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ConfigServer;
import twitter4j.Status;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialTest {
    /**
     * Set by each openList call and replaced by the next, so it always holds the activity of the
     * current test.
     */
    private static MainActivity _activity;

    @Before
    public void setUp() throws Exception {
        // Every backend the social features call is started before each test, so the config
        // request and every feed request made by MainActivity gets an answer.
        AppRunner.startServer();
        instagram.InstagramApi.start();
        soundcloud.SoundCloudApi.start();
        facebook.GraphApi.start();
        twitter.TwitterApi.start();
        // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
    }

    @After
    public void tearDown() {
        // Clears the config chosen by openList so the next test starts from the server's default.
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void instagramListsTheConfiguredUsersAndTagsMediaNewestFirst() {
        // The adapter is expected to hold the two media items of social.json ordered by date,
        // newest at position 0.
        ListAdapter list = openList("social.json", Feature.FeatureType.INSTAGRAM, InstagramListFragment.class);
        assertEquals(2, list.getCount());
        assertEquals("Concert night", ((InstagramItem) list.getItem(0)).getCaption());
        assertEquals("Studio morning", ((InstagramItem) list.getItem(1)).getCaption());
    }

    @Test
    public void soundCloudListsTheConfiguredPlaylistsStreamableTracksNewestFirst() {
        // Only streamable tracks are expected, newest first, so "Evening Show" is at position 0.
        ListAdapter list = openList("social.json", Feature.FeatureType.SOUNDCLOUD, SoundCloudFragment.class);
        assertEquals(2, list.getCount());
        assertEquals("Evening Show", ((SoundCloudTrack) list.getItem(0)).getTitle());
        assertEquals("Morning Show", ((SoundCloudTrack) list.getItem(1)).getTitle());
    }

    /**
     * The media session shadows listed here let the test's controller see the state and metadata
     * of the app's player service.
     */
    @Test
    @Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
    public void soundCloudPlaysTheChosenTrackFromItsStreamUrlInTheAppsPlayer() {
        openList("social.json", Feature.FeatureType.SOUNDCLOUD, SoundCloudFragment.class);
        // The controller is taken before the click so it can watch the player's state change.
        MediaControllerCompat session = AudioPlayerTest.sessionOfMediaService();
        // A null view, position 0 and id 0 choose the first row, the newest track "Evening Show".
        find(_activity, SoundCloudFragment.class).getListView().performItemClick(null, 0, 0);
        // The state is null until the player first reports, hence the null check before reading
        // it; the wait ends only when the state is playing and the metadata title is the chosen
        // track.
        AppRunner.runClockUntil(() -> session.getPlaybackState() != null
                && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && "Evening Show".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
    }

    @Test
    public void facebookListsTheConfiguredPagesPostsNewestFirstAndAPostOpensItsDetail() {
        // The Graph stand-in does not know the configured "gonestation": its requests fail and are skipped.
        ListAdapter list = openList("social.json", Feature.FeatureType.FACEBOOK_POSTS, FacebookPostListFragment.class);
        // Three posts from the answering pages are listed even though the requests for one
        // configured page fail.
        assertEquals(3, list.getCount());
        assertEquals("Concert tickets giveaway", ((FacebookPost) list.getItem(0)).getMessage());
        assertEquals("Weekend mix", ((FacebookPost) list.getItem(1)).getMessage());
        assertEquals("Morning show starts now", ((FacebookPost) list.getItem(2)).getMessage());

        // Position 2 is the oldest post, "Morning show starts now".
        find(_activity, FacebookPostListFragment.class).getListView().performItemClick(null, 2, 0);
        // The detail fragment is added after the click has been processed, so the test waits for
        // it before reading its arguments.
        AppRunner.idleUntil(() -> find(_activity, FacebookPostFragment.class) != null);
        // The chosen post reaches the detail fragment as a Parcelable argument under this key.
        assertEquals("Morning show starts now", find(_activity, FacebookPostFragment.class).requireArguments()
                .<FacebookPost>getParcelable("com.quavaren.wallaby.POST").getMessage());
    }

    @Test
    public void facebookPhotoPostOpensItsPictureFullScreenAndSharesItsLink() {
        openList("social.json", Feature.FeatureType.FACEBOOK_POSTS, FacebookPostListFragment.class);
        find(_activity, FacebookPostListFragment.class).getListView().performItemClick(null, 0, 0);
        // The wait also needs the fragment's view, because requireView throws until that view has
        // been created.
        AppRunner.idleUntil(() -> find(_activity, FacebookPostFragment.class) != null && find(_activity, FacebookPostFragment.class).getView() != null);
        View detail = find(_activity, FacebookPostFragment.class).requireView();

        // Position 0 is the photo post, so its content image opens the full-screen viewer.
        detail.findViewById(R.id.facebookPostContentImage).performClick();
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // exactly once and in order.
        Intent viewer = shadowOf(_activity).getNextStartedActivity();
        assertEquals(FullscreenFragmentContainerActivity.class.getName(), viewer.getComponent().getClassName());
        // The image URI travels inside a bundle extra that holds the fragment's arguments.
        assertEquals(Uri.parse("http://localhost:8089/social/concert.jpg"),
                viewer.getBundleExtra("com.quavaren.wallaby.fragmentArgs").getParcelable("com.quavaren.wallaby.imageUri"));

        // Android grants the manifest's INTERNET permission at install; Robolectric leaves that to the test.
        shadowOf(_activity.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // The share button starts Facebook's activity with the post's link among the parameters of
        // its method arguments.
        detail.findViewById(R.id.facebookPostShareButton).performClick();
        Intent share = shadowOf(_activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("https://www.facebook.com/examplestation/photos/401",
                share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));
    }

    @Test
    public void instagramListsNothingWhenItsServiceRefusesTheToken() {
        // social-wrong.json holds credentials the service refuses; openList still returns, because
        // it also waits for the empty text, and the list has zero rows.
        assertEquals(0, openList("social-wrong.json", Feature.FeatureType.INSTAGRAM, InstagramListFragment.class).getCount());
    }

    @Test
    public void soundCloudListsNothingWhenItsServiceRefusesTheClientId() {
        // Same as the Instagram case: a refused client id leaves the list empty and openList
        // returns on the shown empty text.
        assertEquals(0, openList("social-wrong.json", Feature.FeatureType.SOUNDCLOUD, SoundCloudFragment.class).getCount());
    }

    @Test
    public void twitterListsTheTimelineAndHashtagTweetsWithoutRepliesUpToTheLimitAndOpensTheirLinksAndIntents() {
        // Tweets from both configured handles and the hashtag are merged into one list.
        ListAdapter list = openList("social.json", Feature.FeatureType.TWITTER_POSTS, TwitterPostListFragment.class);
        // Newest first from both handles; the reply 1005 is left out and 1002 falls past the limit of 3.
        assertEquals(Arrays.asList(1006L, 1004L, 1003L), Arrays.asList(((Status) list.getItem(0)).getId(),
                ((Status) list.getItem(1)).getId(), ((Status) list.getItem(2)).getId()));

        // Builds the first row with no view to recycle, as the list itself would.
        View item = list.getView(0, null, find(_activity, TwitterPostListFragment.class).getListView());
        // The status text is a Spanned because links are attached to it as URLSpans.
        Spanned text = (Spanned) ((TextView) item.findViewById(R.id.twitterItemStatus)).getText();
        assertEquals("Tonight at 8: #livemusic with @djmike example.fm/live", text.toString());
        List<String> links = new ArrayList<>();
        // Each link is recorded as its visible text plus its target URL, so one assertion covers
        // both.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + " " + span.getURL());
        }
        // Sorting gives a fixed order for the comparison: "#" sorts before "@", which sorts before
        // lowercase letters, so the hashtag, mention and web link come in that order.
        links.sort(null);
        assertEquals(Arrays.asList("#livemusic https://twitter.com/hashtag/livemusic", "@djmike https://twitter.com/djmike",
                "example.fm/live https://t.co/abc123"), links);

        // A second copy of the spans is sorted by position in the text, so index 0 is "#livemusic"
        // (the earliest) and index 2 is "example.fm/live" (the last).
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        // A hashtag link starts an activity with its twitter.com URL.
        spans[0].onClick(item);
        assertEquals("https://twitter.com/hashtag/livemusic", shadowOf(_activity).getNextStartedActivity().getDataString());
        // Reply, retweet and favorite each start a twitter.com intent URL carrying the first row's
        // tweet id, 1006.
        item.findViewById(R.id.twitterItemReplyButton).performClick();
        assertEquals("https://twitter.com/intent/tweet?in_reply_to=1006", shadowOf(_activity).getNextStartedActivity().getDataString());
        item.findViewById(R.id.twitterItemRetweetButton).performClick();
        assertEquals("https://twitter.com/intent/retweet?tweet_id=1006", shadowOf(_activity).getNextStartedActivity().getDataString());
        item.findViewById(R.id.twitterItemFavoriteButton).performClick();
        assertEquals("https://twitter.com/intent/like?tweet_id=1006", shadowOf(_activity).getNextStartedActivity().getDataString());
        // Links outside twitter.com open in the app.
        spans[2].onClick(item);
        // The web link opens WebLinkFragment inside the activity instead of starting another
        // activity.
        AppRunner.idleUntil(() -> find(_activity, WebLinkFragment.class) != null);
    }

    @Test
    public void twitterShowsTheEmptyListWhenItsServiceRefusesTheConsumer() {
        // A refused consumer leaves the Twitter list empty; openList returns on its shown empty
        // text.
        assertEquals(0, openList("social-wrong.json", Feature.FeatureType.TWITTER_POSTS, TwitterPostListFragment.class).getCount());
    }

    /** Opens the feature from the app's start and waits until its list shows items or the empty text. */
    private static ListAdapter openList(String config, Feature.FeatureType type, Class<? extends ListWithProgressFragment> fragmentClass) {
        // Must come before the activity is built, because the activity asks the server for its
        // config at start.
        ConfigServer.useAppConfig(config);
        // Assigned to a local as well as the static field because the lambdas below need an
        // effectively final variable.
        MainActivity activity = _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app config is loaded asynchronously; features can only be picked once it is set.
        AppRunner.idleUntil(() -> activity._appConfig != null);
        // Takes the first feature of the type from the loaded config and selects it as the menu
        // would.
        activity._appConfig.getFeaturesOfType(type).get(0).onSelected(activity, activity);
        // The wait ends on either outcome, rows in the adapter or the shown empty view, so the
        // same helper serves both the working and the refused configs.
        AppRunner.idleUntil(() -> find(activity, fragmentClass) != null
                && (find(activity, fragmentClass).getListView().getAdapter().getCount() > 0
                || find(activity, fragmentClass).requireView().findViewById(android.R.id.empty).isShown()));
        return find(activity, fragmentClass).getListView().getAdapter();
    }

    /**
     * Returns the first fragment of the given type that the activity's support fragment manager
     * holds, or null when there is none; only that manager's own fragments are searched, not child
     * fragments.
     */
    private static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
