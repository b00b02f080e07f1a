/*
 * Shows the one entry of a time-based feed that is running now: the entry with the latest start
 * time not after the current time. onResume starts a Volley request built by the feature. Both the
 * success and error callbacks store a list in _items and call updateDisplay. updateDisplay picks
 * the entry, fills the views and posts _updateRunnable on the main-thread handler for when the
 * next entry starts. After the last entry of a daily or weekly feed, that runnable fetches the
 * feed again instead of redrawing. The favorite and share buttons act on _currentItem, and a local
 * broadcast keeps the favorite button in step with the FavoriteManager.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own click listener and its own Volley success and error listener, so feed
 * results and button presses all land on this instance.
 */
public class TimeFeedCurrentFragment extends Fragment implements View.OnClickListener, Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {
    private static final String TAG = TimeFeedCurrentFragment.class.getSimpleName();

    /**
     * Bound to the main looper so delayed updates touch views on the UI thread; updateDisplay
     * removes any pending update before posting, so at most one is queued.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private TimeFeed _feature;
    private FavoriteManager _favoriteManager;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    private boolean _isInScroller;
    /**
     * Stays null until the first callback; a failed load stores an empty list instead.
     */
    private List<TimeItem> _items;
    /**
     * Compared by reference in updateDisplay to decide whether the views need redrawing.
     */
    private TimeItem _currentItem;
    /**
     * Created only in scroller mode, where it presents the inflated view as a single list row.
     */
    private TimeFeedSingleAdapter _adapter;

    private SimpleDateFormat _startTimeFormat;
    private SimpleDateFormat _stopTimeFormat;
    private SimpleDateFormat _dayFormat;
    /**
     * Format string filled with the day, start and stop texts that are present, in that order;
     * null when neither a day tag nor a stop tag is set.
     */
    private String _dateStringFormat;

    private NetworkImageView _image;
    private TextView _title;
    private TextView _subtitle;
    private TextView _date;
    private ColorableImageButton _shareButton;
    private ColorableImageButton _favoriteButton;

    /**
     * Set when the schedule runs past its last entry, so the next timed tick reloads the feed
     * rather than redrawing.
     */
    private boolean _reloadOnNextUpdate = false;
    /**
     * The in-flight request, cleared on error and cancelled in onStop; loadFeed uses it to avoid
     * queuing a duplicate.
     */
    private Request<?> _feedRequest;

    public TimeFeedCurrentFragment() {
    }

    /**
     * Packs the feature and the scroller flag into the arguments that onAttach reads back.
     */
    public static TimeFeedCurrentFragment newInstance(TimeFeed feature, boolean isInScroller) {
        TimeFeedCurrentFragment fragment = new TimeFeedCurrentFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement ShareProvider, VolleyProvider and
        // FeatureSupportInterface, or these casts throw ClassCastException.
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

        // Favorites are kept per feature id.
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);

        // The date formats depend on the feature read above, so they are built only after it is
        // known.
        initializeDateFormats();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Image type 0, or a missing image tag, keeps the no-image layout; type 1 picks the
        // left-image layout; any other type, such as 2 with a tag, picks the full-image layout.
        int layoutId = R.layout.time_no_image_list_item;
        // image type 0 means no image, 1 means image on the left
        if (_feature.getImageType() != 0
                && _feature.getImageTag() != null) {
            if (_feature.getImageType() == 1) {
                layoutId = R.layout.time_left_image_list_item;
            } else {
                layoutId = R.layout.time_full_image_list_item;
            }
        }

        View view = inflater.inflate(layoutId, container, false);

        _image = view.findViewById(R.id.timeItemImage);
        _title = view.findViewById(R.id.timeItemTitle);
        _subtitle = view.findViewById(R.id.timeItemSubtitle);
        _date = view.findViewById(R.id.timeItemDate);
        _shareButton = view.findViewById(R.id.timeItemShareButton);
        _favoriteButton = view.findViewById(R.id.timeItemFavoriteButton);

