/*
 * Launches VideoPlayerActivity under Robolectric with a video URI and a button label. Through the
 * VideoView shadow it checks that the URI was set and playback started. It then checks that
 * clicking the button sets RESULT_FIRST_USER and finishes the activity.
 */
package com.talvetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.VideoView;

import com.talvetix.webactivity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheGivenVideoAndItsButtonReturnsFirstUser() {
        // The video comes from the intent's data and the label from the com.talvetix.BUTTON_TEXT
        // extra; the explicit class makes the intent target this activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8089/ads/preroll.mp4"),
                RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("com.talvetix.BUTTON_TEXT", "Get the offer");
        // setup() drives create, start, postCreate, resume and visible, so the views and the
        // playback state exist before the assertions.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals("http://localhost:8089/ads/preroll.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        Button button = activity.findViewById(R.id.videoButton);
        assertEquals("Get the offer", button.getText().toString());
        button.performClick();
        // The shadow keeps the result code that was set before finish.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
