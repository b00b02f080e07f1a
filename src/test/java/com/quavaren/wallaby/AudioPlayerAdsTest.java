/*
 * Checks how ad cue points in the stream reach the audio player screen. The test starts
 * MainActivity and plays until the media session reports STATE_PLAYING. It then feeds cue bundles
 * straight into the service's TritonPlayer, read from the private _tritonPlayer field. A cue with
 * custom_scast_1 must put an AdManagerAdView, with the stream-sync unit and the medium-rectangle
 * size, into the player's DFP container. A bare ad cue must reach the Triton banner, whose
 * no-inventory error is seen in the captured log. Here the config is chosen before the server
 * starts, and it is cleared after each test.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.quavaren.media.service.MediaService;
import com.tritondigital.player.TritonPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
public class AudioPlayerAdsTest {

    @Before
    public void setUp() {
        ConfigServer.useAppConfig("ads-stream.json");
        AppRunner.startServer();
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void tritonAdCuePointsLoadTheirDfpPageOrTheTritonBannersInThePlayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The play button exists only once the player screen is built, so the click waits for it.
        AppRunner.idleUntil(() -> activity.findViewById(R.id.audioPlayerPlayButton) != null);
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        MediaControllerCompat session = AudioPlayerTest.sessionOfMediaService();
        // Waiting for STATE_PLAYING means the service and its player are running before the
        // private field is read below.
        AppRunner.runClockUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        // the station's stream carries an ad cue point whose custom_scast_1 links the DFP page of the ad
        Bundle cuePoint = new Bundle();
        cuePoint.putString("cue_type", "ad");
        cuePoint.putString("custom_scast_1", "http://localhost:8089/ads-stream/cue.html");
        TritonPlayer player = ReflectionHelpers.getField(AppRunner.service(MediaService.class), "_tritonPlayer");
        player.receiveCuePoint(cuePoint);

        // The container's first child is read straight after the cue, so the cue must add the ad
        // view synchronously. Its unit id is set later, hence the wait on the next line.
        AdManagerAdView ad = (AdManagerAdView) ((FrameLayout) activity.findViewById(R.id.audioPlayerDfpAdContainer)).getChildAt(0);
        AppRunner.idleUntil(() -> "/1234/ktuz/stream_sync".equals(ad.getAdUnitId()));
        assertArrayEquals(new AdSize[] {AdSize.MEDIUM_RECTANGLE}, ad.getAdSizes());

        // an ad cue point without a DFP page rides in the playback state to the player's synced Triton banner,
        // which the ad stand-in answers with no inventory
        Bundle tritonCuePoint = new Bundle();
        tritonCuePoint.putString("cue_type", "ad");
        player.receiveCuePoint(tritonCuePoint);
        // The banner result is only visible as an AudioPlayerFragment log line, so the test polls
        // Robolectric's captured log for that exact message.
        AppRunner.idleUntil(() -> ShadowLog.getLogsForTag("AudioPlayerFragment").stream()
                .anyMatch(log -> log.msg.equals("onBannerError: banner - No inventory")));
    }
}
