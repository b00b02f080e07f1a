/*
 * Checks the banner ad fragment on the home screen. It must sit in a white frame with an ad view
 * 50 dp tall. After the main looper runs past a refresh period with a no-fill answer, it must
 * still be resumed and hold the same ad view. find walks the fragment tree depth first, since the
 * banner may sit in a child fragment manager.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerAdFragmentTest {

    @Before
    public void setUp() {
        AppRunner.startServer();
    }

    @Test
    public void theHomeTopBannerShowsItsFrameAndOutlivesANoFillAnswer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both the fragment and its view, because a fragment can be attached before its
        // view is created.
        AppRunner.idleUntil(() -> find(activity.getSupportFragmentManager()) != null
                && find(activity.getSupportFragmentManager()).getView() != null);
        BannerAdFragment banner = find(activity.getSupportFragmentManager());
        FrameLayout frame = (FrameLayout) banner.getView();
        assertEquals(Color.WHITE, ((ColorDrawable) frame.getBackground()).getColor());
        AdManagerAdView ad = (AdManagerAdView) frame.getChildAt(0);
        // 50 dp turned into pixels with Math.round: at density 1.5 that is 75 px.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), ad.getLayoutParams().height);

        // the stand-in answers "no fill"; the banner keeps its frame and reloads at its 30 s refresh rate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // 31 seconds passes one refresh period. The same child at index 0 means the reload reused
        // the ad view rather than replacing it.
        assertTrue(banner.isResumed());
        assertSame(ad, frame.getChildAt(0));
    }

    private static BannerAdFragment find(FragmentManager manager) {
        // Searches depth first through each fragment and then its child manager. The first
        // BannerAdFragment found is returned, or null if there is none.
        for (Fragment fragment : manager.getFragments()) {
            BannerAdFragment found = fragment instanceof BannerAdFragment ? (BannerAdFragment) fragment
                    : find(fragment.getChildFragmentManager());
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
