/*
 * Shows a feature's feed of timed items, either as its own list with pull-to-refresh and an
 * All/Favorites toggle, or, when embedded in a scroller, as a data source with no view that hands
 * its adapter to a ready listener. update() either queues a Volley request built by the feature or
 * reads favorites from FavoriteManager. Network errors are also routed into onResponse, which
 * fills TimeFeedAdapter. The adapter interleaves day header rows and picks a row near the current
 * time to scroll to once. The host activity must implement ShareProvider, VolleyProvider and
 * FeatureSupportInterface. onStop cancels an undelivered request and onStart reissues it.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class TimeFeedListFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {
    private static final String TAG = "TimeFeedListFragment";

    /**
     * Packs the feature and the scroller flag into the arguments under the same keys that onAttach
     * reads back; onAttach throws if the feature is missing.
     */
    public static TimeFeedListFragment newInstance(TimeFeed feature, boolean isInScroller) {
        TimeFeedListFragment fragment = new TimeFeedListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bound to the main looper so the delayed scroll posted from setData runs on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Only registered in onStart when the feature has favorites. A redraw is enough because
     * getView re-reads each row's favorite state from FavoriteManager.
     */
    private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    };

    private TimeFeed _feature;
    private boolean _isInScroller;
    /**
     * False means the adapter still owes one scroll to the current item; setData sets it true
     * after posting that scroll.
     */
    private boolean _didShowNow;
    private TimeFeedAdapter _adapter;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private FavoriteManager _favoriteManager;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private Button _allButton;
    private Button _favoritesButton;
    /**
     * Request currently queued for the feed; null when none is outstanding or after onStop or an
     * error cleared it.
     */
    private Request<?> _feedRequest;
    /**
     * Set by onStop when it cancels an undelivered request, so onStart knows to start the load
     * again.
     */
    private boolean _feedRequestCancelled = false;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    /**
     * Mandatory empty constructor for fragment.
     */
    public TimeFeedListFragment() {
        super(R.layout.fragment_rss_feed);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // These casts throw ClassCastException unless the host context implements all three
        // interfaces.
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }

        // One FavoriteManager per feature id, so favorites of different feeds are kept apart.
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);
        // Only a schedule display type of 2 leaves this false, which makes the first setData
        // scroll toward the item running now.
        _didShowNow = _feature.getScheduleDisplayType() != 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In scroller mode no view is built, so the buttons and the refresh layout stay null;
        // later uses check _isInScroller before touching them.
        if (_isInScroller) {
            return null;
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            return null;
        }

        TextView titleView = v.findViewById(R.id.rssFeedTitle);
        View buttonContainer = v.findViewById(R.id.rssFeedButtonContainer);
        _allButton = v.findViewById(R.id.rssFeedAllButton);
        Button middleButton = v.findViewById(R.id.rssFeedButton2);
        Button favoritesButton = v.findViewById(R.id.rssFeedButton3);

        FeatureColors colors = _feature.getColors();
        int foregroundColor = colors.getForeground();
        int backgroundColor = colors.getBackground();

        if (_feature.showTitle()) {
            titleView.setBackgroundColor(colors.getTitleBackground());
            titleView.setTextColor(colors.getTitleText());
            titleView.setText(_feature.getName());
            int alignment = _feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
            titleView.setGravity(alignment | Gravity.BOTTOM);
        } else {
            titleView.setVisibility(View.GONE);
        }
        // All starts selected, so the first update loads the network feed rather than favorites.
        _allButton.setSelected(true);
        if (_feature.hasFavorite()) {
            // Both toggle buttons share one color state list and a multiply tint of the foreground
            // color.
            ColorStateList colorStateList = FeatureColors.createColorStateList(foregroundColor, foregroundColor, backgroundColor, backgroundColor);
            _allButton.setTextColor(colorStateList);
            _allButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            _allButton.setOnClickListener(view -> onShowAllClick());
            // Only two toggles are used, All and Favorites, so the middle button is hidden.
            middleButton.setVisibility(View.GONE);
            _favoritesButton = favoritesButton;
            _favoritesButton.setTextColor(colorStateList);
            _favoritesButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            _favoritesButton.setText(R.string.feature_feed_favorites);
            // Tapping the already selected Favorites button does nothing, which avoids a needless
            // reload.
            _favoritesButton.setOnClickListener(view -> {
                if (!view.isSelected()) {
                    showFavorites();
                }
            });
        } else {
            // Without favorites the button row is hidden and _favoritesButton stays null. All
            // stays selected, so update never reaches the favorites branch.
            buttonContainer.setVisibility(View.GONE);
        }

        int imageType = _feature.getImageType();
        ListView fragmentList = v.findViewById(android.R.id.list);
        // Image type 2 drops dividers entirely. Other types get a divider in the foreground color,
        // shaped for a left image only when images appear in the list.
        if (imageType == 2) {
            fragmentList.setDividerHeight(0);
        } else {
            FeatureColors.ImagePosition imagePosition = imageType != 0
                    && _feature.getImageTag() != null
                    && _feature.getImageTag().isInList
                    ? FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.NONE;
            Resources res = getResources();
            fragmentList.setDivider(FeatureColors.createDividerDrawable(res, foregroundColor, imagePosition));
            fragmentList.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        // The inflated view is wrapped in a refresh layout that becomes the fragment's root. Its
        // canChildScrollUp override lets a pull start a refresh only at the top of the list.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(backgroundColor);
        // The refresh spinner cycles through these four feature colors.
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), foregroundColor);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // update(true) here hides the list behind the progress indicator until the first
        // onResponse; in scroller mode it only starts the load.
        _adapter = new TimeFeedAdapter();

        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getColors().getForeground()));
        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_feature.hasFavorite()) {
            // The filter action is derived from the feature id, so only changes to this feature's
            // favorites trigger a redraw.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver, new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }

        // Reissues the load that onStop cancelled. Passing false keeps the current list visible
        // instead of showing the progress indicator again.
        if (_feedRequestCancelled) {
            _feedRequestCancelled = false;
            update(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A request whose response was already delivered is left alone. Only an outstanding one is
        // cancelled and flagged for reloading in onStart.
        if (_feedRequest != null && !_feedRequest.hasHadResponseDelivered()) {
            _feedRequestCancelled = true;
            _feedRequest.cancel();
            _feedRequest = null;
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
        // Day header rows hold the same TimeItem as the first item of their day, so they pass this
        // check like ordinary rows.
        TimeItem item = (TimeItem)_adapter.getItem(position);
        if (item == null || TextUtils.isEmpty(item.getLink())) {
            return;
        }

        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
        RegistrationClient client = _featureSupport.getRegistrationClient();
        String link = item.getLink();
        // When a registration client is available it may rewrite the link before it is opened.
        if (client != null) {
            link = client.processWebLink(link);
        }

        // EXTERNAL opens the link through the system; if nothing handles the intent, an alert is
        // shown. Any other display type embeds a WebLinkFragment through the host.
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            Fragment fragment = WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground());
            _featureSupport.showFeatureContentFragment(this, _feature, displayType, fragment);
        }
    }

    @Override
    public void onRefresh() {
        update(false);
    }

    @Override
    public void onClick(View view) {
        // Holder registers this fragment as the click listener for both row buttons. getView
        // stores the row's TimeItem in each button's tag.
        int viewId = view.getId();
        if (viewId == R.id.timeItemFavoriteButton) {
            toggleFavorite(view);
        } else if (viewId == R.id.timeItemShareButton) {
            doShare((TimeItem) view.getTag());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _feedRequest = null;

        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithCachedResponse = (VolleyErrorWithCachedResponse) error;
            try {
                //noinspection unchecked
                onResponse((List<TimeItem>) errorWithCachedResponse.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
                // If the cached payload has the wrong type, the wrapped cause is logged instead.
                error = (VolleyError) errorWithCachedResponse.getCause();
            }
        }

        if (error != null) {
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        }
        // An empty list makes the adapter empty, so the list shows the feature's empty text.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<TimeItem> items) {
        // In scroller mode the list is sorted in place into reverse natural order of TimeItem
        // before the adapter gets it.
        if (_isInScroller) {
            Collections.sort(items, Collections.reverseOrder());
        }

        _adapter.setData(items);

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            // Pull-to-refresh is only enabled in All mode; favorites come from FavoriteManager,
            // not the network.
            _swipeRefreshLayout.setEnabled(_allButton.isSelected());
            // Animates the switch from progress to list only while resumed; otherwise it switches
            // at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else {
            OnListFeatureReadyListener listener = _readyListener;
            if (listener != null) {
                listener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    public void onShowAllClick() {
        // Switching back to All shows the progress indicator and reloads the network feed.
        if (!_allButton.isSelected()) {
            _allButton.setSelected(true);
            _favoritesButton.setSelected(false);
            update(true);
        }
    }

    private void toggleFavorite(View view) {
        // The button's tag holds its row's item. Removing a favorite while the Favorites view is
        // shown reloads that view from FavoriteManager, so the row disappears.
        if (view.isSelected()) {
            _favoriteManager.removeFavorite((TimeItem) view.getTag());
            view.setSelected(false);
            if (!_isInScroller && _favoritesButton.isSelected()) {
                update(false);
            }
        } else {
            _favoriteManager.addFavorite((TimeItem) view.getTag());
            view.setSelected(true);
        }
    }

    private void doShare(TimeItem item) {
        _shareProvider.shareItem(item);
    }

    /**
     * Favorites are read from FavoriteManager, so update answers at once without a network
     * request.
     */
    private void showFavorites() {
        _favoritesButton.setSelected(true);
        _allButton.setSelected(false);
        update(true);
    }

    /**
     * When showIndeterminateProgress is true, a standalone list is hidden behind progress and
     * swiping is disabled until onResponse. A new request is only queued when none is outstanding
     * or the last one has delivered, so repeated refreshes during a load do not stack.
     */
    private void update(boolean showIndeterminateProgress) {
        if (showIndeterminateProgress && !_isInScroller) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }
        if (_isInScroller || _allButton.isSelected()) {
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest(this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }
        } else if (_favoritesButton.isSelected()) {
            onResponse(_favoriteManager.getTimeFavorites());
        }
    }

    /**
     * Rows are TimeItems. With day headers on, each day's first item is added twice; the first
     * copy sits at a position recorded in _headers and draws as a header.
     */
    private class TimeFeedAdapter extends ArrayAdapter<TimeItem> implements DateAdapterInterface {
        /**
         * Adapter positions of header rows, read by getItemViewType and cleared on every setData.
         */
        private final TreeSet<Integer> _headers = new TreeSet<>();
        private final LayoutInflater _inflater;
        private final int _layoutResourceId;
        private final boolean _loadImages;
        private final int _rectImageWidth;
        private final String _defaultImageLink;
        private final SimpleDateFormat _startTimeFormat;
        private final SimpleDateFormat _stopTimeFormat;
        private final boolean _showDayHeaders;
        private final SimpleDateFormat _dayHeaderFormat;
        private final SimpleDateFormat _dayFormat;
        private final String _dateStringFormat;
        private final boolean _isTitleHtml;
        private final boolean _isSubtitleHtml;

        public TimeFeedAdapter() {
            super(requireContext(), 0);

            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Images are shown only when the feature has an image type and an image tag marked for
            // the list. Image type 1 uses the left-image layout and any other image type uses the
            // full-image layout.
            if (_feature.getImageType() != 0
                    && _feature.getImageTag() != null
                    && _feature.getImageTag().isInList) {
                _layoutResourceId = _feature.getImageType() == 1 ?
                        R.layout.time_left_image_list_item : R.layout.time_full_image_list_item;
                _loadImages = true;
                _rectImageWidth = getResources().getDimensionPixelSize(R.dimen.feature_time_feed_image_rect_width);
            } else {
                _layoutResourceId = R.layout.time_no_image_list_item;
                _loadImages = false;
                _rectImageWidth = 0;
            }
            _defaultImageLink = _feature.getDefaultImage();

            // Instance based on the default locale
            _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());
            // The day header format is null unless headers are on and a day tag exists. setData
            // and the header branch of getView only run when headers are on.
            _showDayHeaders = _feature.showDays();
            if (_showDayHeaders && _feature.getDayTag() != null) {
                _dayHeaderFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
            } else {
                _dayHeaderFormat = null;
            }
            // With day headers on, or with no day tag, rows do not repeat the day. The format
            // string then joins start and stop, or is null when there is no stop tag. Otherwise
            // rows show the day and start, plus the stop when a stop tag exists.
            if (_showDayHeaders || _feature.getDayTag() == null) {
                _dayFormat = null;
                if (_feature.getStopTag() != null) {
                    _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                    _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
                } else {
                    _stopTimeFormat = null;
                    _dateStringFormat = null;
                }
            } else {
                _dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
                if (_feature.getStopTag() != null) {
                    _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
                } else {
                    _stopTimeFormat = null;
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
                }
            }
            _isTitleHtml = _feature.getTitleTag() != null && _feature.getTitleTag().isHtml;
            _isSubtitleHtml = _feature.getSubtitleTag() != null && _feature.getSubtitleTag().isHtml;
        }

        /**
         * Example with items A (Mon 9:00), B (Mon 10:00) and C (Tue 9:00): the rows are header, A,
         * B, header, C, and _headers is {0, 3}. The scroll target is the last row that has
         * started, or whose previous item has already stopped. This assumes the items are ordered
         * by start time.
         */
        public void setData(List<TimeItem> items) {
            clear();
            _headers.clear();
            if (items != null) {
                int scrollPosition = 0;
                Date currentTime = new Date();
                if (_showDayHeaders) {
                    int headerOffset = 0;
                    String today = "";
                    Date endTime = null;
                    for (int i = 0, size = items.size(); i < size; i++) {
                        TimeItem item = items.get(i);
                        String newDay = _dayHeaderFormat.format(item.getStartTime());
                        if (!today.equals(newDay)) {
                            _headers.add(i + headerOffset);
                            add(item); // dummy for header
                            headerOffset++;
                            today = newDay;
                        }
                        // endTime still holds the previous item's stop time. If A stops at 9:15,
                        // the time is now 9:30 and B starts at 10:00, then B qualifies through A,
                        // so the scroll target becomes 2.
                        if (!currentTime.before(item.getStartTime()) || (endTime != null && !currentTime.before(endTime))) {
                            scrollPosition = i + headerOffset;
                        }
                        endTime = item.getStopTime();
                        add(item);
                    }
                } else if (_didShowNow) {
                    // The current-time scroll was already done or is not wanted, so items are
                    // added without computing a scroll target.
                    addAll(items);
                } else {
                    Date endTime = null;
                    for (int i = 0, size = items.size(); i < size; i++) {
                        TimeItem item = items.get(i);
                        if (!currentTime.before(item.getStartTime()) || (endTime != null && !currentTime.before(endTime))) {
                            scrollPosition = i;
                        }
                        endTime = item.getStopTime();
                        add(item);
                    }
                }
                // This runs at most once per fragment instance, because _didShowNow never goes
                // back to false.
                if (!_didShowNow) {
                    _didShowNow = true;
                    int finalScrollPosition = scrollPosition;
                    // Wait a few milliseconds to make sure the view is ready
                    _handler.postDelayed(() -> getListView().smoothScrollToPositionFromTop(finalScrollPosition, 0), 10L);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks a header row; getViewTypeCount declares it only when day headers are
            // on.
            return _headers.contains(position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Declaring two types when headers are shown keeps the ListView from handing a header
            // view to an item row or the reverse.
            return _showDayHeaders ? 2 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Item rows take this branch; so do all rows when day headers are off.
            if (!_showDayHeaders || getItemViewType(position) != 1) {
                if (convertView == null) {
                    convertView = _inflater.inflate(_layoutResourceId, parent, false);
                }
                // The Holder is cached in the view's tag, so styling and listener wiring happen
                // only when a view is first inflated.
                Holder holder = Holder.get(convertView, _feature, _rectImageWidth, TimeFeedListFragment.this);
                TimeItem item = getItem(position);
                if (item != null) {
                    if (_loadImages && holder.image != null) {
                        // Falls back to the feature's default image when the item has no image
                        // link.
                        holder.image.setImageUrl(TextUtils.isEmpty(item.getImageLink()) ? _defaultImageLink : item.getImageLink(), _volleyProvider.getImageLoader());
                    }
                    if (holder.title != null) {
                        holder.title.setText(_isTitleHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
                    }
                    if (holder.subtitle != null) {
                        holder.subtitle.setText(_isSubtitleHtml ? Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
                    }
                    if (holder.date != null) {
                        Date startTime = item.getStartTime();
                        if (_dayFormat != null) {
                            if (_stopTimeFormat != null) {
                                // Each piece is already formatted in the default locale. The
                                // resource format string then combines the day, the start and the
                                // stop in that order.
                                holder.date.setText(String.format(Locale.US,
                                        _dateStringFormat,
                                        _dayFormat.format(startTime),
                                        _startTimeFormat.format(startTime),
                                        _stopTimeFormat.format(item.getStopTime())));
                            } else {
                                holder.date.setText(String.format(Locale.US,
                                        _dateStringFormat,
                                        _dayFormat.format(startTime),
                                        _startTimeFormat.format(startTime)));
                            }
                        } else if (_stopTimeFormat != null) {
                            holder.date.setText(String.format(Locale.US,
                                    _dateStringFormat,
                                    _startTimeFormat.format(startTime),
                                    _stopTimeFormat.format(item.getStopTime())));
                        } else {
                            holder.date.setText(_startTimeFormat.format(startTime));
                        }
                    }
                    // Holder makes a button invisible when its feature option is off, so
                    // visibility tells whether the button needs the item and its state.
                    if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                        holder.favoriteButton.setTag(item);
                        holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
                    }
                    if (holder.shareButton.getVisibility() == View.VISIBLE) {
                        holder.shareButton.setTag(item);
                    }
                }
            } else {
                TextView textView;
                if (convertView == null) {
                    // The header color is set only when the view is inflated; recycled header
                    // views keep it.
                    textView = (TextView) _inflater.inflate(R.layout.time_header_list_item, parent, false);
                    textView.setTextColor(_feature.getColors().getForeground());
                } else {
                    textView = (TextView) convertView;
                }
                TimeItem item = getItem(position);
                if (item != null) {
                    textView.setText(_dayHeaderFormat.format(item.getStartTime()));
                }
                convertView = textView;
            }

            return convertView;
        }

        @Override
        public Date getDateForItem(int position) {
            // Gives a date for a position; a missing item falls back to the current time.
            TimeItem item = getItem(position);
            return item != null ? item.getStartTime() : new Date();
        }
    }

    /**
     * A negative direction asks whether the list can still scroll toward its top.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        return listView.canScrollVertically(-1);
    }

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // Returns false while the list is hidden behind the progress indicator. Otherwise it
            // returns true while the list can still scroll up, so the pull gesture only refreshes
            // from the top.
            ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    /**
     * Caches a row's child views; any of them may be null if the row layout lacks it, except the
     * two buttons.
     */
    static class Holder {
        ColorableImageButton favoriteButton;
        ColorableImageButton shareButton;
        NetworkImageView image;
        TextView title;
        TextView subtitle;
        TextView date;

        public static Holder get(View convertView, TimeFeed feature, int rectImageWidth, View.OnClickListener listener) {
            // Reuses the Holder stored in the view's tag, or builds and attaches a new one.
            return convertView.getTag() instanceof Holder ? (Holder) convertView.getTag() : new Holder(convertView, feature, rectImageWidth, listener);
        }

        private Holder(View convertView, TimeFeed feature, int rectImageWidth, View.OnClickListener listener) {
            image = convertView.findViewById(R.id.timeItemImage);
            title = convertView.findViewById(R.id.timeItemTitle);
            subtitle = convertView.findViewById(R.id.timeItemSubtitle);
            date = convertView.findViewById(R.id.timeItemDate);
            favoriteButton = convertView.findViewById(R.id.timeItemFavoriteButton);
            shareButton = convertView.findViewById(R.id.timeItemShareButton);

            FeatureColors colors = feature.getColors();
            int foregroundColor = colors.getForeground();
            if (title != null) {
                title.setTextColor(foregroundColor);
            }
            if (subtitle != null) {
                subtitle.setTextColor(foregroundColor);
            }
            if (date != null) {
                date.setTextColor(foregroundColor);
            }
            if (image != null) {
                image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                // Non-square images get the fixed rectangle width computed by the adapter.
                if (!feature.isImageSquare()) {
                    ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                    layoutParams.width = rectImageWidth;
                    image.setLayoutParams(layoutParams);
                }
            }
            if (feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(listener);
            } else {
                favoriteButton.setVisibility(View.INVISIBLE);
            }
            // Focusable buttons inside a list row would stop the row from receiving item clicks,
            // so both buttons are made non-focusable.
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);
            if (feature.hasShare()) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(listener);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);
            // Storing the Holder here is what lets get reuse it when the ListView recycles this
            // view.
            convertView.setTag(this);
        }
    }
}
