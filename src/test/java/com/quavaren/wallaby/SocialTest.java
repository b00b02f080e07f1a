package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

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
import org.robolectric.annotation.ConscryptMode;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SocialTest {
    private static MainActivity _activity;

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        instagram.InstagramApi.start();
        soundcloud.SoundCloudApi.start();
        facebook.GraphApi.start();
        // Android creates the manifest's providers when the app starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class);
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void instagramListsTheConfiguredUsersAndTagsMediaNewestFirst() {
        ListAdapter list = openList("social.json", Feature.FeatureType.INSTAGRAM, InstagramListFragment.class);
        assertEquals(2, list.getCount());
        assertEquals("Concert night", ((InstagramItem) list.getItem(0)).getCaption());
        assertEquals("Studio morning", ((InstagramItem) list.getItem(1)).getCaption());
    }

    @Test
    public void soundCloudListsTheConfiguredPlaylistsStreamableTracksNewestFirst() {
        ListAdapter list = openList("social.json", Feature.FeatureType.SOUNDCLOUD, SoundCloudFragment.class);
        assertEquals(2, list.getCount());
        assertEquals("Evening Show", ((SoundCloudTrack) list.getItem(0)).getTitle());
        assertEquals("Morning Show", ((SoundCloudTrack) list.getItem(1)).getTitle());
    }

    @Test
    public void facebookListsTheConfiguredPagesPostsNewestFirstAndAPostOpensItsDetail() {
        ListAdapter list = openList("social.json", Feature.FeatureType.FACEBOOK_POSTS, FacebookPostListFragment.class);
        assertEquals(3, list.getCount());
        assertEquals("Concert tickets giveaway", ((FacebookPost) list.getItem(0)).getMessage());
        assertEquals("Weekend mix", ((FacebookPost) list.getItem(1)).getMessage());
        assertEquals("Morning show starts now", ((FacebookPost) list.getItem(2)).getMessage());

        find(_activity, FacebookPostListFragment.class).getListView().performItemClick(null, 2, 0);
        AppRunner.idleUntil(() -> find(_activity, FacebookPostFragment.class) != null);
        assertEquals("Morning show starts now", find(_activity, FacebookPostFragment.class).requireArguments()
                .<FacebookPost>getParcelable("com.quavaren.wallaby.POST").getMessage());
    }

    @Test
    public void instagramShowsTheEmptyTextWhenItsServiceRefusesTheToken() {
        assertEquals(0, openList("social-wrong.json", Feature.FeatureType.INSTAGRAM, InstagramListFragment.class).getCount());
    }

    @Test
    public void soundCloudShowsTheEmptyTextWhenItsServiceRefusesTheClientId() {
        assertEquals(0, openList("social-wrong.json", Feature.FeatureType.SOUNDCLOUD, SoundCloudFragment.class).getCount());
    }

    /** Opens the feature from the app's start and waits until its list shows items or the empty text. */
    private static ListAdapter openList(String config, Feature.FeatureType type, Class<? extends ListWithProgressFragment> fragmentClass) {
        ConfigServer.useAppConfig(config);
        MainActivity activity = _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> activity._appConfig != null);
        activity._appConfig.getFeaturesOfType(type).get(0).onSelected(activity, activity);
        AppRunner.idleUntil(() -> find(activity, fragmentClass) != null
                && (find(activity, fragmentClass).getListView().getAdapter().getCount() > 0
                || find(activity, fragmentClass).requireView().findViewById(android.R.id.empty).isShown()));
        return find(activity, fragmentClass).getListView().getAdapter();
    }

    private static <T extends Fragment> T find(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