        FeatureColors colors = _feature.getColors();
        int foregroundColor = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());

        // Title, subtitle, date and image may be absent from a layout, hence the null checks; the
        // two buttons are used unchecked, so every layout must contain them.
        if (_title != null) {
            _title.setTextColor(foregroundColor);
        }
        if (_subtitle != null) {
            _subtitle.setTextColor(foregroundColor);
        }
        if (_date != null) {
            _date.setTextColor(foregroundColor);
        }

        if (_image != null) {
            _image.setScaleType(_feature.isImageScaleFill()
                    ? ImageView.ScaleType.CENTER_CROP
                    : ImageView.ScaleType.FIT_CENTER);
        }

        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
            _favoriteButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            _favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
            _shareButton.setOnClickListener(this);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        // In scroller mode the fragment gets no view of its own; the inflated view goes to the
        // adapter as its one row. The view fields still point into that view, so updateDisplay
        // fills it either way.
        if (_isInScroller) {
            _adapter = new TimeFeedSingleAdapter(view);
            return null;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_feature.hasFavorite()) {
            // Registered only when favorites are enabled, matching the same condition used to
            // unregister in onStop.
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list from a failed load triggers a new load on every resume; otherwise the
        // display is refreshed because time passed while the pending update was removed in
        // onPause.
        if (_items == null || _items.size() == 0) {
            loadFeed();
        } else {
            updateDisplay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _handler.removeCallbacks(_updateRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling keeps a late response from arriving after stop; nulling it lets the next
        // loadFeed build a fresh request.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _image = null;
        _title = null;
        _subtitle = null;
        _date = null;
        _shareButton = null;
        _favoriteButton = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.timeItemFavoriteButton) {
            toggleFavorite(v);
        } else if (id == R.id.timeItemShareButton) {
            doShare();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared first so a later loadFeed builds a new request.
        _feedRequest = null;

        // When the error carries cached data, that data is shown as a normal response. A
        // ClassCastException from the cast, or from reading elements inside onResponse, falls
        // through to logging.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cached = (VolleyErrorWithCachedResponse) error;
            try {
                //noinspection unchecked
                onResponse((List<TimeItem>) cached.response);
                return;
            } catch (ClassCastException cce) {
                Log.e(TAG, "Cached data was not of the correct type: " + cce.getMessage(), cce);
                // The wrapped cause is logged in place of the wrapper; a null cause skips the log
                // line.
                error = (VolleyError)cached.getCause();
            }
        }

        if (error != null) {
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        }
        // An empty list still goes through onResponse so a waiting ready listener fires;
        // updateDisplay returns early on zero items and leaves the views as they were.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<TimeItem> response) {
        _items = response;
        updateDisplay();
        // The listener is called once and then dropped; if it is set after a response has already
        // arrived, it fires on the next response.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Items without a link do nothing when clicked.
        if (TextUtils.isEmpty(_currentItem.getLink())) {
            // Nothing to open
            return;
        }

        Feature.DetailDisplayType type = _feature.getContentDisplayType();
        RegistrationClient client = _featureSupport.getRegistrationClient();
        // When a registration client is present, it may rewrite the link before it is opened.
        String url = client != null ? client.processWebLink(_currentItem.getLink()) : _currentItem.getLink();

        // EXTERNAL hands the URL to another app, with an alert when no app can open it. Every
        // other display type opens an in-app web fragment in the feature's colors, shown by the
        // host.
        if (type == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            Fragment fragment = WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground());
            _featureSupport.showFeatureContentFragment(this, _feature, type, fragment);
        }
    }

    private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive before any item is chosen or while no view exists, so the
            // update is skipped in those cases.
            if (_currentItem != null && _favoriteButton != null && _favoriteManager != null) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
            }
        }
    };

    private void updateDisplay() {
        int pos = 0;

        _handler.removeCallbacks(_updateRunnable);

        int count = _items == null ? 0 : _items.size();
        if (count == 0) {
            return;
        }

        // find the first item that has not started yet, then step back to the current one
        Date now = new Date();
        // The loop assumes items are sorted by start time. Example: starts at 9:00, 10:00 and
        // 11:00 with now at 10:30 set pos to 1, then 2, then break at 11:00. The decrement below
        // gives 1, the 10:00 item. If nothing has started, pos stays 0 and the first item is
        // shown; if all have started, pos ends at count and steps back to the last one.
        for (int index = 0; index < count; index++) {
            if (now.before(_items.get(index).getStartTime())) {
                break;
            } else {
                pos = index + 1;
            }
        }

        if (pos > 0) {
            pos--;
        }
        TimeItem item = _items.get(pos);

        // If a reload returns new item objects, the redraw runs even when the chosen entry is the
        // same.
        if (_currentItem != item) {
            _currentItem = item;

            if (_image != null) {
                // Falls back to the feature's default image when the item has none.
                String imageUrl = TextUtils.isEmpty(_currentItem.getImageLink()) ? _feature.getDefaultImage() : _currentItem.getImageLink();
                _image.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
            }
            // HTML markup is rendered only when the feature's tag marks the field as HTML; the
            // subtitle is also trimmed after conversion.
            if (_title != null) _title.setText(_feature.getTitleTag() != null && _feature.getTitleTag().isHtml ? Html.fromHtml(_currentItem.getTitle()) : _currentItem.getTitle());
            if (_subtitle != null) _subtitle.setText(_feature.getSubtitleTag() != null && _feature.getSubtitleTag().isHtml ? RichTextUtils.trim(Html.fromHtml(_currentItem.getSubtitle())) : _currentItem.getSubtitle());

            // Four cases are handled: day plus stop, day only, stop only, and start alone. Only
            // the last skips _dateStringFormat, which is null in that case.
            if (_date != null) {
                Date startTime = _currentItem.getStartTime();
                if (_dayFormat != null) {
                    if (_stopTimeFormat != null) {
                        // Locale.US applies only to filling the format string; the date texts
                        // themselves use the device locale.
                        _date.setText(String.format(Locale.US, _dateStringFormat,
                                _dayFormat.format(startTime),
                                _startTimeFormat.format(startTime),
                                _stopTimeFormat.format(_currentItem.getStopTime()))
                        );
                    } else {
                        _date.setText(String.format(Locale.US, _dateStringFormat,
                                _dayFormat.format(startTime),
                                _startTimeFormat.format(startTime)));
                    }
                } else {
                    if (_stopTimeFormat != null) {
                        _date.setText(String.format(Locale.US, _dateStringFormat, _startTimeFormat.format(startTime),
                                _stopTimeFormat.format(_currentItem.getStopTime())));
                    } else {
                        _date.setText(_startTimeFormat.format(startTime));
                    }
                }
            }

            if (_feature.hasFavorite()) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
            }

            // Tells the hosting list to fetch the row again so it shows the new item.
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }

        // With a later item, the delay runs until it starts: now 10:30 and next start 11:00 give
        // 1,800,000 ms. After the last item of a daily feed, the next tick is the first item's
        // start plus one day: first start 06:00 and now 23:00 give 25,200,000 ms. A feed that is
        // neither daily nor weekly keeps a delay of 0 and gets no further timed updates.
        long nextDelay = 0;
        if (pos + 1 < count) {
            nextDelay = _items.get(pos + 1).getStartTime().getTime() - now.getTime();
        } else if (_feature.isDaily()) {
            Calendar time = Calendar.getInstance();
            time.setTime(_items.get(0).getStartTime());
            time.add(Calendar.DATE, 1);
            nextDelay = time.getTimeInMillis() - now.getTime();
            _reloadOnNextUpdate = true;
        } else if (_feature.isWeekly()) {
            Calendar time = Calendar.getInstance();
            time.setTime(_items.get(0).getStartTime());
            time.add(Calendar.DATE, 7);
            nextDelay = time.getTimeInMillis() - now.getTime();
            _reloadOnNextUpdate = true;
        }

        // A delay of zero or less, for example when the first start plus a day is already past,
        // posts nothing.
        if (nextDelay > 0) {
            // One extra millisecond makes sure the clock has reached the next start when the
            // runnable runs, so that item is picked.
            _handler.postDelayed(_updateRunnable, nextDelay + 1);
        }
    }

    private final Runnable _updateRunnable = () -> {
        // Chooses between a full reload and a redraw, based on the flag set by updateDisplay.
        if (_reloadOnNextUpdate) {
            loadFeed();
        } else {
            updateDisplay();
        }
    };

    private void toggleFavorite(View button) {
        // The button's selected state mirrors the manager through updateDisplay and the broadcast
        // receiver, so it decides whether to add or remove.
        if (button.isSelected()) {
            _favoriteManager.removeFavorite(_currentItem);
            button.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_currentItem);
            button.setSelected(true);
        }
    }

    private void doShare() {
        _shareProvider.shareItem(_currentItem);
    }

    private void loadFeed() {
        _reloadOnNextUpdate = false;

        // A new request is made only when none exists or the last one has already delivered;
        // onResponse does not clear the field, so this check stops repeat loads while one is
        // pending.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    /**
     * The start tag is required; each present tag's outputFormat is used as a SimpleDateFormat
     * pattern in the device locale. The string resource chosen here must match how many values
     * updateDisplay passes for that combination of tags.
     */
    private void initializeDateFormats() {
        // start time always included
        _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());

        // day included only if specified
        if (_feature.getDayTag() != null && !_feature.getDayTag().isEmpty()) {
            _dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());

            // if day, stop time included only if specified
            if (_feature.getStopTag() != null && !_feature.getStopTag().isEmpty()) {
                Log.d(TAG, "has dayTag - stopTag = " + _feature.getStopTag());
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
            } else {
                // no stop tag
                _stopTimeFormat = null;
                _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
            }

        } else {
            // no day tag
            // don't add day
            _dayFormat = null;

            // if day is not added, stop time included only if specified
            if (_feature.getStopTag() != null && !_feature.getStopTag().isEmpty()) {
                Log.d(TAG, "stopTag = " + _feature.getStopTag());
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
            } else {
                // no stop tag
                _stopTimeFormat = null;
                _dateStringFormat = null;
            }
        }
    }

    /**
     * Adapter with a single row that wraps the fragment's inflated view, giving the scroller a
     * list entry that follows _currentItem.
     */
    private class TimeFeedSingleAdapter extends BaseAdapter implements DateAdapterInterface {
        private final View _view;

        public TimeFeedSingleAdapter(View view) {
            _view = view;
        }

        @Override
        public int getCount() {
            // Reports one row once any items have loaded, and none before.
            return (_items != null && _items.size() > 0) ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return _currentItem;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return _view;
        }

        @Override
        public Date getDateForItem(int position) {
            // Falls back to the epoch when no item has been chosen yet.
            return _currentItem != null ? _currentItem.getStartTime() : new Date(0L);
        }
    }

}
