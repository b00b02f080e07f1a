package com.quavaren.wallaby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the config server stand-in, runs the app from its launcher activity,
 * prints what the home screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRunner.idleUntil(() -> activity._appConfig != null);
        AppRunner.idleUntil(() -> true);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        ListView menu = activity.findViewById(R.id.leftDrawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            System.out.println("Menu: " + ((Feature) menu.getAdapter().getItem(i)).getName());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/home.png");
    }
}
