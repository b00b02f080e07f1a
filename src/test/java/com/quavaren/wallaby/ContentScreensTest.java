/*
 * Opens content features from content.json on a MainActivity started before each test, and follows
 * each through its screen. The features are a location directory searched by town, a podcast feed
 * whose episode is saved through DownloadService, and a sports ticker that scrolls through served
 * scores. The fourth is a weekly time feed, requested directly through the app's request queue.
 * AppRunner.feature gets a feature by id, and AppRunner.shown gets the fragment it puts on screen;
 * text reads a TextView's text. runUntil drives the looper by hand for the ticker, which keeps the
 * looper from ever going idle.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.TimeFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
    /**
     * Built afresh in setUp for each test, after the server starts and the config is chosen.
     */
    private MainActivity _activity;

    @Before
    public void setUp() {
        AppRunner.startServer();
        ConfigServer.useAppConfig("content.json");
        _activity = AppRunner.start();
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void theLocationDirectoryListsThePlacesNearASearchedTownAndGivesDirections() throws Exception {
        // The geocoder server must be running before the town search below is resolved.
        geocoder.GeocoderApi.start();
        AppRunner.feature(_activity, 70).onSelected(_activity, _activity);
        LocationDirectoryFragment directory = (LocationDirectoryFragment) AppRunner.shown(_activity);
        // Three locations load before any search. After the search, the list view holds two.
        AppRunner.idleUntil(() -> directory.getLocations() != null && directory.getLocations().size() == 3);

        EditText search = directory.requireView().findViewById(R.id.locationDirectorySearchField);
        search.setText("ann arbor");
        // IME_ACTION_SEARCH acts as the keyboard's search key. The field is then rewritten with
        // the resolved town name, which the wait checks.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.idleUntil(() -> search.getText().toString().equals("Ann Arbor, MI"));

        // The toggle brings up the child fragment tagged "list", whose RecyclerView holds the
        // places.
        directory.requireView().findViewById(R.id.locationDirectoryToggleButton).performClick();
        Fragment listFragment = directory.getChildFragmentManager().findFragmentByTag("list");
        RecyclerView list = listFragment.requireView().findViewById(R.id.locationDirectoryList);
        // Waiting for a holder at position 1 means the rows are laid out, not just counted.
        AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Depot Town Van", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.locationListItemName));
        // Tapping row 0 replaces the shown fragment with that place's detail screen.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Fragment detail = AppRunner.shown(_activity);
        assertEquals("Main Street Booth", text(detail.requireView(), R.id.locationDetailName));
        assertEquals("0.3 mi", text(detail.requireView(), R.id.locationDetailDistance));
        detail.requireView().findViewById(R.id.locationDetailDirectionsButton).performClick();
        Intent directions = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions intent carries the destination in the daddr query parameter, in the order
        // name, street, town.
        assertEquals("Main Street Booth, 300 S Main St, Ann Arbor, MI", directions.getData().getQueryParameter("daddr"));
    }

    @Test
    public void aPodcastEpisodeDownloadsThroughTheDownloadServiceAndIsListedAsDownloaded() throws Exception {
        // Marks external storage as mounted, because the download is saved to a file path taken
        // from the intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRunner.feature(_activity, 71).onSelected(_activity, _activity);
        AudioRssFeedFragment podcast = (AudioRssFeedFragment) AppRunner.shown(_activity);
        ListView list = podcast.getListView();
        AppRunner.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // getView builds row 0 afresh; its download button starts the download service.
        list.getAdapter().getView(0, null, list).findViewById(R.id.feedItemDownloadButton).performClick();

        // Android hands the started intent to the same DownloadService instance the list is bound to
        Application app = RuntimeEnvironment.getApplication();
        Intent download;
        // Other services may have been started earlier, so the loop skips intents until one
        // carries the SaveAs extra. If the queue runs out first, download is null and hasExtra
        // throws NullPointerException.
        do {
            download = shadowOf(app).getNextStartedService();
        } while (!download.hasExtra("com.quavaren.wallaby.SaveAs"));
        AtomicReference<DownloadService> service = new AtomicReference<>();
        // Binding with BIND_AUTO_CREATE returns a LocalBinder that hands back the service object.
        // The recorded intent is then passed to that object's onStartCommand by hand.
        app.bindService(new Intent(app, DownloadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service.set(((DownloadService.LocalBinder) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppRunner.idleUntil(() -> service.get() != null);
        service.get().onStartCommand(download, 0, 1);

        File saved = new File(download.getStringExtra("com.quavaren.wallaby.SaveAs"));
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The download is done once the service has no active downloads and the file exists. The
        // saved bytes are then compared with the served episode file.
        AppRunner.idleUntil(() -> service.get().getActiveDownloads().isEmpty() && saved.isFile());
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/data/content/episode2.mp3")), Files.readAllBytes(saved.toPath())));
        // A freshly built row must show the download button selected and visible, marking the
        // episode as downloaded.
        View button = list.getAdapter().getView(0, null, list).findViewById(R.id.feedItemDownloadButton);
        assertTrue(button.isSelected() && button.getVisibility() == View.VISIBLE);

        // The third feed button leaves only the downloaded episode in the list.
        podcast.requireView().findViewById(R.id.rssFeedButton3).performClick();
        AppRunner.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Episode 2: The coast road", ((FeedItem) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void theSportsTickerRunsThroughTheServedScores() throws Exception {
        AppRunner.feature(_activity, 72).onSelected(_activity, _activity);
        AtomicReference<View> ticker = new AtomicReference<>();
        // The ticker fragment may not be shown yet, so each step looks it up again and waits for a
        // non-empty title.
        runUntil(() -> {
            Fragment shown = _activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
            ticker.set(shown instanceof SportsTickerFragment ? shown.getView() : null);
            return ticker.get() != null && text(ticker.get(), R.id.sportsTickerTitle).length() > 0;
        });
        assertEquals("Basketball", text(ticker.get(), R.id.sportsTickerTitle));
        assertEquals("CHI 98 DET 101 Final", text(ticker.get(), R.id.sportsTickerText));

        // Keeps running until the ticker has moved on to the NHL entry.
        runUntil(() -> text(ticker.get(), R.id.sportsTickerTitle).equals("NHL"));
        assertEquals("BOS at DET, 7:30 PM 12/11", text(ticker.get(), R.id.sportsTickerText));
    }

    @Test
    public void aWeeklyTimeFeedPlacesShowsOnTheirDaysInStartOrderAndRunsLateShowsPastMidnight() {
        // The feed's request goes straight onto the app's request queue, so the parsed list is
        // checked without any screen. Any error fails the test.
        TimeFeed week = (TimeFeed) AppRunner.feature(_activity, 73);
        AtomicReference<List<TimeItem>> answer = new AtomicReference<>();
        ((WallabyCommonApplication) RuntimeEnvironment.getApplication()).getRequestQueue()
                .add(week.getFeedRequest(answer::set, error -> fail(error.toString())));
        AppRunner.idleUntil(() -> answer.get() != null);
        List<TimeItem> shows = answer.get();
        assertEquals(3, shows.size()); // "soon" is no time: left out
        assertEquals("Gospel Hour", shows.get(0).getTitle());
        assertEquals("Morning Drive", shows.get(1).getTitle());
        assertEquals("Late Set", shows.get(2).getTitle());
        Calendar gospel = Calendar.getInstance();
        gospel.setTime(shows.get(0).getStartTime());
        assertEquals(Calendar.SUNDAY, gospel.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, gospel.get(Calendar.HOUR_OF_DAY));
        // Four hours in milliseconds is 4 * 3600000 = 14,400,000. A late show therefore keeps its
        // full length even though it ends past midnight.
        assertEquals(4 * 3600000L, shows.get(2).getStopTime().getTime() - shows.get(2).getStartTime().getTime());
    }

    /**
     * Runs the main looper and draws a frame while the clock moves on in 50 ms steps, a bounded number of tasks a
     * step: the ticker re-posts itself at once until a frame's scroll reaches its end, so idle() would never return.
     */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View screen = _activity.getWindow().getDecorView();
        // An offscreen 480 x 800 bitmap to draw into, because Robolectric never draws the window
        // by itself.
        Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // At most 2000 steps of 50 ms each, about 100 s of app time, before the wait fails.
        for (int step = 0; step < 2000; step++) {
            screen.draw(frame);
            for (int task = 0; task < 50; task++) {
                looper.runOneTask();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // Moves the clock 50 ms past uptime so posts delayed by that much come due. The short
            // real sleep gives background threads time to run.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 50);
            Thread.sleep(5);
        }
        fail("timed out waiting");
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the view with that id is not a TextView, and
        // NullPointerException if no such view exists.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
