package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: starts the config server stand-in, runs the app from its launcher activity,
 * prints what the home screen shows (the toolbar's logo, in the title's place, and the menu)
 * and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner.startServer();
        MainActivity activity = AppRunner.start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof NetworkImageView) {
                // the image loader delivers its batch 100 ms later
                ImageView logo = (ImageView) toolbar.getChildAt(i);
                // Waits on each logo view in the toolbar; runClockUntil moves the clock so the
                // delayed batch arrives.
                AppRunner.runClockUntil(() -> logo.getDrawable() != null);
            }
        }
        // then the slides' feed and images
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("Logo: " + activity._appConfig.getSettings().logo);
        ListView menu = activity.findViewById(R.id.leftDrawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            System.out.println("Menu: " + ((Feature) menu.getAdapter().getItem(i)).getName());
        }
        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view, which the w411dp-h820dp qualifier sets; NATIVE graphics mode
        // makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/home.png");
    }
}
