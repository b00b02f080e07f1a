/*
 * Robolectric tests of the app's start: the menu served by the config server in display order, a
 * config that arrives while the activity is stopped, and a wrong client secret that the server
 * refuses. The last test first sends one config request directly through the app's Volley queue,
 * then has the server expect a secret the app does not send and checks the no-config dialog.
 * tearDown clears the expected secret so later tests are not refused.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.quavaren.volley.AuthRequest.AuthInfo;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import server.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    @After
    public void tearDown() {
        // Leaves the server accepting any secret again for the tests that follow.
        ConfigServer.expectSecret(null);
    }

    @Test
    public void theLauncherShowsTheServedMenuInDisplayOrder() {
        MainActivity activity = AppRunner.start();

        ListView menu = activity.findViewById(R.id.leftDrawer);
        // The first two and the last menu items pin the served display order.
        assertEquals("More", ((Feature) menu.getAdapter().getItem(0)).getName());
        assertEquals("News", ((Feature) menu.getAdapter().getItem(1)).getName());
        assertEquals("Exit", ((Feature) menu.getAdapter().getItem(menu.getAdapter().getCount() - 1)).getName());
        // The home content is placed in the full-screen container once the config is in.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent));
    }

    @Test
    public void aConfigArrivingAfterTheUserLeftTheAppShowsItsHomeWhenTheUserComesBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is paused, its state saved and stopped before the config arrives, so the
        // config reaches it after onSaveInstanceState, when fragment transactions can no longer be
        // committed normally.
        controller.pause().saveInstanceState(new Bundle()).stop();
        AppRunner.idleUntil(() -> controller.get()._appConfig != null);

        // Coming back to the foreground should then show the home.
        controller.start().resume();
        assertNotNull(AppRunner.shown(controller.get()));
    }

    @Test
    public void theConfigServerRefusesAWrongSecretAndTheAppTakesItsNoConfigPath() {
        WallabyCommonApplication app = (WallabyCommonApplication) RuntimeEnvironment.getApplication();
        RequestQueue queue = app.getRequestQueue();
        String url = "http://localhost:8089/v1/appconfig/com.quavaren.ktuz/1";
        AtomicReference<Object> answer = new AtomicReference<>();
        // The success and the error listener both store into the same reference, so the wait below
        // ends on either answer.
        queue.add(new AppConfig.AppConfigRequest(url, new AuthInfo("ktuz-client-key", "wrong-secret", "device",
                "KTUZ", "1.0", "Wallaby", "1"), answer::set, answer::set));
        AppRunner.idleUntil(() -> answer.get() != null);
        // The cast expects the error path: a 401 from the server for the wrong secret.
        assertEquals(401, ((VolleyError) answer.get()).networkResponse.statusCode);

        // From here the server wants a secret the app does not send, so the app's own config
        // request is refused too.
        ConfigServer.expectSecret("another-secret");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The refused config leads to an alert dialog instead of a home screen.
        AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // No config was stored, and the dialog's message is the app's no-config text.
        assertNull(activity._appConfig);
        assertEquals(activity.getString(R.string.app_no_config), shadowMessage());
    }

    /**
     * Reads the message text of the most recently shown AlertDialog.
     */
    private static String shadowMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
