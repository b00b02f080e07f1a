/*
 * Checks how a button container in tile view sizes its grid. tiles builds a ButtonContainer from a
 * JSON settings string, selects it on the activity and idles the looper so its fragment shows. It
 * then creates one view holder and reads that tile's layout params, along with the grid's span
 * count. The test compares these with the full-screen content width split by the column count.
 * Heights are compared with the square size, the row height, or the resource dimension expected
 * for each setting.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonContainerFragmentTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    /** Columns, then a tile's width and height, for a tile view with these settings. */
    private static int[] tiles(MainActivity activity, String settings) {
        // Display type 2 and detail type 1 are looked up through getForValue. The single-quoted
        // JSON parses because JsonParser.parseString reads leniently.
        new ButtonContainer(90, "Tiles", Feature.DisplayType.getForValue(2), null, null, null, 90,
                Feature.DetailDisplayType.getForValue(1), 0, JsonParser.parseString(settings).getAsJsonObject())
                .onSelected(activity, activity);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent)
                .requireView().findViewById(R.id.buttonContainerGridView);
        // A holder for view type 0 is created directly, so its size comes from view-holder
        // creation without any layout pass.
        ViewGroup.LayoutParams tile = grid.getAdapter().createViewHolder(grid, 0).itemView.getLayoutParams();
        return new int[]{((GridLayoutManager) grid.getLayoutManager()).getSpanCount(), tile.width, tile.height};
    }

    @Test
    public void tilesShareTheScreenWidthAndTakeTheirHeightFromSquareRowHeightOrTheirContent() {
        MainActivity activity = AppRunner.start();
        int width = activity.findViewById(R.id.mainFullscreenContent).getWidth();
        float density = activity.getResources().getDisplayMetrics().density;
        // Integer division drops any remainder: a 481 px wide screen gives 160 px a column.
        int third = width / 3;

        assertArrayEquals(new int[]{3, third, third}, tiles(activity, "{'tile_view':{}}"));
        // Row height 50 dp in pixels, rounded half up: at density 1.5, 50 * 1.5 + 0.5 = 75.5, cut
        // to 75.
        assertArrayEquals(new int[]{4, width / 4, (int) (50 * density + 0.5)}, tiles(activity,
                "{'tile_view':{},'tile_view_number_across':4,'tile_view_square':false,'row_height':50}"));
        // With square tiles off and no row height, the height comes from a resource dimension.
        // Plain tiles use the text-size dimension, and tiles whose image_scale is fill use the
        // image-size dimension.
        assertArrayEquals(new int[]{3, third, activity.getResources().getDimensionPixelSize(
                R.dimen.feature_button_container_text_size)}, tiles(activity, "{'tile_view':{},'tile_view_square':false}"));
        assertArrayEquals(new int[]{3, third, activity.getResources().getDimensionPixelSize(
                R.dimen.feature_button_container_image_size)},
                tiles(activity, "{'tile_view':{'image_scale':'fill'},'tile_view_square':false}"));
    }
}
