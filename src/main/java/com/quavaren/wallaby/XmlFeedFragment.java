/*
 * Shows a feed of panels in a swipeable pager with a line indicator, filled by a network request
 * that the XmlFeed from the arguments builds and the host's Volley queue runs. onAttach reads the
 * arguments and host, onCreateView sets up the pager, the indicator and the adapter, and
 * onActivityCreated sends the first request. Both success and failure end in onResponse, which
 * replaces the adapter's panels. When the switch duration is positive, a main-thread handler
 * advances the panels on a timer, restarted on each page selection and stopped on pause. A request
 * still pending at onStop is cancelled and sent again at the next onStart.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.XmlFeed;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself both the success and the error listener given to getFeedRequest, and it
 * also receives page-change events from the indicator.
 */
public class XmlFeedFragment extends Fragment  implements ViewPager.OnPageChangeListener, Response.Listener<List<FeedPanel>>, Response.ErrorListener {
    private final static String TAG = XmlFeedFragment.class.getSimpleName();
    private final static String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private final static String ARG_FULL_HEIGHT = "com.quavaren.wallaby.FULL_HEIGHT";

    private FeedPanelPagerAdapter _adapter;
    private Request<?> _feedRequest;
    private ViewPager _pager;
    private PageIndicator _pageIndicator;
    private int _fullHeight;
    private XmlFeed _feature;
    private VolleyProvider _volleyProvider;
    /**
     * Set only when onStop cancels a request that has not delivered yet; onStart clears it and
     * sends a new request.
     */
    private boolean _reloadOnStart;

    /**
     * Bound to the main looper so the switcher runs on the UI thread, where the pager may be
     * changed.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Moves to the next panel and wraps to the first; with 3 panels and item 2 shown, next is 3,
     * which becomes 0. It does not post itself again; the next run is scheduled from
     * onPageSelected.
     */
    private final Runnable _panelSwitcher = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending post of this runnable, so at most one advance stays queued.
            _handler.removeCallbacks(this);

