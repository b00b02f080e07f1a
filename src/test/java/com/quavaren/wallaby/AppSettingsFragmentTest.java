/*
 * Drives the app-settings screen under Robolectric. The test starts MainActivity and opens the
 * APP_SETTINGS feature. It flips the autoplay and Celsius switches and picks a playback quality
 * from a list dialog. Each change is checked twice: in the "settings" SharedPreferences, and as a
 * setting-change broadcast caught by a receiver registered first. It then reads the version line
 * and follows the credits tap to the mail intent it starts. Each test runs with the server started
 * and containers.json chosen, and the config choice is cleared afterwards.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
// a screen tall enough for the settings list to lay out every row, push's included
@Config(qualifiers = "h800dp")
public class AppSettingsFragmentTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
        ConfigServer.useAppConfig("containers.json");
    }

    @After
    public void tearDown() {
        ConfigServer.useAppConfig(null);
    }

    @Test
    public void aSwitchChangesItsSettingForItsReadersAndTheScreenShowsTheVersionAndMailsTheCredits() {
        MainActivity activity = AppRunner.start();
        List<String> broadcasts = new ArrayList<>();
        // Registered with a null setting, this receiver must hear all three settings changed
        // below, since the final check expects each of them. Each broadcast is stored as
        // TYPE=value so that check compares plain strings.
        AppSettingsCommon.registerSettingChangeReceiverForSetting(activity, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(AppSettingsCommon.getSettingTypeFromBroadcast(intent) + "="
                        + AppSettingsCommon.getStringValueFromBroadcast(intent));
            }
        });
        // Selecting the feature commits the settings fragment. Idling the main looper runs that
        // transaction, so mainFullscreenContent holds its view by the next line.
        AppRunner.feature(activity, Feature.FeatureType.APP_SETTINGS).onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent).requireView();
        SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The autoplay row is found by its SettingType tag and the Celsius toggle by id. Each
        // click must update the stored value at once, because the asserts run without idling.
        view.findViewWithTag(SettingType.AUTOPLAY_AUDIO).performClick();
        assertTrue(AudioRssFeed.isAudioAutoPlayEnabled(settings));
        view.findViewById(R.id.settingsItemToggleCelsius).performClick();
        assertTrue(WeatherFragment.isWeatherUnitCelcius(settings, false));

        ListView list = view.findViewById(R.id.appSettingsList);
        // Rows are matched by their item, not a fixed position, so the quality row is found
        // wherever it sits. getChildAt(i) only returns a row that is laid out on screen.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == SettingType.PLAYBACK_QUALITY) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Idling shows the quality dialog. Position 2 of its list is the choice that must store
        // StreamQuality.LOW, as the assert after the next idle checks.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioPlayer.StreamQuality.LOW, AudioPlayer.getStreamQuality(settings));
        // containsAll ignores any other broadcasts and their order. The switches report "on", and
        // the quality reports its enum name.
        assertTrue(broadcasts.containsAll(List.of("AUTOPLAY_AUDIO=on", "WEATHER_UNIT=on", "PLAYBACK_QUALITY=LOW")));

        assertEquals("KTUZ 1.0 (1), 5.0.500", ((TextView) view.findViewById(R.id.appSettingsVersion)).getText().toString());
        // The credits tap starts a wrapping intent that carries the mail intent in EXTRA_INTENT,
        // so the test unwraps it before reading its data.
        view.findViewById(R.id.appSettingsCreatedBy).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@example.com", mail.getDataString());
    }
}
