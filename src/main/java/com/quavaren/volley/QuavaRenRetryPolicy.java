/*
 * Volley retry policy: 5-second initial timeout, two retries, timeouts growing 5000, 12500, 31250
 * ms.
 */
package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

public class QuavaRenRetryPolicy extends DefaultRetryPolicy {
    public QuavaRenRetryPolicy() {
        super(5 * 1000, 2, 1.5f);
    }
}
