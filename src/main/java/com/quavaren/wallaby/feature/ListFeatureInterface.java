/*
 * Lets a list-based feature receive item clicks from a ListView. Through
 * OnListFeatureReadyListener it reports when its adapter is about to reload and when it is ready.
 */
package com.quavaren.wallaby.feature;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

public interface ListFeatureInterface {
    void onListItemClick(ListView l, View v, int position, long id);
    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    interface OnListFeatureReadyListener {
        void onListFeatureWillReload(ListFeatureInterface listFeatureInterface, Feature feature, Adapter adapter);
        void onListFeatureReady(ListFeatureInterface listFeatureInterface, Feature feature, Adapter adapter);
    }
}
