/*
 * Exercises the record audio screen: recording into a file, listing it with its length, previewing
 * it through the media service, mailing it as a FileProvider uri and deleting it with a swipe. A
 * second test walks the permission flow when the microphone is not granted. Because Robolectric's
 * recorder writes nothing, record copies a served sound into its output path, and the media player
 * reports every file as 3 s long. The helpers drive the main looper and touch events by hand, so
 * the fragment's posted work runs only at the points the test chooses.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
public class RecordAudioFragmentTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
        // the platform's MediaPlayer reads each recording's length: here every recording lasts 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    // Selects the feature and drains the main looper so the fragment transaction commits. It then
    // returns whatever fragment fills the fullscreen container.
    private static Fragment open(MainActivity activity) {
        AppRunner.feature(activity, Feature.FeatureType.RECORD_AUDIO).onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
    }

    /** Taps record; the microphone (Robolectric's recorder writes nothing) leaves the served sound in the file. */
    private static File record(Fragment fragment) throws Exception {
        fragment.requireView().findViewById(R.id.button_record_audio_record).performClick();
        // Reads the fragment's private recorder field reflectively, after the click that starts
        // recording.
        MediaRecorder recorder = ReflectionHelpers.getField(fragment, "_mediaRecorder");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaRecorder shadow = shadowOf(recorder);
        // The recorder must already be recording from the microphone before the sound is copied
        // in.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        // Files.copy without options fails if the target exists, so this works only because the
        // recorder created no file.
        Files.copy(Paths.get("stubs/server/data/record/shout.mp3"), Paths.get(shadow.getOutputPath()));
        return new File(shadow.getOutputPath());
    }

    @Test
    public void aRecordingIsListedPlaysIsMailedAndIsDeletedBySwiping() throws Exception {
        // Granted up front so the first tap records at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = AppRunner.start();
        Fragment fragment = open(activity);
        RecyclerView list = fragment.requireView().findViewById(R.id.recordAudioList);

        File recording = record(fragment);
        TextView countdown = fragment.requireView().findViewById(R.id.recordAudioStatus);
        // Right after recording starts, the status shows the full 30 s still available.
        assertEquals("30", countdown.getText().toString());
        // A second tap stops recording, and the list then gains the file.
        fragment.requireView().findViewById(R.id.button_record_audio_record).performClick();
        AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Lets the RecyclerView lay out its row before getChildAt(0) is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View item = list.getChildAt(0);
        // The 3000 ms reported by the media info provider in setUp is shown as "3 sec".
        assertEquals("3 sec", ((TextView) item.findViewById(R.id.recordAudioItemDuration)).getText().toString());

        MediaControllerCompat session = AudioPlayerTest.sessionOfMediaService();
        item.findViewById(R.id.button_record_audio_item_preview).performClick();
        // The preview plays through the media service. The test first waits for the session title
        // to become the recording's, then waits for its playback state to reach stopped.
        AppRunner.runClockUntil(() -> session.getMetadata() != null && "Recorded Audio".equals(
                session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        AppRunner.runClockUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED);

        item.findViewById(R.id.button_record_audio_item_send).performClick();
        // The send intent arrives wrapped, so it is read from the outer intent's EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("audio/mp4", mail.getType());
        assertEquals("studio@radio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The expected uri is built from the recording's folder name: whatever follows
        // "RecordAudioFiles", lower-cased, after "recordings_". For a folder named
        // RecordAudioFilesX, the segment would be recordings_x, followed by the file name.
        assertEquals("content://com.quavaren.ktuz.fileprovider/recordings_" + recording.getParentFile().getName()
                .substring("RecordAudioFiles".length()).toLowerCase() + "/" + recording.getName(),
                mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        swipeLeft(list);
        // Removing the row must also delete the file from disk, which the next line checks.
        AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertFalse(recording.exists());
    }

    @Test
    public void withoutTheMicrophonePermissionRecordAsksAndADenialShowsTheSettingsLink() throws Exception {
        // No permission is granted in this test, so the first tap triggers the request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppRunner.idleUntil(() -> activity._appConfig != null);
        Fragment fragment = open(activity);
        View button = fragment.requireView().findViewById(R.id.button_record_audio_record);

        button.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered, and the activity is then paused and resumed before the message
        // is looked for.
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ContainersTest.shows(activity.getWindow().getDecorView(),
                activity.getString(R.string.feature_record_audio_no_permission_short, activity.getString(R.string.app_name))));
        // After a denial the record button is left unselected.
        assertFalse(button.isSelected());

        button.performClick();
        // Granting in the shadow before answering means permission checks made after the answer
        // also pass, matching the delivered result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isSelected());
    }

    /** The system's permission dialog answers the app's last request as the framework delivers it. */
    private static void answerPermission(MainActivity activity, int result) {
        // Requires an earlier permission request, because it answers the latest one.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Sends one result entry, matching the single permission this test requests.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Delivers the answer as an activity result under the framework's internal
        // permission-request key, the route a real dialog's answer takes.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    /** A finger swiping the row to the left across the list. */
    private static void swipeLeft(RecyclerView list) {
        // Lets the list finish layout before the row's position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View item = list.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // Touches at the vertical middle of the first row.
        float y = item.getTop() + item.getHeight() / 2f;
        int width = list.getWidth();
        // Goes down 10 px inside the right edge, then moves in 10 px steps 10 ms apart down to x =
        // 0. With a width of 1000, the finger goes down at 990 and then moves to 980, 970 … 0,
        // which is 99 moves.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width - 10, y, 0));
        for (int x = width - 20; x >= 0; x -= 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, y, 0));
        // A second of idle time after lifting lets the swipe's animation and the row's removal
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