            final int size = _adapter.getCount();
            // With no panels, as after a failed load, the timer just stops.
            if (size > 0) {
                // advance to next panel
                int next = _pager.getCurrentItem() + 1;
                if (next >= size) next = 0;
                // trigger next panel
                _pager.setCurrentItem(next, true);
            }
        }
    };

    public XmlFeedFragment() {
        // Required empty public constructor
    }

    /**
     * fullHeight is only a fallback; onAttach replaces it when the parent fragment is a
     * FeatureContainerFragment.
     */
    public static XmlFeedFragment newInstance(XmlFeed feature, int fullHeight) {
        XmlFeedFragment fragment = new XmlFeedFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_FEATURE, feature);
        args.putInt(ARG_FULL_HEIGHT, fullHeight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must supply the request queue; a wrong host fails at attach time with
        // a clear message.
        try {
            _volleyProvider = (VolleyProvider)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + VolleyProvider.class.getSimpleName());
        }

        Bundle args = getArguments();
        // Arguments exist only when the fragment was made through newInstance, so a bare
        // constructor call fails here.
        if (args == null) throw new IllegalArgumentException("missing args");
        _feature = args.getParcelable(ARG_FEATURE);
        _fullHeight = args.getInt(ARG_FULL_HEIGHT);

        // take the full height from the parent container if there is one
        Fragment parent = getParentFragment();
        if (parent instanceof FeatureContainerFragment) {
            _fullHeight = ((FeatureContainerFragment) parent).getContentAreaHeight();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_xml_feed, container, false);

        // Touches that reach the root view are consumed, so they never fall through to views
        // beneath it; a release still counts as a click.
        v.setOnTouchListener((v2, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v2.performClick();
            }
            return true;
        });

        _pager = (ViewPager)v.findViewById(R.id.xmlFeedPager);
        LinePageIndicator indicator = (LinePageIndicator)v.findViewById(R.id.xmlFeedPageIndicator);
        _pageIndicator = indicator;

        RelativeLayout.LayoutParams layoutParamsPager = (RelativeLayout.LayoutParams) _pager.getLayoutParams();
        RelativeLayout.LayoutParams layoutParamsIndicator = (RelativeLayout.LayoutParams) indicator.getLayoutParams();

        // TOP and BOTTOM lay the indicator over the pager's edge, ABOVE and BELOW place it outside
        // the pager, and HIDDEN keeps it invisible. Any other value adds no rules.
        switch (_feature.getDotLocation()) {
            case TOP:
                layoutParamsPager.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParamsIndicator.addRule(RelativeLayout.ALIGN_TOP, R.id.xmlFeedPager);
                break;
            case ABOVE:
                layoutParamsIndicator.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParamsPager.addRule(RelativeLayout.BELOW, R.id.xmlFeedPageIndicator);
                break;
            case BOTTOM:
                layoutParamsPager.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParamsIndicator.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.xmlFeedPager);
                break;
            case BELOW:
                layoutParamsPager.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParamsIndicator.addRule(RelativeLayout.BELOW, R.id.xmlFeedPager);
                break;
            case HIDDEN:
                layoutParamsPager.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                indicator.setVisibility(View.INVISIBLE);
                break;
        }

        // set height
        int size = _feature.getSize();
        int height;
        // Size code 1 is small, 3 is full height, 4 is in between, and any other code is medium.
        // -1 marks full height because it is not a dimension resource ID.
        switch (size) {
            case 1:
                height = R.dimen.feature_xml_feed_size_small;
                break;
            case 3:
                height = -1;
                break;
            case 4:
                height = R.dimen.feature_xml_feed_size_between;
                break;
            default:
                height = R.dimen.feature_xml_feed_size_medium;
        }
        // For size 3 the pager gets _fullHeight pixels. Otherwise, for example size 1, the small
        // dimension resource is turned into pixels.
        if (height == -1) {
            layoutParamsPager.height = _fullHeight;
        } else {
            layoutParamsPager.height = getResources().getDimensionPixelSize(height);
        }

        // Setting the params again applies the rule and height changes made above.
        _pager.setLayoutParams(layoutParamsPager);
        indicator.setLayoutParams(layoutParamsIndicator);

        FeatureColors colors = _feature.getColors();
        v.setBackgroundColor(colors.getBackground());
        indicator.setSelectedColor(colors.getButtonNormal());
        indicator.setUnselectedColor(colors.getForeground());

        // The child fragment manager makes the panel fragments belong to this fragment rather than
        // to the activity.
        _adapter = new FeedPanelPagerAdapter(getChildFragmentManager(), _feature.getLimit(), _feature.getName());

        // Keeps two pages on each side of the current one alive, so auto-advance does not rebuild
        // panels it has just left.
        _pager.setOffscreenPageLimit(2);
        _pager.setAdapter(_adapter);
        _pageIndicator.setViewPager(_pager);
        // Page changes reach this fragment through the indicator, which drives onPageSelected and
        // so the switch timer.
        _pageIndicator.setOnPageChangeListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sends the first request once the view exists, since onResponse needs the adapter and
        // indicator.
        update();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends again a request that onStop cancelled before it delivered.
        if (_reloadOnStart) {
            _reloadOnStart = false;
            update();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the auto-advance timer whichever page is showing, so the first advance comes
        // one full switch duration after resume.
        onPageSelected(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops auto-advance while the fragment is not in the foreground.
        _handler.removeCallbacks(_panelSwitcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an undelivered request is cancelled and marked for reload; a delivered one is left
        // alone, so onStart does not load again.
        if (_feedRequest != null && !_feedRequest.hasHadResponseDelivered()) {
            _reloadOnStart = true;
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int i) {
        // A duration of zero or less turns auto-advance off; 5000 moves to the next panel 5000 ms
        // after each selection.
        final long switchDuration = _feature.getSwitchDuration();
        if (switchDuration > 0L) {
            _handler.removeCallbacks(_panelSwitcher);
            _handler.postDelayed(_panelSwitcher, switchDuration);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    @SuppressWarnings({"deprecation"})
    public void onErrorResponse(VolleyError error) {
        // An error that carries a cached response shows that cached data as if it had loaded. The
        // cast fails only when the cached object is not a List at all.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithData = (VolleyErrorWithCachedResponse) error;
            try {
                onResponse((List<FeedPanel>)errorWithData.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage());
                // Falls back to the wrapped cause, which may be null; the log line below handles
                // null.
                error = (VolleyError) error.getCause();
            }
        }
        Log.e(TAG, "Error loading feed: " + (error != null ? error.getMessage() : "null"), error);
        // An empty list clears any old panels, so the pager and the switcher stop showing stale
        // data.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<FeedPanel> panels) {
        // The indicator is refreshed after the adapter so its dot count matches the new panel
        // count.
        _adapter.setData(panels);
        _pageIndicator.notifyDataSetChanged();
    }

    private void update() {
        // A new request is made only when none is in flight, so calls from onActivityCreated and
        // onStart never stack duplicate loads.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    /**
     * Holds its own list of panels, capped at the feature's limit, and makes one panel fragment
     * per position.
     */
    public static class FeedPanelPagerAdapter extends FragmentStatePagerAdapter {
        private final List<FeedPanel> _panels = new ArrayList<>();
        private final int _limit;
        private final String _featureTitle;

        public FeedPanelPagerAdapter(FragmentManager fragmentManager, int limit, String featureTitle) {
            super(fragmentManager);
            _limit = limit;
            _featureTitle = featureTitle;
        }

        public void setData(List<FeedPanel> panels) {
            _panels.clear();
            if (panels != null) {
                // A limit of 0 keeps every panel; a limit of 3 with 5 panels keeps the first 3,
                // and a negative limit keeps none.
                if (_limit == 0) {
                    // no limit
                    _panels.addAll(panels);
                } else {
                    // limit
                    for (int i=0; i<panels.size() && i<_limit; i++) {
                        _panels.add(panels.get(i));
                    }
                }
            }
            // Called even for null input, so the pager empties instead of keeping old pages.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // A state pager adapter makes fragments on demand, so a new panel fragment is built
            // for each position it needs.
            return XmlPanelFragment.newInstance(_panels.get(position), _featureTitle);
        }

        @Override
        public int getCount() {
            return _panels.size();
        }
    }
}
