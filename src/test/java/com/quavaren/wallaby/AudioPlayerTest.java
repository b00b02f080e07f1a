/*
 * Plays the configured stream through the app's MediaService and checks what three places show:
 * the media session, the player screen and the playback notification. Each test builds
 * MainActivity and waits for its app config and play button. It then gets a MediaControllerCompat
 * on the service's session token and runs the clock until the session reaches the awaited state.
 * That state is metadata with the ICY title, an "error" in the playback state's extras, or art
 * links taken from the iTunes search or TuneGenie. sessionOfMediaService is package-visible, and
 * AudioPlayerAdsTest uses it too. The server starts before each test, and the config choice is
 * cleared after it.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import itunes.ITunesSearch;
import server.ConfigServer;
import tunegenie.TuneGenieApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Controller.class, MediaSessionRelay.Controls.class})
public class AudioPlayerTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void playingTheServedStreamShowsItsIcyTitleAndStopStopsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both the app config field and the play button must exist before the session is fetched
        // and the button clicked.
        AppRunner.idleUntil(() -> activity._appConfig != null && activity.findViewById(R.id.audioPlayerPlayButton) != null);
        MediaControllerCompat session = sessionOfMediaService();

        TextView display = activity.findViewById(R.id.audioPlayerTextView);
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        // the stand-in stream changes its title every second, so the title is awaited where the listener sees it
        AppRunner.runClockUntil(() -> session.getMetadata() != null
                && "Get Lucky".equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                && display.getText().toString().contains("Get Lucky"));
        // The artist is read only after the awaited title is seen, so both come from the same
        // metadata update.
        assertEquals("Daft Punk", session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // A second click on the same play button stops playback, which the session confirms with
        // STATE_STOPPED.
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        AppRunner.runClockUntil(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void aStreamThatIsNotThereEndsInTheStoppedScreenWithTheSourceError() {
        // The config is switched before the activity is built, so the app loads stream-gone.json
        // from the start.
        ConfigServer.useAppConfig("stream-gone.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> activity._appConfig != null && activity.findViewById(R.id.audioPlayerPlayButton) != null);
        MediaControllerCompat session = sessionOfMediaService();

        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        // The playback state and its extras can both be null until the service publishes a state,
        // so each is checked before looking for the "error" key.
        AppRunner.runClockUntil(() -> session.getPlaybackState() != null && session.getPlaybackState().getExtras() != null
                && session.getPlaybackState().getExtras().containsKey("error"));
        MediaServiceError error = session.getPlaybackState().getExtras().getParcelable("error");
        // The error's toString is also the assert message, so a failure prints the whole error.
        assertTrue(error.toString(), error.toString().startsWith("Source Error: http://localhost:8089/stream/gone.mp3"));
        assertTrue(error.toString(), error.toString().contains("Response code: 404"));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, session.getPlaybackState().getState());
        // After the error the play button is no longer selected, and the text falls back to its
        // idle prompt.
        assertFalse(activity.findViewById(R.id.audioPlayerPlayButton).isSelected());
        assertEquals("Tap to listen", ((TextView) activity.findViewById(R.id.audioPlayerTextView)).getText().toString());
    }

    @Test
    public void aStreamWithAlbumArtShowsItsIcyTitleWithTheArtFoundForIt() throws IOException {
        // Both art lookup servers start before the activity exists, so they are already up when
        // the first title arrives.
        ITunesSearch.start();
        TuneGenieApi.start();
        ConfigServer.useAppConfig("stream-art.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> activity._appConfig != null && activity.findViewById(R.id.audioPlayerPlayButton) != null);
        MediaControllerCompat session = sessionOfMediaService();
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));

        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        // the iTunes search holds "Get Lucky" (its 100x100 art link asked for at 600x600)
        String iTunesArt = "http://ax.phobos.apple.com.edgesuite.net/image/1002/600x600bb.png";
        // The expected colour is read from the same picture the app loads, because the
        // notification only holds a bitmap, not its link.
        int iTunesColour = colourOf(iTunesArt);
        // Moving on requires all three to agree: the screen, the session and the notification.
        // runClockUntil keeps time moving, so the stream's title changes along the way.
        AppRunner.runClockUntil(() -> screenShows(activity, "Daft Punk - Get Lucky", iTunesArt)
                && shows(session, notifications, "Get Lucky", iTunesArt, iTunesColour));
        // it lacks "Hello", whose art the service then gets from TuneGenie
        String tuneGenieArt = "http://api.tunegenie.com/artwork/ktuz/adele/hello.png";
        int tuneGenieColour = colourOf(tuneGenieArt);
        AppRunner.runClockUntil(() -> screenShows(activity, "Adele - Hello", tuneGenieArt)
                && shows(session, notifications, "Hello", tuneGenieArt, tuneGenieColour));
    }

    // Compares the player text with "artist - title", and the image view's private mUrl field with
    // the art link. The check therefore does not wait for the picture to be drawn.
    private static boolean screenShows(MainActivity activity, String text, String artUrl) {
        return text.equals(((TextView) activity.findViewById(R.id.audioPlayerTextView)).getText().toString())
                && artUrl.equals(ReflectionHelpers.getField(activity.findViewById(R.id.audioPlayerImage), "mUrl"));
    }

    /** Whether the session holds the title and art link, and the notification shows that title and art (by its colour). */
    private static boolean shows(MediaControllerCompat session, ShadowNotificationManager notifications, String title,
                                 String artUrl, int artColour) {
        // Null until a notification with id 2 is posted; the check below allows for that and
        // simply returns false.
        Notification notification = notifications.getNotification(2);
        // The large icon is matched by its pixel at (1, 1) against colourOf's result. This works
        // only because each test picture is a single colour.
        return session.getMetadata() != null
                && artUrl.equals(session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ART_URI))
                && notification != null && title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                && notification.getLargeIcon() != null && notification.getLargeIcon().getBitmap().getPixel(1, 1) == artColour;
    }

    /** The colour of the (one-coloured) picture at url. */
    private static int colourOf(String url) {
        try {
            // ImageIO fetches the picture over HTTP in the plain JVM, apart from the app's own
            // image loading, and samples the same pixel (1, 1) that shows checks.
            return ImageIO.read(new URL(url)).getRGB(1, 1);
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so callers need no throws clause for this
            // helper.
            throw new IllegalStateException(e);
        }
    }

    /** The session of the MediaService the app binds to. */
    static MediaControllerCompat sessionOfMediaService() {
        // Builds a new controller on each call, from the service's media token and the Robolectric
        // application context.
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), mediaService().getMediaToken());
    }

    /** Hands the MediaService the app binds to the intents the app started it with (Robolectric only records them). */
    static void deliverStartedIntents() {
        // Robolectric records startService calls instead of running them. This loop drains the
        // application's started-service queue and hands each intent aimed at MediaService to
        // onStartCommand with start id 1. Intents for other services are taken off the queue
        // without being handled.
        MediaService service = mediaService();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (MediaService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private static MediaService mediaService() {
        return AppRunner.service(MediaService.class);
    }
}
