package com.quavaren.wallaby;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.service.media.MediaBrowserService;

import androidx.fragment.app.Fragment;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ConfigServer;

/** Test support: the config server stand-in and a main looper that runs while the app waits on the network. */
public final class AppRunner {
    /**
     * The bound service instances, kept so tests can reach them through service().
     */
    private static final Map<Class<?>, Service> SERVICES = new HashMap<>();

    private AppRunner() {
    }

    /**
     * Starts the config server stand-in, and hands the app's bindService calls the real MediaService's binder
     * (Robolectric does not start bound services by itself).
     */
    public static void startServer() {
        try {
            ConfigServer.start();
        } catch (IOException e) {
            // Rethrown unchecked so callers such as a @Before method need no throws clause.
            throw new IllegalStateException(e);
        }
        bind(MediaService.class, new Intent());
        bind(DownloadService.class, new Intent());
        // The app binds to this service with the SERVICE_INTERFACE action, and the registered
        // intent has to match it, action and component alike.
        bind(WallabyMediaBrowserService.class, new Intent(MediaBrowserService.SERVICE_INTERFACE));
    }

    private static void bind(Class<? extends Service> serviceClass, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, serviceClass);
        intent.setComponent(name);
        // Creates the service and runs its onCreate before onBind is asked for the binder.
        Service service = Robolectric.setupService(serviceClass);
        SERVICES.put(serviceClass, service);
        // onBind is called once here, and every matching bindService gets this same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    /** The instance of the app's service that startServer bound. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(SERVICES.get(serviceClass));
    }

    /** Lets the app's clock run (Robolectric's clock only moves when told) until the condition holds. */
    public static void runClockUntil(BooleanSupplier condition) {
        idleUntil(() -> {
            // Each pass moves the clock 100 ms, so timed callbacks fire. idleUntil also sleeps 20
            // ms of real time between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Starts the launcher activity and waits until it has its app config. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The config arrives on a background thread, which posts it to the main looper.
        idleUntil(() -> activity._appConfig != null);
        return activity;
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    public static void idleUntil(BooleanSupplier condition) {
        // A limit of 15 seconds of real time. The condition is checked after each pass, before the
        // deadline, so one that holds on the last pass still succeeds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting");
            }
            try {
                // Gives the background threads, such as network calls to ConfigServer, time to
                // make progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The fragment the activity shows full screen, once the main looper has run. */
    public static Fragment shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when nothing is shown in that container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
    }

    /** The first feature of the loaded app config of that type. */
    public static Feature feature(MainActivity activity, Feature.FeatureType type) {
        // Throws if the config has no feature of that type.
        return activity._appConfig.getFeaturesOfType(type).get(0);
    }

    /** The feature of the loaded app config with that id. */
    public static Feature feature(MainActivity activity, int id) {
        // Every type is searched, and the first match in enum order wins.
        for (Feature.FeatureType type : Feature.FeatureType.values()) {
            for (Feature feature : activity._appConfig.getFeaturesOfType(type)) {
                if (feature.getId() == id) {
                    return feature;
                }
            }
        }
        throw new AssertionError("no feature " + id);
    }

    /** Fills and sends the e-mail login form that the Triton, Aptivada and Gigya clients share. */
    public static void logInByEmail(MainActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.tritonLoginEmail)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.tritonLoginPassword)).setText(password);
        // The e-mail address is fixed; only the password differs between tests.
        activity.findViewById(R.id.tritonLoginLoginButton).performClick();
    }

    /** The names of the menu drawer's features, which follow the login state. */
    public static List<String> menuNames(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.leftDrawer)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to Feature.
            names.add(((Feature) adapter.getItem(i)).getName());
        }
        return names;
    }
}
