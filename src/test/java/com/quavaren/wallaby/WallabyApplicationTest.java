package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallabyApplicationTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    /**
     * Push is set up at the app's start from assets/airshipconfig.properties; the app ships none, so it has no push
     * provider and the settings screen shows no push switch.
     */
    @Test
    public void withoutAnAirshipConfigThereIsNoPushAndTheSettingsShowNoPushSwitch() {
        MainActivity activity = AppRunner.start();
        WallabyApplication app = (WallabyApplication) activity.getApplication();
        assertEquals(PushProvider.NONE, app.getPushMessagingProvider());
        assertFalse(activity.hasPushMessaging());

        AppRunner.feature(activity, Feature.FeatureType.APP_SETTINGS).onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent)
                .requireView().findViewById(R.id.appSettingsList);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        assertTrue(rows.contains(SettingType.AUTOSTART));
        assertFalse(rows.contains(SettingType.PUSH_NOTIFICATIONS));
        assertFalse(rows.contains(SettingType.PUSH_SUBSCRIPTIONS));
    }
}
