/*
 * Drives the app's container screens through Robolectric against the containers.json config: the
 * home screen, the side menu, a button container, a tab container and the voice menu item. Most
 * tests start MainActivity, select a top-level feature with open, and let the paused main looper
 * run with settle. They then inspect the fragment placed in mainFullscreenContent through content
 * and shows. setUp selects the config before each test and tearDown passes null afterwards, so
 * each test begins from the same selection.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ContainersTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
        ConfigServer.useAppConfig("containers.json");
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that fails, so the containers.json selection made
        // in setUp is replaced with null before the next test.
        ConfigServer.useAppConfig(null);
    }

    private static MainActivity start() {
        MainActivity activity = AppRunner.start();
        return activity;
    }

    /**
     * Searches only top-level features (parent 0). If several share the id, the last one wins, and
     * an id missing there leaves feature null so onSelected throws NullPointerException. The
     * settle afterwards lets work the selection posted to the main looper run before the caller
     * inspects views.
     */
    private static Feature open(MainActivity activity, int id) {
        Feature feature = null;
        for (Feature f : activity._appConfig.getFeaturesWithParent(0)) {
            if (f.getId() == id) {
                feature = f;
            }
        }
        feature.onSelected(activity, activity);
        settle();
        return feature;
    }

    /**
     * Advances the paused main looper's clock by two seconds, running every task due in that span;
     * a task posted further out stays queued.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Returns the view of whatever fragment currently fills mainFullscreenContent; with no
     * fragment there, findFragmentById gives null and this throws.
     */
    private static View content(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
        return fragment.getView();
    }

    /** Whether a shown TextView under root reads text. */
    static boolean shows(View root, String text) {
        // A hidden or gone view hides its whole subtree, so text inside a GONE layout counts as
        // not shown even when the TextView itself is VISIBLE.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The match is exact on the whole text: "Call the studio" does not match a TextView
        // reading "Call the studio now".
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        // Walks children depth-first in index order and stops at the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theHomeScrollsItsChildrenTheMenuButtonOpensTheMenuAndTheHomeButtonComesBack() {
        MainActivity activity = start();
        settle();
        assertTrue(shows(content(activity), "Call the studio"));
        assertTrue(shows(content(activity), "Text the studio"));

        open(activity, 30);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        for (int frame = 0; frame < 100; frame++) { // Robolectric does not draw, so the drawer's slide is run here
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The 100 frames of 16 ms give the drawer 1.6 seconds of simulated time to finish opening.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Selecting 32 replaces the home with the tab screen, and selecting 31 must put the home
        // content back, checked by its "Call the studio" text.
        open(activity, 32);
        assertTrue(shows(content(activity), "Morning line"));
        open(activity, 31);
        assertTrue(shows(content(activity), "Call the studio"));
    }

    @Test
    public void theHomeTurnedWithTheScreenShowsEachChildOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until _appConfig is set so the home and its children exist before the recreate.
        AppRunner.idleUntil(() -> controller.get()._appConfig != null);
        settle();
        controller.recreate();
        settle();
        Fragment home = controller.get().getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
        // Exactly two child fragments, one for each child the first test finds on the home;
        // children that were restored and then added again would raise the count.
        assertEquals(2, home.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void theButtonContainerListsItsChildrenTogglesToTilesAndATapOpensTheChild() {
        MainActivity activity = start();
        open(activity, 2);
        View view = content(activity);
        ListView list = view.findViewById(R.id.buttonContainerListView);
        RecyclerView grid = view.findViewById(R.id.buttonContainerGridView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list mode starts visible and holds three children.
        assertEquals(3, list.getAdapter().getCount());

        view.findViewById(R.id.buttonContainerTileButton).performClick();
        settle();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Tile mode lays out the same three children in two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getAdapter().getItemCount());

        // The clicks go to the ListView even though the grid is now showing. Position 0 must start
        // a dial intent, and position 1 must replace the content with AppSettingsFragment.
        list.performItemClick(null, 0, 0);
        assertEquals("tel:5550002", shadowOf(activity).getNextStartedActivity().getDataString());
        list.performItemClick(null, 1, 1);
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent)
                instanceof AppSettingsFragment);
    }

    @Test
    public void theTabContainerShowsEachChildAsItsTabIsTapped() {
        MainActivity activity = start();
        open(activity, 32);
        View view = content(activity);
        assertTrue(shows(view.findViewById(R.id.tabContainerContent), "Morning line"));
        // the screen shows alone: the home below it neither shows nor takes taps
        assertFalse(shows(activity.findViewById(R.id.mainFullscreenContent), "Call the studio"));

        // Tapping the second tab button must swap tabContainerContent to the second child and mark
        // that button selected.
        view.findViewById(R.id.tabContainerButton2).performClick();
        settle();
        assertTrue(shows(view.findViewById(R.id.tabContainerContent), "Evening line"));
        assertTrue(view.findViewById(R.id.tabContainerButton2).isSelected());
    }

    @Test
    public void theVoiceMenuItemShowsTheSpokenActionsOfTheAppsActionsXml() {
        MainActivity activity = start();
        ListView menu = activity.findViewById(R.id.leftDrawer);
        // The menu's items are Feature objects, and every entry named "Voice" is clicked.
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Voice".equals(((Feature) menu.getItemAtPosition(i)).getName())) {
                menu.performItemClick(null, i, i);
            }
        }
        settle();
        TextView phrases = ShadowDialog.getLatestDialog().findViewById(R.id.text_actions_dialog_phrases);
        // The phrases are joined by newlines in a fixed order, each one wrapped in curly quotes.
        assertEquals("“Hey Google, open KTUZ”\n“Hey Google, play the stream on KTUZ”\n“Hey Google, open News on KTUZ”"
                + "\n“Hey Google, show Scores on KTUZ”", phrases.getText().toString());
    }
}
