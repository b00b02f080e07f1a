/*
 * Shows a feature's Instagram items as a list of full-width images with user avatar, name,
 * relative age and caption, loaded through a Volley request queue supplied by the host activity.
 * onAttach reads the feature and the in-scroller flag from the arguments, and onActivityCreated
 * builds the adapter and starts the first load. The fragment itself receives both success and
 * error callbacks, and errors are handled as an empty result. Standalone, it wraps its view in a
 * pull-to-refresh layout and toggles progress itself; inside a scroller it creates no view and
 * instead reports readiness through the listener.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.CircleNetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.InstagramItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Instagram;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstagramListFragment extends ListWithProgressFragment
        implements SwipeRefreshLayout.OnRefreshListener, ListFeatureInterface,
                   Response.Listener<List<InstagramItem>>, Response.ErrorListener {
    private static final String TAG = InstagramListFragment.class.getSimpleName();
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Shared static formatters used only by getAgeString for dates older than a day, giving day
     * plus short month and a two-digit year.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

    private SwipeRefreshLayout _swipeRefreshLayout;
    private InstagramAdapter _adapter;

    private VolleyProvider _volleyProvider;
    /**
     * Kept across updates so one request object is reused; onStop cancels it and resets it to
     * null, which is what lets onStart tell that a reload is needed.
     */
    private Instagram.InstagramRequest _request;

    /**
     * When true, onCreateView returns no view, so _swipeRefreshLayout stays null and every use of
     * it is guarded by this flag.
     */
    private boolean _isInScroller;
    private Instagram _feature;
    private OnListFeatureReadyListener _readyListener;

    /**
     * Create a new instance of this Fragment and return it.
     *
     * @param feature    {@link Instagram} feature.
     * @param isInScroller if true, the containing fragment should provide refresh control.
     * @return the created Fragment.
     */
    public static InstagramListFragment newInstance(Instagram feature, boolean isInScroller) {
        InstagramListFragment fragment = new InstagramListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    public InstagramListFragment() {
        super(R.layout.fragment_instagram_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _volleyProvider = (VolleyProvider)context;

        Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (_isInScroller) return null;

        View ret = super.onCreateView(inflater, container, savedInstanceState);
        if (ret == null) return null;

        // Consumes every touch on the root and turns ACTION_UP into a click, so touches do not
        // pass through to views underneath.
        ret.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();

        TextView title = ret.findViewById(R.id.instagramTitle);
        if (_feature.showTitle()) {
            title.setBackgroundColor(colors.getTitleBackground());
            title.setTextColor(colors.getTitleText());
            title.setText(_feature.getName());

            // Combined with a horizontal flag, for example BOTTOM|START when the title is aligned
            // to the start, or BOTTOM|CENTER_HORIZONTAL otherwise.
            int gravity = Gravity.BOTTOM;
            if (_feature.titleAlignStart()) {
                gravity |= Gravity.START;
            } else {
                gravity |= Gravity.CENTER_HORIZONTAL;
            }
            title.setGravity(gravity);
        } else {
            title.setVisibility(View.GONE);
        }

        ListView list = ret.findViewById(android.R.id.list);
        list.setDividerHeight(0);

        // The inflated view is wrapped in the swipe layout, which then becomes the fragment's
        // root; the context is taken from container, so container must be non-null here.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(ret, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colors.getBackground());
        _swipeRefreshLayout.setColorSchemeColors(
                colors.getHeader(),
                colors.getButtonSelected(),
                colors.getButtonPressed(),
                foreground
        );

        return _swipeRefreshLayout;
    }

    @SuppressWarnings({"SameParameterValue", "SuspiciousNameCombination"})
    private static boolean canListViewScrollUp(ListView list) {
        // A negative direction asks whether the list can still scroll toward its top.
        return list.canScrollVertically(-1);
    }

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView list = getListView();
            return (list.getVisibility() == View.VISIBLE) && canListViewScrollUp(list);
        }
    }

    private class InstagramAdapter extends ArrayAdapter<InstagramItem>
            implements DateAdapterInterface {
        private final int _imageHeight;
        private final LayoutInflater _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public InstagramAdapter() {
            super(getActivity(), 0);
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Images get a height equal to the screen width in pixels, so on a 1080-pixel-wide
            // screen each image is 1080 pixels tall.
            _imageHeight = dm.widthPixels;
        }

        public void setData(List<InstagramItem> data) {
            // A null list just clears the adapter, which is how the error path ends up showing the
            // empty text.
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.instagram_list_item, parent, false);
            }

            // Recycled rows reuse the Holder stored in the view's tag, so styling and height are
            // applied once per row view, not on each bind.
            Holder holder = Holder.get(convertView, _feature, _imageHeight);
            InstagramItem item = getItem(position);

            holder.image.setImageUrl(item.getImageLink(), _volleyProvider.getImageLoader());
            holder.userImage.setImageUrl(item.getUserImageLink(), _volleyProvider.getImageLoader());
            holder.userName.setText(item.getUserName());
            holder.date.setText(getAgeString(item.getDate()));
            holder.caption.setText(item.getCaption());

            return convertView;
        }

        @Nullable
        @Override
        public Date getDateForItem(int position) {
            InstagramItem item = getItem(position);
            return item.getDate();
        }
    }

    private static class Holder {
        NetworkImageView image;
        CircleNetworkImageView userImage;
        TextView userName;
        TextView date;
        TextView caption;

        public static Holder get(View itemView, Instagram feature, int imageHeight) {
            // A tag of any other type is treated as absent and a new Holder is built, which then
            // replaces the tag.
            if (itemView.getTag() instanceof Holder) {
                return (Holder) itemView.getTag();
            } else {
                return new Holder(itemView, feature, imageHeight);
            }
        }

        private Holder(View itemView, Instagram feature, int imageHeight) {
            image = itemView.findViewById(R.id.instagramImage);
            userImage = itemView.findViewById(R.id.instagramUserImage);
            userName = itemView.findViewById(R.id.instagramUserName);
            date = itemView.findViewById(R.id.instagramDate);
            caption = itemView.findViewById(R.id.instagramCaption);

            FeatureColors colors = feature.getColors();
            int foreground = colors.getForeground();

            // Multiplying the overlay drawable by the feature background tints it to the feature's
            // colours.
            itemView.findViewById(R.id.instagramOverlay).getBackground()
                    .setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);

            ViewGroup.LayoutParams lp = image.getLayoutParams();
            lp.height = imageHeight;
            image.setLayoutParams(lp);

            userImage.setBorderColor(foreground);
            userName.setTextColor(foreground);
            date.setTextColor(foreground);
            caption.setTextColor(foreground);

            itemView.setTag(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before update, because its callbacks write into it.
        _adapter = new InstagramAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getColors().getForeground()));
        // Only this first load hides the list behind progress; later loads keep the current items
        // shown.
        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter check skips the first start, where onActivityCreated already loads; after
        // onStop has cancelled the request, this reloads.
        if (_adapter != null && _request == null) {
            update(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_request != null) {
            _request.cancel();
            _request = null;
        }
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {
        // Opens the item's link with any activity that handles VIEW; if none exists, a long toast
        // is shown instead of crashing.
        Uri uri = Uri.parse(_adapter.getItem(position).getLink());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.feature_feed_no_activity, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRefresh() {
        update(false);
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener readyListener) {
        _readyListener = readyListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading Instagram items: " + error.getMessage(), error);
        // An error is handled like an empty result, so the list ends up showing the empty text and
        // refreshing stops.
        onResponse(null);
    }

    @Override
    public void onResponse(List<InstagramItem> data) {
        _adapter.setData(data);

        if (!_isInScroller) {
            // If _isInScroller is true, then this is embedded in a scroll view, and
            // someone else needs to take care of this.
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            // The list animates in only when resumed; otherwise it is shown at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else {
            // Inside a scroller the owner decides what to do with the loaded adapter; with no
            // listener set, the data is only stored.
            if (_readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    private void update(boolean showProgress) {
        // Progress and the swipe switch apply only to the standalone layout; the swipe layout is
        // disabled until onResponse enables it again.
        if (!_isInScroller && showProgress) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }

        if (_request == null) {
            _request = _feature.getInstagramRequest();
        }

        // Queues the request with this fragment as both the success and the error listener.
        _request.add(_volleyProvider.getRequestQueue(), this, this);
    }

    private static String getAgeString(Date date) {
        // For example, an item 90 seconds old gives ageMillis 90000, which is not under a minute
        // but is under an hour, so ageMinutes 1 yields "1m"; 5 hours 30 minutes yields "5h".
        long ageMillis = System.currentTimeMillis() - date.getTime();
        long ageSeconds = ageMillis / 1000;
        long ageMinutes = ageSeconds / 60;

        if (ageMillis < DateUtils.MINUTE_IN_MILLIS) {
            return String.format(DEFAULT_LOCALE, "%ds", ageSeconds);
        } else if (ageMillis < DateUtils.HOUR_IN_MILLIS) {
            return String.format(DEFAULT_LOCALE, "%dm", ageMinutes);
        } else if (ageMillis < DateUtils.DAY_IN_MILLIS) {
            return String.format(DEFAULT_LOCALE, "%dh", ageMinutes / 60);
        } else {
            String year = YEAR_FORMAT.format(date);
            String mdy = DATE_FORMAT.format(date) + " " + year;
            // Items from the current year drop the year, judged by the two-digit year strings, so
            // a date shows as day and month only.
            if (year.equals(YEAR_FORMAT.format(new Date()))) {
                mdy = DATE_FORMAT.format(date);
            }

            return mdy;
        }
    }
}
