/*
 * Robolectric test of the weather shown in the menu drawer on a device with Play services, fed
 * from Android's LocationManager. Two shadows make Play services report success and answer the
 * fused location and settings clients from the LocationManager's last GPS fix. The test grants
 * location permission, simulates a fix, opens the drawer, waits for the temperature, then
 * broadcasts a change of unit and checks the converted value.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.quavaren.wallaby.feature.AppSettingsCommon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.function.Function;

import server.ConfigServer;

/** The menu's weather, on a phone with Play services (shadows of classes outside android.*: a sandbox, so a class, of its own). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WeatherFragmentTest.PlayServicesPresent.class, WeatherFragmentTest.LocationFromLocationManager.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WeatherFragmentTest {
    // Built in setUp from content.json and shared by the test.
    private MainActivity _activity;

    @Before
    public void setUp() {
        AppRunner.startServer();
        // Chosen before start because the activity loads its config at start.
        ConfigServer.useAppConfig("content.json");
        _activity = AppRunner.start();
    }

    @After
    public void tearDown() {
        // Resets the config for the tests that follow.
        ConfigServer.useAppConfig(null);
    }
    @Test
    public void theMenuShowsTheWeatherAtTheDevicesLocationInTheChosenUnit() throws Exception {
        // Started only here because only this test asks for weather.
        openweathermap.WeatherApi.start();
        Application app = RuntimeEnvironment.getApplication();
        // Without the permission, and with location turned off, the app would get no location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.28);
        here.setLongitude(-83.74);
        // The fix is stamped with the current elapsed realtime, so it is as new as possible.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The simulated fix becomes the GPS last known location, which the shadowed fused client
        // hands back.
        shadowOf(locationManager).simulateLocation(here);

        ((DrawerLayout) _activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        TextView temperature = _activity.findViewById(R.id.weatherTemperature);
        // The weather arrives asynchronously after the drawer opens, so the test waits for a
        // non-empty temperature.
        AppRunner.runClockUntil(() -> temperature.getText().length() > 0);
        // The served reading shows in Fahrenheit and the status line shows the place name in
        // capitals.
        assertEquals("41°F", temperature.getText().toString());
        assertEquals("ANN ARBOR", ((TextView) _activity.findViewById(R.id.weatherStatus)).getText().toString());

        // Switching the weather unit is broadcast to the app; after idling the shown temperature
        // is converted: (41 − 32) × 5 / 9 = 5, so "5°C".
        AppSettingsCommon.broadcastSettingChange(_activity, AppSettingsCommon.SettingType.WEATHER_UNIT, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5°C", temperature.getText().toString());
    }

    /** Play services as on a phone that has them. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * Always reports success, so the app takes its Play services path.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Play services' fused location and settings clients, answered from Android's LocationManager. */
    @Implements(LocationServices.class)
    public static class LocationFromLocationManager {
        /**
         * The returned client answers getLastLocation with the LocationManager's last GPS fix;
         * every other method yields a completed Task with a null result.
         */
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return answering(FusedLocationProviderClient.class, method -> method.equals("getLastLocation")
                    ? activity.getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER) : null);
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            // Every settings check completes at once with a null result.
            return answering(SettingsClient.class, method -> null);
        }

        /**
         * Builds a dynamic proxy of the given type whose every call returns a Task already
         * completed with the value the function gives for the called method's name.
         */
        private static <T> T answering(Class<T> type, Function<String, Object> result) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    (proxy, method, args) -> Tasks.forResult(result.apply(method.getName()))));
        }
    }

}
