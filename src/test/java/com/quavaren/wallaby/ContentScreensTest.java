package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
    private MainActivity _activity;

    @Before
    public void setUp() {
        AppRunner.startServer();
        ConfigServer.useAppConfig("content.json");
        _activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> _activity._appConfig != null);
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void theLocationDirectoryListsThePlacesNearASearchedTownAndGivesDirections() throws Exception {
        geocoder.GeocoderApi.start();
        feature(70).onSelected(_activity, _activity);
        LocationDirectoryFragment directory = (LocationDirectoryFragment) shown();
        AppRunner.idleUntil(() -> directory.getLocations() != null && directory.getLocations().size() == 3);

        EditText search = directory.requireView().findViewById(R.id.locationDirectorySearchField);
        search.setText("ann arbor");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRunner.idleUntil(() -> search.getText().toString().equals("Ann Arbor, MI"));

        directory.requireView().findViewById(R.id.locationDirectoryToggleButton).performClick();
        Fragment listFragment = directory.getChildFragmentManager().findFragmentByTag("list");
        RecyclerView list = listFragment.requireView().findViewById(R.id.locationDirectoryList);
        AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Depot Town Van", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.locationListItemName));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Fragment detail = shown();
        assertEquals("Main Street Booth", text(detail.requireView(), R.id.locationDetailName));
        assertEquals("0.3 mi", text(detail.requireView(), R.id.locationDetailDistance));
        detail.requireView().findViewById(R.id.locationDetailDirectionsButton).performClick();
        Intent directions = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("Main Street Booth, 300 S Main St, Ann Arbor, MI", directions.getData().getQueryParameter("daddr"));
    }

    private static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return _activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
    }

    private Feature feature(int id) {
        for (Feature.FeatureType type : Feature.FeatureType.values()) {
            for (Feature feature : _activity._appConfig.getFeaturesOfType(type)) {
                if (feature.getId() == id) {
                    return feature;
                }
            }
        }
        throw new AssertionError("no feature " + id);
    }
}
