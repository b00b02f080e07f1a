package com.talvetix.util;

import android.view.View;

public class ViewUtils {

    /**
     * Generates a view id that does not clash with the ids of aapt.
     *
     * @return a new view id
     */
    public static int generateViewId() {
        return View.generateViewId();
    }
}
