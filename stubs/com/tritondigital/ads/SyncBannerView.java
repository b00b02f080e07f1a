// Stand-in for the Triton Digital SDK's com.tritondigital.ads.SyncBannerView (not served on Maven Central):
// the banner synchronised with the stream's ad cue points, placed in the app's layouts; see BannerView.
package com.tritondigital.ads;

import android.content.Context;
import android.util.AttributeSet;

public class SyncBannerView extends BannerView {
    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
