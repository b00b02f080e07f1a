package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.talvetix.activity.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class PrerollManagerTest {
    private static final String STREAM = "http://localhost:8089/media/live.mp3";

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void theXmlFeedPrerollPlaysItsVideoBeforeTheStream() {
        // With ads.json the preroll plays only on WiFi, so WiFi is made the active network before
        // the app starts.
        ConfigServer.useAppConfig("ads.json");
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onPlayClick needs the player fragment, which appears only once the config has loaded.
        AppRunner.idleUntil(() -> player(activity) != null && player(activity).isResumed());
        player(activity).onPlayClick();

        ShadowActivity shadow = shadowOf(activity);
        AppRunner.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent video = shadow.getNextStartedActivityForResult().intent;
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://localhost:8089/ads/preroll.mp4", video.getDataString());
        assertEquals("Get the offer", video.getStringExtra("com.talvetix.BUTTON_TEXT"));
        // The stream waits for the video's result.
        assertFalse(streamStarted());

        // RESULT_OK from the video player is what lets the stream start.
        shadow.receiveResult(video, Activity.RESULT_OK, null);
        AppRunner.idleUntil(PrerollManagerTest::streamStarted);
    }

    @Test
    public void dfpSplashAndPrerollAdsGoThroughTheImaSdkWhichAnswersNoFill() {
        ConfigServer.useAppConfig("ads-dfp.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The splash ad is started before the player exists, so the first activity for result is
        // the splash video.
        AppRunner.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        playDfpAd(shadow, "https://pubads.g.doubleclick.net/gampad/ads?iu=/6062/ktuz_splash&sz=640x480&output=vast");
        assertTrue(activity.isSplashAdComplete(null));

        AppRunner.idleUntil(() -> player(activity) != null && player(activity).isResumed());
        player(activity).onPlayClick();
        AppRunner.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        assertFalse(streamStarted());
        playDfpAd(shadow, "https://pubads.g.doubleclick.net/gampad/ads?iu=/6062/ktuz_preroll&sz=640x480&output=vast");
        AppRunner.idleUntil(PrerollManagerTest::streamStarted);
    }

    /**
     * Runs the real video activity with the app's intent. In the test environment the IMA SDK
     * answers no fill, so the activity logs the error and finishes by itself. Its result code then
     * goes back to the app.
     */
    private static void playDfpAd(ShadowActivity shadow, String tagUrl) {
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        AppRunner.idleUntil(video::isFinishing);
        assertTrue(ShadowLog.getLogsForTag("VideoPlayerActivity").stream()
                .anyMatch(log -> log.msg.equals("DFP video ad error: No fill for " + tagUrl)));
        shadow.receiveResult(intent, shadowOf(video).getResultCode(), null);
    }

    @Test
    public void aWifiOnlyPrerollIsSkippedOnMobileData() {
        ConfigServer.useAppConfig("ads.json");
        // Same ads.json as the WiFi test; only the network type differs.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> player(activity) != null && player(activity).isResumed());
        player(activity).onPlayClick();

        AppRunner.idleUntil(PrerollManagerTest::streamStarted);
        // No video activity was started at all.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theVoiceAdPrerollAnswersNoAdAndTheStreamStarts() {
        ConfigServer.useAppConfig("ads-voice.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> player(activity) != null && player(activity).isResumed());
        player(activity).onPlayClick();

        AppRunner.idleUntil(PrerollManagerTest::streamStarted);
        // The voice ad answers no ad, yet its completion still reports success.
        assertTrue(ShadowLog.getLogsForTag("AudioPlayerFragment").stream()
                .anyMatch(log -> log.msg.equals("onPelrorioComplete success = true")));
    }

    @Test
    public void theXmlFeedGivesEachItemOnceWithItsLinksAndRedirect() {
        List<String> calls = new ArrayList<>();
        PrerollManager.PrerollListener listener = recorder(calls, true);
        RequestQueue queue = ((WallabyCommonApplication) RuntimeEnvironment.getApplication()).getRequestQueue();
        // Type 5 reads an XML feed. Each setting names the element holding that field in a feed
        // item. The redirect flag counts as set when the element reads "yes".
        Preroll feed = preroll(104, 5, 0, "\"feed_url\":\"http://localhost:8089/ads/prerolls-mixed.xml\",\"item_name\":\"preroll\","
                + "\"video_link\":{\"node_name\":\"video\"},\"web_text\":{\"node_name\":\"text\"},\"web_link\":{\"node_name\":\"link\"},"
                + "\"audio_link\":{\"node_name\":\"audio\"},\"image_link\":{\"node_name\":\"image\"},"
                + "\"redirect\":{\"node_name\":\"external\"},\"redirect_yes\":\"yes\"");
        PrerollManager.doPreroll(feed, queue, listener);
        AppRunner.idleUntil(() -> calls.size() == 1);
        // Nothing is idled after this call, so the second item must come without a second fetch.
        PrerollManager.doPreroll(feed, queue, listener);
        // The order in which the feed's items are handed out is not fixed, so the calls are sorted
        // before comparing.
        Collections.sort(calls);
        assertEquals(Arrays.asList(
                "playAudioPreroll[http://localhost:8089/ads/spot.mp3, http://localhost:8089/ads/splash.png, null, true]",
                "playVideoWithLinkPreroll[http://localhost:8089/ads/preroll.mp4, http://localhost:8089/ads/offer.html, Get the offer, true]"),
                calls);
    }

    @Test
    public void aPrerollIsDueEveryTimeOnceOrNotAgainWithinItsLimitInMinutes() {
        List<String> calls = new ArrayList<>();
        PrerollManager.PrerollListener listener = recorder(calls, false);

        // Limit 0 plays every time, -1 only once, and 5 not again within 5 minutes. Two rounds of
        // 101 and 102 give: play, play, play, no preroll.
        for (int i = 0; i < 2; i++) {
            // An audio preroll needs no request, so there is no queue.
            PrerollManager.doPreroll(audioPreroll(101, 0), null, listener);
            PrerollManager.doPreroll(audioPreroll(102, -1), null, listener);
        }
        assertEquals(Arrays.asList("playAudioPreroll", "playAudioPreroll", "playAudioPreroll", "playNoPreroll"), calls);

        calls.clear();
        PrerollManager.doPreroll(audioPreroll(103, 5), null, listener);
        // Right after the first play, so still within the 5-minute limit.
        PrerollManager.doPreroll(audioPreroll(103, 5), null, listener);
        assertEquals(Arrays.asList("playAudioPreroll", "playNoPreroll"), calls);
    }

    private static Preroll audioPreroll(int id, int limit) {
        return preroll(id, 1, limit, "\"audio_link\":\"http://localhost:8089/ads/spot.mp3\"");
    }

    /**
     * Wraps the preroll in a stream's JSON and takes it back out. settings is the raw inner text
     * of the settings object.
     */
    private static Preroll preroll(int id, int type, int limit, String settings) {
        return new Stream(JsonParser.parseString("{\"id\":1,\"preroll\":{\"id\":" + id + ",\"type\":" + type + ",\"limit\":"
                + limit + ",\"settings\":{" + settings + "}}}").getAsJsonObject()).getPreroll();
    }

    /**
     * Records every listener method by name, with its arguments when asked, as in
     * "playAudioPreroll[url, image, null, true]".
     */
    private PrerollManager.PrerollListener recorder(List<String> calls, boolean withArguments) {
        return (PrerollManager.PrerollListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PrerollManager.PrerollListener.class},
                (proxy, method, args) -> calls.add(method.getName() + (withArguments ? Arrays.toString(args) : "")));
    }

    private static void setActiveNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Subtype 0, available, and connected in both states.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private static boolean streamStarted() {
        // the player hands the stream to the media service through AudioManager, which logs the command
        return ShadowLog.getLogsForTag("AudioManager").stream().anyMatch(log -> log.msg.equals("playStream execute " + STREAM));
    }

    private static AudioPlayerFragment player(MainActivity activity) {
        return find(activity.getSupportFragmentManager());
    }

    /**
     * Depth-first through child fragment managers; returns null until the player fragment exists.
     */
    private static AudioPlayerFragment find(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            AudioPlayerFragment found = fragment instanceof AudioPlayerFragment ? (AudioPlayerFragment) fragment
                    : find(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
