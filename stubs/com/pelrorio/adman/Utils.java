// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.Utils (not served by any registry): the helper
// VideoPlayer uses to pick the portrait or landscape media.
package com.pelrorio.adman;

import android.content.Context;
import android.content.res.Configuration;

public class Utils {
    public static boolean isPortraitOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
