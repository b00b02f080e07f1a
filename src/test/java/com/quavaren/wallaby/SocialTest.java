package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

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

    @Before
    public void setUp() throws Exception {
        AppRunner.startServer();
        instagram.InstagramApi.start();
        soundcloud.SoundCloudApi.start();
        ConfigServer.useAppConfig("social.json");
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void instagramListsTheConfiguredUsersAndTagsMediaNewestFirst() {
        ListAdapter list = openList(Feature.FeatureType.INSTAGRAM, InstagramListFragment.class);
        assertEquals(2, list.getCount());
        assertEquals("Concert night", ((InstagramItem) list.getItem(0)).getCaption());
        assertEquals("Studio morning", ((InstagramItem) list.getItem(1)).getCaption());
    }

    @Test
    public void soundCloudListsTheConfiguredPlaylistsStreamableTracksNewestFirst() {
        ListAdapter list = openList(Feature.FeatureType.SOUNDCLOUD, SoundCloudFragment.class);
        assertEquals(2, list.getCount());
        assertEquals("Evening Show", ((SoundCloudTrack) list.getItem(0)).getTitle());
        assertEquals("Morning Show", ((SoundCloudTrack) list.getItem(1)).getTitle());
    }

    private static ListAdapter openList(Feature.FeatureType type, Class<? extends ListWithProgressFragment> fragmentClass) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> activity._appConfig != null);
        activity._appConfig.getFeaturesOfType(type).get(0).onSelected(activity, activity);
        AppRunner.idleUntil(() -> find(activity, fragmentClass) != null
                && find(activity, fragmentClass).getListView().getAdapter().getCount() > 0);
        return find(activity, fragmentClass).getListView().getAdapter();
    }

    private static ListWithProgressFragment find(MainActivity activity, Class<? extends ListWithProgressFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (ListWithProgressFragment) fragment;
            }
        }
        return null;
    }
}
