/*
 * Shows a video RSS feed with the parent feed list. Outside single-view mode, though, tapping an
 * item opens a video screen with all the loaded items and the tapped position.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavaren.wallaby.feature.VideoRssFeed;

import java.util.ArrayList;

public class VideoRssFeedFragment extends RssFeedFragment {

    public static VideoRssFeedFragment newInstance(VideoRssFeed feedData, boolean isInScroller) {
        VideoRssFeedFragment fragment = new VideoRssFeedFragment();
        Bundle arguments = new Bundle(2);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", feedData);
        arguments.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        if (_isSingleViewMode) {
            super.onListItemClick(l, view, position, id);
        } else {
            // The items are copied into a new list before they go into the intent, so later
            // changes to the adapter's list don't change what is passed.
            ArrayList items = new ArrayList<>(getItems());
            Intent intent = VideoActivity.createIntent(getActivity(), (VideoRssFeed) getFeature(), items, position);
            startActivity(intent);
        }
    }
}
