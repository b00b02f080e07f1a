/*
 * Exercises the record media screen with a photo: the camera chooser, the FileProvider uri the
 * camera must write to, the list reloaded from storage, the fullscreen viewer and the mail intent.
 * A MediaScannerConnection shadow answers each scan at once, so the fragment's work that waits on
 * the scan can finish under Robolectric.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordMediaFragmentTest.MediaScanner.class)
public class RecordMediaFragmentTest {

    /**
     * Test support standing in for the system's media scanner (Robolectric's never answers): a file in the app's
     * own storage is scanned without entering the media store, so the answer carries no uri.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        /**
         * Calls back synchronously, once per path and in order, with a null uri. mimeTypes is
         * ignored, and paths must not be null.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, null);
            }
        }
    }

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    /**
     * Selects the feature and drains the looper so the fragment is attached, then returns its
     * list.
     */
    private static RecyclerView open(MainActivity activity) {
        AppRunner.feature(activity, Feature.FeatureType.RECORD_MEDIA).onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
        return fragment.requireView().findViewById(R.id.recordMediaList);
    }

    @Test
    public void aPhotoFromTheCameraIsStoredListedViewedAndMailed() throws Exception {
        // Reports a camera to the package manager so the screen offers capture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity activity = AppRunner.start();
        RecyclerView list = open(activity);

        ((View) list.getParent()).findViewById(R.id.button_record_media_camera).performClick();
        // The camera is started for a result through a chooser: photo capture is its main intent
        // and video capture its first initial intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent photo = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent video = (Intent) request.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // Video capture is capped at 30 seconds.
        assertEquals(30, video.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        // the camera writes its photo where the app's FileProvider uri points, and answers OK without data
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri must use the app's FileProvider authority with "pictures" as its first
        // path segment.
        assertEquals("com.quavaren.ktuz.fileprovider", output.getAuthority());
        assertEquals("pictures", output.getPathSegments().get(0));
        // Writes the photo into the external pictures directory under the uri's last segment, the
        // file the test expects that uri to name. REPLACE_EXISTING lets the copy succeed even if
        // the file already exists.
        Files.copy(Paths.get("stubs/server/data/record/photo.jpg"), Paths.get(activity.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES).getPath(), output.getLastPathSegment()), REPLACE_EXISTING);
        // Answers OK with no data intent, as the comment above describes for a camera given
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 1);

        RecyclerView reopened = open(activity); // the list comes back from the app's store
        AppRunner.idleUntil(() -> reopened.getAdapter().getItemCount() == 1);
        // Lets the list lay out its row before getChildAt(0) is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View item = reopened.getChildAt(0);

        item.findViewById(R.id.image_record_item).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        // Tapping the image opens the fullscreen container activity. Its fragment arguments come
        // in a bundle extra that holds the same uri.
        assertEquals(FullscreenFragmentContainerActivity.class.getName(), viewer.getComponent().getClassName());
        Bundle args = viewer.getBundleExtra("com.quavaren.wallaby.fragmentArgs");
        assertEquals(output, args.getParcelable("com.quavaren.wallaby.imageUri"));

        item.findViewById(R.id.button_record_media_item_send).performClick();
        // The send intent arrives wrapped in an outer intent and carries the photo uri as its
        // stream.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("image/jpeg", mail.getType());
        assertEquals("My photo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(output, mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
