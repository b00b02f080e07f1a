/*
 * Builds a scrollable page from the features passed in the arguments. Banners go into generated
 * FrameLayouts at the top or bottom of the main LinearLayout. A lone content feature fills the
 * main container. Otherwise, list features run as headless child fragments whose adapter rows are
 * copied into one scroll container, in this order: top content rows, then the date rows merged
 * newest first, then inline-by-position rows, then bottom content rows. Content is added only once
 * the scroller has been laid out and the fragment is resumed, whichever happens last.
 * DataSetObservers keep the copied rows in sync until onDestroyView unregisters them, and detail
 * fragments are pushed onto the child back stack.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavaren.wallaby.databinding.FragmentScrollingContainerBinding;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.talvetix.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {

    /**
     * Read from the arguments only when null, so it survives view recreation while the fragment
     * instance lives.
     */
    private ScrollingContainer _feature;
    /**
     * Top content, then inline-by-position, then bottom content, each group sorted; this order
     * matches the order of their rows in the scroll container.
     */
    private List<FeatureWrapper> _scrollingFeatures;
    private List<FeatureWrapper> _dateFeatures;
    /**
     * Holds one observer per date feature whose adapter has reported ready; the date merge runs
     * only once this list is as long as _dateFeatures.
     */
    private List<ListFeatureObserver> _dateObservers;
    private LinearLayout _mainContents;
    /**
     * Position in _scrollingFeatures where the date rows are spliced in; it equals the number of
     * top content features, so the date rows start after the children of the first that many
     * wrappers.
     */
    private int _mainScrollWrapperIndex = 0;
    /**
     * Number of scroll container children that currently come from date adapters, used both to
     * skip past them and to remove them on reload.
     */
    private int _dateItemSize = 0;
    /**
     * Main-thread handler used to coalesce date loads and cancelled in onDestroyView.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Both flags are reset in onDestroyView, so every new view adds its content again once it is
     * laid out and resumed.
     */
    private boolean isLayedOut;
    private boolean isContentAdded;
    /**
     * Banner feature id mapped to its container id, kept across views in insertion order so a
     * recreated view rebuilds the same container ids with the top banners in their first order.
     */
    private LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;
    /**
     * Next insert position for a top banner: each top banner goes after the previous one and
     * before the rest of the contents, while bottom banners are appended.
     */
    private int _bannerIndex = 0;
    /**
     * Null between onDestroyView and the next onCreateView; callbacks that touch it must only run
     * while a view exists.
     */
    private FragmentScrollingContainerBinding binding;

    public ScrollingContainerFragment() {
    }

    /**
     * Bundles the container feature and its content features, which the fragment reads back from
     * the arguments when it creates its view and adds its content.
     */
    public static ScrollingContainerFragment newInstance(ScrollingContainer feature,
                                                         ArrayList<Feature> contentFeatures) {
        ScrollingContainerFragment fragment = new ScrollingContainerFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contentFeatures);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        if (_feature == null) {
            _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onCreateView "
                + (savedInstanceState == null ? "no state" : "yes state")
                + " - " + _feature.getName());

        binding = FragmentScrollingContainerBinding.inflate(inflater,
                container,
                false);
        View v = binding.getRoot();
        v.setBackgroundColor(_feature.getColors().getBackground());
        _mainContents = v.findViewById(R.id.scrollingContainerItems);

        // Returning true consumes every touch on the root, and only ACTION_UP is turned into a
        // click.
        v.setOnTouchListener((touchedView, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // User has tapped the screen - let listeners know
                touchedView.performClick();
            }
            return true;
        });

        ViewTreeObserver vto =
                binding.scrollingContainerScroller.getViewTreeObserver();
        // One-shot listener: it removes itself on the first layout, then posts so the flag is set
        // after the layout pass; if the fragment is not yet resumed, onResume adds the content
        // instead.
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The callback can arrive after onDestroyView has nulled the binding, in
                        // which case nothing is done.
                        if (binding != null) {
                            ViewTreeObserver vto =
                                    binding
                                            .scrollingContainerScroller
                                            .getViewTreeObserver();
                            vto.removeOnGlobalLayoutListener(this);
                            binding
                                    .scrollingContainerScroller.post(() -> {
                                        isLayedOut = true;
                                        if (isResumed()) {
                                            addContentFeatures();
                                        }
                                    });
                        }
                    }
                });

        // On a recreated view, rebuilds the banner FrameLayouts with the ids recorded earlier, so
        // addBannerFeature finds them and puts the banner fragments back into them; _bannerIndex
        // restarts at 0 to keep the top banners in order.
        if (_bannerContainerViews != null) {
            // Add any existing banner features
            _bannerIndex = 0;
            for (BannerViewTracker bvt : _bannerContainerViews.values()) {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                FrameLayout bannerFl = new FrameLayout(getActivity());
                bannerFl.setId(bvt.viewId);
                if (bvt.isTopBanner) {
                    _mainContents.addView(bannerFl, _bannerIndex++, lp);
                } else {
                    _mainContents.addView(bannerFl, lp);
                }
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where layout finished before the fragment was resumed; isContentAdded
        // stops a second add on later resumes.
        if (isLayedOut && !isContentAdded) {
            addContentFeatures();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onDestroyView " + (_feature != null ? _feature.getName() : "no name"));
        super.onDestroyView();
        // Cancels a pending date load so it cannot run against the nulled binding, then
        // unregisters every observer so adapters stop rebuilding rows in a dead view.
        _handler.removeCallbacks(loadFromDateAdaptersRunnable);
        if (_dateObservers != null) {
            for (ListFeatureObserver observer : _dateObservers) {
                observer._adapter.unregisterDataSetObserver(observer);
            }
            _dateObservers.clear();
        }
        if (_scrollingFeatures != null) {
            for (FeatureWrapper wrapper : _scrollingFeatures) {
                if (wrapper.observer != null) {
                    wrapper.observer._adapter.unregisterDataSetObserver(wrapper.observer);
                    wrapper.observer = null;
                }
            }
        }
        binding = null;
        isLayedOut = false;
        isContentAdded = false;
    }

    // These two pass activity requests up to the parent and results down to the child fragments.
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fm = getChildFragmentManager();
        // Forwards every result to each non-null child fragment, whatever the request code, and
        // leaves it to each child to ignore results it did not request.
        for (Fragment f : fm.getFragments()) {
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment f, Feature.DetailDisplayType detailDisplayType) {
        int container;
        // Fullscreen is chosen when either the current top display type or the requested one is
        // FULLSCREEN, so once a fullscreen detail is shown, later details stay fullscreen even if
        // NORMAL is asked for.
        if (peekDisplayType() == Feature.DetailDisplayType.FULLSCREEN
                || detailDisplayType == Feature.DetailDisplayType.FULLSCREEN) {
            container = R.id.scrollingContainerFull;
            pushDisplayType(Feature.DetailDisplayType.FULLSCREEN);
        } else {
            container = R.id.scrollingContainerMain;
            pushDisplayType(Feature.DetailDisplayType.NORMAL);
        }
        FragmentManager cfm = getChildFragmentManager();
        FragmentTransaction ft = cfm.beginTransaction();
        // Each detail goes onto the child back stack, so popping it restores the previous contents
        // of that container.
        ft.addToBackStack(null);
        ft.replace(container, f);
        // A primary navigation fragment is the one the FragmentManager routes back-stack pops to
        // first.
        if (f instanceof FeatureWithNav) {
            ft.setPrimaryNavigationFragment(f);
        }
        ft.commit();
    }

    @Override
    public int getContentAreaHeight() {
        // Gives the scroller's measured height, which is 0 before layout; it needs a live binding.
        return binding.scrollingContainerScroller.getHeight();
    }

    @Override
    public void onListFeatureWillReload(ListFeatureInterface fragment,
                                        Feature feature,
                                        Adapter adapter) {
        // Only date features using a DateAdapterInterface are handled: removing their observer
        // makes the posted merge wait, because its count check fails until onListFeatureReady adds
        // the observer back.
        if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE) {
            if (adapter instanceof DateAdapterInterface) {
                FeatureWrapper dateWrapper = null;
                for (FeatureWrapper wrapper : _dateFeatures) {
                    if (feature.getId() == wrapper.feature.getId()) {
                        dateWrapper = wrapper;
                        break;
                    }
                }
                if (dateWrapper == null) {
                    return;
                }
                Log.d("ScrollingContainer", "onListFeatureWillReload: " + feature.getName());
                // Unregistering an observer that is not registered on this adapter throws
                // IllegalStateException, which is ignored here.
                for (Iterator<ListFeatureObserver> iterator = _dateObservers.iterator();
                     iterator.hasNext(); ) {
                    ListFeatureObserver observer = iterator.next();
                    if (observer.getFeatureWrapper() == dateWrapper) {
                        iterator.remove();
                        try {
                            adapter.unregisterDataSetObserver(observer);
                        } catch (IllegalStateException e) {
                            // ignore
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onListFeatureReady(ListFeatureInterface fragment,
                                   Feature feature,
                                   Adapter adapter) {
        // Date features only record an observer here; their rows are built by the merged load, not
        // per feature.
        if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE
                && adapter instanceof DateAdapterInterface) {
            FeatureWrapper dateWrapper = null;
            for (FeatureWrapper wrapper : _dateFeatures) {
                if (feature.getId() == wrapper.feature.getId()) {
                    dateWrapper = wrapper;
                    break;
                }
            }
            // A feature that is not among this page's date features is ignored.
            if (dateWrapper == null) {
                return;
            }
            // Keep only one observer per date feature
            for (Iterator<ListFeatureObserver> iterator = _dateObservers.iterator();
                 iterator.hasNext(); ) {
                ListFeatureObserver observer = iterator.next();
                if (observer.getFeatureWrapper() == dateWrapper) {
                    iterator.remove();
                    try {
                        adapter.unregisterDataSetObserver(observer);
                    } catch (IllegalStateException e) {
                        // ignore
                    }
                    break;
                }
            }

            // The observer registers itself on the adapter in its constructor.
            _dateObservers.add(new ListFeatureObserver(adapter, dateWrapper, fragment));
            // post instead of call so several ready callbacks lead to a single load
            Log.d("ScrollingContainer", "onListFeatureReady posting load runnable");
            // Removing before posting keeps at most one pending run, however many adapters report
            // ready in the same pass.
            _handler.removeCallbacks(loadFromDateAdaptersRunnable);
            _handler.post(loadFromDateAdaptersRunnable);
        } else {
            // find and record the size of this feature
            int size = adapter.getCount();
            FeatureWrapper wrapper = null;
            int index;
            int viewIndex = 0;
            int oldSize = 0;
            // Sums the child counts of the wrappers before this one, adding the date rows at
            // _mainScrollWrapperIndex; e.g. a top wrapper of size 2, 5 date rows and this feature
            // at index 1 give 2, then 2 + 5 = 7, so its rows start at child 7.
            for (index = 0; index < _scrollingFeatures.size(); index++) {
                if (index == _mainScrollWrapperIndex) {
                    viewIndex += _dateItemSize;
                }
                wrapper = _scrollingFeatures.get(index);
                if (feature.getId() == wrapper.feature.getId()) {
                    oldSize = wrapper.size;
                    wrapper.size = size;
                    break;
                } else {
                    viewIndex += wrapper.size;
                }
            }

            // Feature not found among the scrolling features
            if (wrapper == null || index >= _scrollingFeatures.size()) {
                return;
            }
            // Drops the previous observer so the old registration does not rebuild these rows as
            // well.
            if (wrapper.observer != null) {
                wrapper.observer._adapter.unregisterDataSetObserver(wrapper.observer);
                wrapper.observer = null;
            }
            // oldSize is 0 on the first ready call, because addScrollingFeature set the size to 0,
            // so nothing is removed then.
            if (oldSize > 0) {
                binding.scrollingContainerScrollContainer.removeViews(viewIndex, oldSize);
            }
            int backgroundColor = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE);
            // add each item
            for (int i = 0; i < size; i++) {
                final int finalI = i;
                View child = adapter.getView(
                        i,
                        null,
                        binding.scrollingContainerScrollContainer);
                child.setBackgroundColor(backgroundColor);
                // Each row keeps its own position for the click, while the item id is read from
                // the adapter when the click happens.
                child.setOnClickListener(v -> {
                    fragment.onListItemClick(null, v, finalI, adapter.getItemId(finalI));
                });
                binding.scrollingContainerScrollContainer
                        .addView(child, viewIndex++);
            }

            // Registered after the rows exist, so later data changes go through onChanged using
            // the size just stored.
            wrapper.observer = new ListFeatureObserver(adapter, wrapper, fragment);
        }
    }

    private void addContentFeatures() {
        // Set first so that a resume arriving before this finishes cannot add the content a second
        // time.
        isContentAdded = true;
        List<Feature> features = getArguments()
                .getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (features == null) {
            return;
        }

        int size = features.size();
        List<Feature> banners = new ArrayList<>(size);
        List<FeatureWrapper> topContent = new ArrayList<>(size);
        List<FeatureWrapper> bottomContent = new ArrayList<>(size);
        _dateFeatures = new ArrayList<>(size);
        List<FeatureWrapper> positionFeatures = new ArrayList<>(size);
        // Sorts each feature into a group by display type; any other display type is not shown.
        for (Feature f : features) {
            switch (f.getDisplayType()) {
                case TOP_BANNER:
                case BOTTOM_BANNER:
                    banners.add(f);
                    break;
                case TOP_CONTENT:
                    topContent.add(new FeatureWrapper(f));
                    break;
                case BOTTOM_CONTENT:
                    bottomContent.add(new FeatureWrapper(f));
                    break;
                case INLINE_BY_POSITION:
                    positionFeatures.add(new FeatureWrapper(f));
                    break;
                case INLINE_BY_DATE:
                    _dateFeatures.add(new FeatureWrapper(f));
                    break;
                default:
                    break;
            }
        }

        // Each group is ordered by Feature's own ordering, which also fixes the order in which
        // rows appear.
        Collections.sort(banners);
        Collections.sort(topContent);
        Collections.sort(bottomContent);
        Collections.sort(positionFeatures);

        // The date rows are placed after all the top content.
        _mainScrollWrapperIndex = topContent.size();

        // The order added here must match the row order that the offset loops in
        // onListFeatureReady and onChanged assume.
        _scrollingFeatures = new ArrayList<>(_mainScrollWrapperIndex +
                bottomContent.size() +
                positionFeatures.size());
        _scrollingFeatures.addAll(topContent);
        _scrollingFeatures.addAll(positionFeatures);
        _scrollingFeatures.addAll(bottomContent);

        _dateObservers = new ArrayList<>(_dateFeatures.size());

        boolean initialRun = false;

        // Only the first run creates the map; later views reuse it so each banner keeps its
        // container id.
        if (_bannerContainerViews == null) {
            _bannerContainerViews = new LinkedHashMap<>(banners.size());
            initialRun = true;
        }
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The children of an earlier view (kept, or restored with this fragment) give way to the new ones
        for (Fragment earlier : fm.getFragments()) {
            ft.remove(earlier);
        }
        for (Feature f : banners) {
            addBannerFeature(ft, f, initialRun);
        }

        // A lone scrolling feature with no date features gets its own full view in the main
        // container instead of copied rows.
        if (_scrollingFeatures.size() == 1 && _dateFeatures.size() == 0) {
            addScrollingFeature(ft, _scrollingFeatures.get(0), true);
        } else {
            for (FeatureWrapper wrapper : _scrollingFeatures) {
                addScrollingFeature(ft, wrapper, false);
            }
            for (FeatureWrapper wrapper : _dateFeatures) {
                addDateFeature(ft, wrapper);
            }
        }
        // All removals and additions go in one transaction, so the children are swapped together.
        ft.commit();
    }

    private void addBannerFeature(FragmentTransaction ft, Feature feature, boolean initialRun) {
        int viewId;

        Integer key = feature.getId();

        // On later runs the container already exists with the recorded id; a null tracker gives
        // -1, and the fragment is then skipped.
        if (!initialRun && _bannerContainerViews.containsKey(key)) {
            BannerViewTracker bvt = _bannerContainerViews.get(key);
            viewId = bvt != null ? bvt.viewId : -1;
        } else {
            // Create a banner container with a generated id and remember it for later views
            viewId = ViewUtils.generateViewId();
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout bannerFl = new FrameLayout(getActivity());
            bannerFl.setId(viewId);
            // Top banners are inserted at _bannerIndex, so they stack in feature order above
            // everything else; bottom banners are appended after the current children.
            if (feature.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
                _mainContents.addView(bannerFl, _bannerIndex++, lp);
                _bannerContainerViews.put(key, new BannerViewTracker(viewId, true));
            } else {
                _mainContents.addView(bannerFl, lp);
                _bannerContainerViews.put(key, new BannerViewTracker(viewId, false));
            }
        }

        if (viewId != -1) {
            ft.add(viewId, feature.fragmentForContainer(getActivity(),
                    (FeatureSupportInterface) getActivity(), false));
        }
    }

    private void addScrollingFeature(FragmentTransaction ft, FeatureWrapper wrapper,
                                     boolean isOnlyFeature) {
        if (isOnlyFeature) {
            ft.add(R.id.scrollingContainerMain,
                    wrapper.feature.fragmentForContainer(getActivity(),
                            (FeatureSupportInterface) getActivity(), false));
        } else {
            Fragment fragment = wrapper.feature.fragmentForContainer(getActivity(),
                    (FeatureSupportInterface) getActivity(), true);
            // List fragments are added without a container and start at size 0; their rows arrive
            // later through onListFeatureReady.
            if (fragment instanceof ListFeatureInterface) {
                ListFeatureInterface listFragment = (ListFeatureInterface) fragment;
                wrapper.size = 0;
                listFragment.setOnListFeatureReadyListener(this);
                ft.add(fragment, null);
            } else {
                // Any other fragment attaches its own view to the scroll container, and its
                // wrapper keeps size 1 to count that single child.
                ft.add(R.id.scrollingContainerScrollContainer,
                        fragment);
            }
        }
    }

    private void addDateFeature(FragmentTransaction ft, FeatureWrapper wrapper) {
        Fragment fragment = wrapper.feature.fragmentForContainer(getActivity(),
                (FeatureSupportInterface) getActivity(), true);
        // Only list fragments are added, because date rows can only come from adapters reported
        // through onListFeatureReady.
        if (fragment instanceof ListFeatureInterface) {
            ListFeatureInterface listFragment = (ListFeatureInterface) fragment;
            wrapper.size = 0;
            listFragment.setOnListFeatureReadyListener(this);
            ft.add(fragment, null);
        }
    }

    private final Runnable loadFromDateAdaptersRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs the merge only when every date feature has a registered observer, so a feature
            // that is reloading holds back the whole block.
            if (_dateObservers.size() == _dateFeatures.size()) {
                Log.d("ScrollingContainer", "all observers added");
                loadFromDateAdapters();
            }
        }
    };

    private void loadFromDateAdapters() {
        // The previous count is kept so exactly that many old date rows are removed before the new
        // ones go in.
        int oldDateItemSize = _dateItemSize;
        int totalItems = 0;
        Map<ListFeatureObserver, Integer> counters = new HashMap<>(_dateObservers.size());

        for (ListFeatureObserver observer : _dateObservers) {
            int size = observer._adapter.getCount();
            totalItems += size;
            counters.put(observer, 0);
        }
        Log.d("ScrollingContainer", "loadFromDateAdapters oldSize = " + oldDateItemSize
                + ", newSize = " + totalItems + ", num adapters = " + counters.size());

        // Date rows start after the children of all top content wrappers.
        int viewIndex = 0;
        for (int i = 0; i < _mainScrollWrapperIndex; i++) {
            viewIndex += _scrollingFeatures.get(i).size;
        }

        _dateItemSize = totalItems;

        // Skips removal while the container is still empty, as it is before any rows exist.
        if (binding.scrollingContainerScrollContainer.getChildCount() > 0) {
            binding.scrollingContainerScrollContainer.removeViews(viewIndex, oldDateItemSize);
        }

        // Merge: each pass takes the adapter whose next item has the latest date, then advances
        // that adapter's counter. E.g. A with [10, 5] and B with [8] give A10, B8, A5. The block
        // is fully newest first only when each adapter lists its own items newest first. Ties go
        // to whichever adapter the HashMap yields first.
        while (counters.size() > 0) {
            Iterator<ListFeatureObserver> it = counters.keySet().iterator();
            Date newestDate = null;
            ListFeatureObserver newestObserver = null;

            // Figure out which adapter's next item is the newest and goes first
            while (it.hasNext()) {
                ListFeatureObserver lfo = it.next();
                Integer index = counters.get(lfo);
                if (index == null) {
                    continue;
                }
                // An exhausted adapter leaves the map, and the outer loop ends when every adapter
                // has been removed.
                if (index >= lfo._adapter.getCount()) {
                    it.remove();
                    continue;
                }

                if (newestObserver == null) {
                    newestObserver = lfo;
                    newestDate = ((DateAdapterInterface) lfo._adapter).getDateForItem(index);
                } else {
                    Date newDate = ((DateAdapterInterface) lfo._adapter).getDateForItem(index);
                    if (newDate.after(newestDate)) {
                        newestDate = newDate;
                        newestObserver = lfo;
                    }
                }
            }

            if (newestObserver == null) {
                break;
            }

            Integer index = counters.get(newestObserver);
            if (index == null) {
                continue;
            }

            long itemId = newestObserver._adapter.getItemId(index);
            ListFeatureInterface fragmentInterface = newestObserver._fragment;
            // The counter is advanced before the view is built; the index and item id are captured
            // for this row's click.
            counters.put(newestObserver, index + 1);

            int backgroundColor = FeatureColors.getColorOrDefault(newestObserver._wrapper.feature.getColors().getBackground(), Color.WHITE);
            View child = newestObserver._adapter.getView(
                    index,
                    null,
                    binding.scrollingContainerScrollContainer);
            child.setBackgroundColor(backgroundColor);
            child.setOnClickListener(v -> {
                fragmentInterface.onListItemClick(null, v, index, itemId);
            });
            binding.scrollingContainerScrollContainer
                    .addView(child, viewIndex++);
        }
    }

    /**
     * Remembers a banner's generated container id and whether it belongs to the top group, so a
     * recreated view can rebuild the container in the right place.
     */
    private static class BannerViewTracker {
        final int viewId;
        final boolean isTopBanner;

        BannerViewTracker(int viewId, boolean isTopBanner) {
            this.viewId = viewId;
            this.isTopBanner = isTopBanner;
        }
    }

    /**
     * Links a feature to the number of scroll container children it owns and to its current
     * adapter observer; sorting uses the feature's own ordering.
     */
    private static class FeatureWrapper implements Comparable<FeatureWrapper> {
        public final Feature feature;
        /**
         * Starts at 1 to count a plain fragment's single view; it is set to 0 for list fragments
         * until their adapter reports ready.
         */
        public int size;
        public ListFeatureObserver observer;

        FeatureWrapper(Feature feature) {
            this.feature = feature;
            this.size = 1;
        }

        @Override
        public int compareTo(FeatureWrapper o) {
            return this.feature.compareTo(o.feature);
        }
    }

    /**
     * Copies adapter rows into the scroll container and redoes them on data changes, reusing
     * detached views by view type as convert views.
     */
    private class ListFeatureObserver extends DataSetObserver {
        private final FeatureWrapper _wrapper;
        private final Adapter _adapter;
        private final ListFeatureInterface _fragment;
        /**
         * Detached views keyed by adapter view type, waiting to be passed back to getView as
         * convert views.
         */
        private final SparseArray<Deque<View>> _viewCaches;
        /**
         * Maps a position to the view type used for it last time, so a changed type sends the old
         * view to the cache instead of reusing it.
         */
        private final SparseIntArray _viewTypeMap;

        ListFeatureObserver(Adapter adapter, FeatureWrapper wrapper,
                            ListFeatureInterface fragment) {
            this._wrapper = wrapper;
            this._adapter = adapter;
            this._fragment = fragment;
            adapter.registerDataSetObserver(this);

            _viewCaches = new SparseArray<>(adapter.getViewTypeCount());
            _viewTypeMap = new SparseIntArray();
        }

        FeatureWrapper getFeatureWrapper() {
            return _wrapper;
        }

        @Override
        public void onChanged() {
            // For a date feature, the whole merged block is rebuilt at once, because one adapter's
            // change can reorder rows across all of them.
            if (_wrapper.feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE) {
                Log.d("ScrollingContainer", "onChanged from " + _wrapper.feature.getName());
                loadFromDateAdapters();
                return;
            }

            int oldSize = _wrapper.size;
            int newSize = _adapter.getCount();

            // get the index of this feature in the total view
            int index = 0;
            FeatureWrapper wrapper;
            // Same offset sum as in onListFeatureReady; it also stores the new size before later
            // offsets are computed.
            for (int i = 0; i < _scrollingFeatures.size(); i++) {
                if (i == _mainScrollWrapperIndex) {
                    index += _dateItemSize;
                }
                wrapper = _scrollingFeatures.get(i);
                if (this._wrapper == wrapper) {
                    this._wrapper.size = newSize;
                    break;
                } else {
                    index += wrapper.size;
                }
            }

            int viewIndex = 0;
            // When shrinking, each surplus view that has a known type is cached; e.g. oldSize 5,
            // newSize 3 and index 7 remove child 10 twice, which were positions 3 and 4.
            if (newSize < oldSize) {
                // the surplus views all sit at index + newSize once the ones before are removed
                for (int j = newSize; j < oldSize; j++) {
                    View view = binding.scrollingContainerScrollContainer.getChildAt(index + newSize);
                    if (view != null) {
                        binding.scrollingContainerScrollContainer.removeViewAt(index + newSize);

                        int type = _viewTypeMap.get(j, Integer.MIN_VALUE);
                        if (type > Integer.MIN_VALUE) {
                            Deque<View> cache = _viewCaches.get(type);
                            if (cache == null) {
                                cache = new ArrayDeque<>();
                                _viewCaches.put(type, cache);
                            }
                            Log.d("ScrollingContainer", "view added to cache for type " + type);
                            cache.add(view);
                        }
                    }
                }
            }

            int backgroundColor = FeatureColors.getColorOrDefault(_wrapper.feature.getColors().getBackground(), Color.WHITE);
            // Each kept position is detached from its slot and rebuilt in place; positions from
            // oldSize onward are new rows, inserted after the earlier ones.
            for (int i = 0; i < newSize; i++) {
                View view = null;
                if (i < oldSize) {
                    view = binding.scrollingContainerScrollContainer.getChildAt(index + viewIndex);
                    binding.scrollingContainerScrollContainer.removeViewAt(index + viewIndex);
                }
                int oldType = _viewTypeMap.get(i, Integer.MIN_VALUE);
                int type = _adapter.getItemViewType(i);
                _viewTypeMap.put(i, type);

                // A view whose type changed is cached under its old type and not passed as a
                // convert view for the new type.
                if (view != null && oldType != type) {
                    if (oldType > Integer.MIN_VALUE) {
                        Deque<View> cache = _viewCaches.get(oldType);
                        if (cache == null) {
                            cache = new ArrayDeque<>();
                            _viewCaches.put(oldType, cache);
                        }
                        Log.d("ScrollingContainer", "view added to cache for type " + oldType);
                        cache.add(view);
                    }
                    view = null;
                }

                // Without a fitting view, a cached view of the new type is used, or null if the
                // cache is empty, and the adapter then inflates a new one.
                if (view == null) {
                    Deque<View> cache = _viewCaches.get(type);
                    view = cache != null ? cache.poll() : null;
                    Log.d("ScrollingContainer", view != null ? "view retrieved from cache for type " + type : "no view in cache for type " + type);
                }

                view = _adapter.getView(
                        i,
                        view,
                        binding.scrollingContainerScrollContainer);
                view.setBackgroundColor(backgroundColor);
                int finalI = i;
                view.setOnClickListener(v -> {
                    _fragment.onListItemClick(null, v, finalI, _adapter.getItemId(finalI));
                });
                // Put back at the same slot it came from, keeping the rows after this feature in
                // place.
                binding.scrollingContainerScrollContainer
                        .addView(view, index + viewIndex++);
            }
        }
    }
}
