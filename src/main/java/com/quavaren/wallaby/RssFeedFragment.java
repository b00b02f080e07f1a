/*
 * Displays one RSS feed feature as a list of items, either full screen with a pull-to-refresh
 * wrapper and All, Favorites and Downloads tabs, or inside a scrolling host where no view is built
 * and the adapter goes to a ready listener instead. The feature and the scroller flag arrive as
 * arguments and are read in onAttach. After that, onCreateView builds the title and tab row, and
 * onActivityCreated installs the adapter and either shows cached items or calls update. update
 * queues a Volley request or reads favorites or downloads locally, and every source ends in
 * onResponse. The nested adapter picks a row layout from the image settings, and Holder configures
 * each row once and caches itself in the row's tag.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.databinding.FeedTitleImageCenterBinding;
import com.quavaren.wallaby.databinding.FeedTitleImageEndBinding;
import com.quavaren.wallaby.databinding.FeedTitleImageStartBinding;
import com.quavaren.wallaby.databinding.FragmentRssFeedBinding;
import com.quavaren.wallaby.ext.TextViewKt;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The fragment is itself the callback for the Volley request, the swipe layout, the list and every
 * row button, so all of those events arrive at methods of this class.
 */
public class RssFeedFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ProgressRingController.OnClickListener, Response.Listener<List<FeedItem>>, Response.ErrorListener, ListFeatureInterface {
    private static final String TAG = "RssFeedFragment";

    /**
     * Argument keys. The feature is stored as a Parcelable and must be present, or onAttach
     * throws.
     */
    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";

    private FragmentRssFeedBinding binding;

    protected ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;

    private RssFeed _feature;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private FeedAdapter _adapter;
    /**
     * Starts empty and is replaced by a copy on each onResponse, so getItems never returns null.
     */
    private ArrayList<FeedItem> _items = new ArrayList<>(0);
    /**
     * The Volley request in flight, if any. update queues a new one only when this is null or its
     * response was already delivered.
     */
    private Request<?> _feedRequest;
    /**
     * Set by onStop when it cancels an undelivered request, so that onStart knows to issue it
     * again.
     */
    private boolean _feedRequestCancelled = false;

    private boolean _isInScroller = false;
    /**
     * True only inside a scroller with a negative feature limit. The adapter then keeps just the
     * first item, and tapping that row opens the whole feature.
     */
    protected boolean _isSingleViewMode = false;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    protected FavoriteManager _favoriteManager;

    /**
     * Top margin in pixels that Holder applies to the gradient overlay of each row.
     */
    private int _gradientMargin;

    private TextView _title;
    private NetworkImageView _titleImage;

    /**
     * The tab button whose selected state means favorites. Which binding button fills this role
     * depends on the feature's favorite and download flags. On the full-screen path it is always
     * assigned, even when hidden, so update and toggleFavorite can read its state.
     */
    private Button _favoritesButton;

    /**
     * Pixel text sizes for the title span and for the subtitle and author spans in each row.
     */
    private int _titleSize;
    private int _subtitleSize;

    /**
     * Row height in pixels, converted from the feature's density-independent value. Zero or less
     * makes the adapter fall back to a dimension resource.
     */
    private int _rowHeight;

    /**
     * Packs the feature and the scroller flag into a Bundle sized for two entries. Use this rather
     * than the empty constructor, because onAttach throws without these arguments.
     */
    public static RssFeedFragment newInstance(RssFeed feature, boolean isInScroller) {
        RssFeedFragment fragment = new RssFeedFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_FEATURE, feature);
        args.putBoolean(ARG_IN_SCROLLER, isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hands the layout id to the base class, which inflates it in its own onCreateView.
     */
    public RssFeedFragment() {
        // Required empty public constructor
        super(R.layout.fragment_rss_feed);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement all three provider interfaces. One failed cast is rethrown with
        // a message that names all three.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement "
                    + ShareProvider.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + ", and "
                    + FeatureSupportInterface.class.getSimpleName());
        }

        // Arguments are read here, so _feature and the derived sizes are ready before any view or
        // adapter code runs.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        _isInScroller = args.getBoolean(ARG_IN_SCROLLER);
        _feature = args.getParcelable(ARG_FEATURE);
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument " + ARG_FEATURE);
        }

        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
        // A negative limit in a scroller means single-item display, but update still requests
        // Math.abs(limit) items. For example, a limit of -1 asks for one.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;
        Resources res = getResources();
        _gradientMargin = res.getDimensionPixelSize(R.dimen.feature_rss_feed_item_gradient_margin);
        _titleSize = res.getDimensionPixelSize(R.dimen.feed_list_item_text_title);
        _subtitleSize = res.getDimensionPixelSize(R.dimen.feed_list_item_text_subtitle);
        // Converts dp to px, rounding to the nearest pixel. A density of 2.625 and a row height of
        // 80 give 210.0 + 0.5, which truncates to 210. A row height of 0 stays 0.
        _rowHeight = (int) (res.getDisplayMetrics().density * _feature.getRowHeight() + 0.5);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a scroller no view exists, so binding, _swipeRefreshLayout, _title and
        // _favoritesButton stay null. The lifecycle and update paths check _isInScroller before
        // touching them.
        if (_isInScroller) {
            return null; // don't show a swipe-refresh layout in scrolling fragment
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        // Consuming every touch keeps it from reaching views below this fragment. Calling
        // performClick on ACTION_UP keeps the click reported to accessibility services.
        view.setOnTouchListener((v, event) -> {
            // Swallow all touch events
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Call performClick on ACTION_UP
                v.performClick();
            }
            return true;
        });

        binding = FragmentRssFeedBinding.bind(view);

        FeatureColors colors = _feature.getColors();

        String titleImageURL = _feature.getTitleImage();
        // A title image is used only when a URL is set, the title is shown, and the root is a
        // ViewGroup whose first child can be swapped out.
        boolean useTitleImage = titleImageURL != null && !titleImageURL.isEmpty() && _feature.showTitle() && view instanceof ViewGroup;
        if (useTitleImage) {
            ViewGroup rootView = (ViewGroup) view;
            View titleView;
            // Centered takes precedence over at-end, and with neither flag the image sits at the
            // start. All three layouts expose the same title and image ids, so only the binding
            // class differs.
            if (_feature.isTitleImageCentered()) {
                FeedTitleImageCenterBinding titleBinding =
                        FeedTitleImageCenterBinding.inflate(inflater, rootView, false);
                _title = titleBinding.rssFeedTitle;
                _titleImage = titleBinding.rssFeedTitleImage;
                titleView = titleBinding.getRoot();
            } else if (_feature.isTitleImageAtEnd()) {
                FeedTitleImageEndBinding titleBinding =
                        FeedTitleImageEndBinding.inflate(inflater, rootView, false);
                _title = titleBinding.rssFeedTitle;
                _titleImage = titleBinding.rssFeedTitleImage;
                titleView = titleBinding.getRoot();
            } else {
                FeedTitleImageStartBinding titleBinding =
                        FeedTitleImageStartBinding.inflate(inflater, rootView, false);
                _title = titleBinding.rssFeedTitle;
                _titleImage = titleBinding.rssFeedTitleImage;
                titleView = titleBinding.getRoot();
            }

            if (_feature.isTitleImagePadded()) {
                Resources res = getResources();
                int horizontalPadding = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                int verticalPadding = res.getDimensionPixelSize(R.dimen.feature_rss_feed_image_title_padding);
                titleView.setPaddingRelative(horizontalPadding, verticalPadding,
                        horizontalPadding, verticalPadding);
            }

            // color the title area
            titleView.setBackgroundColor(colors.getTitleBackground());

            // Replaces the layout's first child, the default title area, with the inflated image
            // title at the same index.
            rootView.removeViewAt(0);
            rootView.addView(titleView, 0);
        }

        // Selected tab buttons are tinted with the foreground color, and the swipe wrapper takes
        // the feature background.
        int selectedBackground = _feature.getForegroundColor();
        int swipeRefreshBackground = _feature.getBackgroundColor();

        // Show/hide title
        if (_feature.showTitle() && _title != null) {
            // color the title; set the title area background if there is no image
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());
            // With an image, the title text is centered vertically over it. The image either crops
            // to fill or fits whole, and loads through the shared Volley image loader.
            if (useTitleImage && _titleImage != null) {
                int gravityHorizontal = _feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
                _title.setGravity(gravityHorizontal | Gravity.CENTER_VERTICAL);

                ImageView.ScaleType scaleType = _feature.isTitleImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;
                _titleImage.setScaleType(scaleType);

                _titleImage.setImageUrl(titleImageURL, _volleyProvider.getImageLoader());
            } else {
                _title.setBackgroundColor(colors.getTitleBackground());

                int gravityHorizontal = _feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
                _title.setGravity(gravityHorizontal | Gravity.BOTTOM);
            }
        } else if (_title != null) {
            _title.setVisibility(View.GONE);
        }

        // All starts selected, so the first update goes to the network feed.
        binding.rssFeedAllButton.setSelected(true);

        // customize other buttons and add onClick listeners
        if (_feature.hasFavorite()) {
            binding.rssFeedAllButton.setTextColor(_feature.getInverseColorStateList());
            binding.rssFeedAllButton.getBackground().setColorFilter(selectedBackground, PorterDuff.Mode.MULTIPLY);

            if (_feature.hasDownload()) {
                _favoritesButton = binding.rssFeedButton2;
                _favoritesButton.setTextColor(_feature.getInverseColorStateList());
                binding.rssFeedButton2.getBackground().setColorFilter(selectedBackground, PorterDuff.Mode.MULTIPLY);
                binding.rssFeedButton2.setText(R.string.feature_feed_favorites);
                binding.rssFeedButton2.setOnClickListener(b -> {
                    // A click on a tab that is already selected is ignored, so it does not trigger
                    // a second reload.
                    if (!b.isSelected()) {
                        showFavorites(binding.rssFeedButton2, binding.rssFeedButton3);
                    }
                });

                binding.rssFeedButton3.setTextColor(_feature.getInverseColorStateList());
                binding.rssFeedButton3.getBackground().setColorFilter(selectedBackground, PorterDuff.Mode.MULTIPLY);
                binding.rssFeedButton3.setText(R.string.feature_feed_downloads);
                binding.rssFeedButton3.setOnClickListener(b -> {
                    if (!b.isSelected()) {
                        showDownloads(binding.rssFeedButton2, binding.rssFeedButton3);
                    }
                });
            } else {

                binding.rssFeedButton2.setVisibility(View.GONE);
                _favoritesButton = binding.rssFeedButton3;
                _favoritesButton.setTextColor(_feature.getInverseColorStateList());
                binding.rssFeedButton3.getBackground().setColorFilter(selectedBackground, PorterDuff.Mode.MULTIPLY);
                binding.rssFeedButton3.setText(R.string.feature_feed_favorites);
                binding.rssFeedButton3.setOnClickListener(b -> {
                    if (!b.isSelected()) {
                        showFavorites(binding.rssFeedButton3, binding.rssFeedButton2);
                    }
                });
            }
        } else if (_feature.hasDownload()) {
            binding.rssFeedAllButton.setTextColor(_feature.getInverseColorStateList());
            binding.rssFeedAllButton.getBackground().setColorFilter(selectedBackground, PorterDuff.Mode.MULTIPLY);

            _favoritesButton = binding.rssFeedButton2;
            _favoritesButton.setVisibility(View.GONE);

            binding.rssFeedButton3.setTextColor(_feature.getInverseColorStateList());
            binding.rssFeedButton3.getBackground().setColorFilter(selectedBackground, PorterDuff.Mode.MULTIPLY);
            binding.rssFeedButton3.setText(R.string.feature_feed_downloads);
            binding.rssFeedButton3.setOnClickListener(b -> {
                if (!b.isSelected()) {
                    // Button 2 is hidden in this setup, but passing it keeps its selected state
                    // false. That state is what sends update down the downloads branch.
                    showDownloads(binding.rssFeedButton2, binding.rssFeedButton3);
                }
            });
        } else {
            _favoritesButton = binding.rssFeedButton2; // set here to avoid NPEs
            // With neither favorites nor downloads, the whole tab row is hidden and only the All
            // list is used.
            binding.rssFeedButtonContainer.setVisibility(View.GONE);
        }

        // Logs the root view's height five seconds later. It has no effect on layout.
        binding.rssFeedButtonContainer.postDelayed(() -> {
            Log.d("Scroll", "List view is " + view.getHeight() + "px high");
        }, 5000);

        ListView listView = view.findViewById(android.R.id.list);
        // Hidden separators get zero height. Otherwise the divider uses the title background
        // color. When the title and list backgrounds are equal, it uses a color derived from the
        // foreground instead.
        if (_feature.isSeparatorHidden()) {
            listView.setDividerHeight(0);
        } else {
            Resources res = getResources();
            int dividerColor;
            if (Objects.equals(colors.getBackground(), colors.getTitleBackground())){
                dividerColor = FeatureColors.createDividerColor(colors.getForeground());
            } else {
                dividerColor = colors.getTitleBackground();
            }
            Drawable divider = new ColorDrawable(dividerColor);
            listView.setDivider(divider);
            listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.feature_app_settings_divider_height));
        }
        binding.rssFeedAllButton.setOnClickListener((view1) -> onShowAllClick());

        // Wrap the list container in a SwipeRefreshLayout
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, -1, -1);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(swipeRefreshBackground);
        // The refresh spinner cycles through these four colors.
        _swipeRefreshLayout.setColorSchemeColors(_feature.getHeaderColor(),
                _feature.getSelectedButtonBackgroundColor(),
                _feature.getPressedButtonBackgroundColor(),
                selectedBackground);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter must exist before any onResponse, since onResponse calls setData on it.
        _adapter = createAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getForegroundColor()));

        // Cached items are shown at once, without a request. update runs only when nothing is
        // cached, or when a non-All tab is selected on the full-screen path. In that case update
        // reads favorites or downloads instead of the network.
        List<FeedItem> cached = _feature.getCachedList(true);
        if (cached == null || (!_isInScroller && !binding.rssFeedAllButton.isSelected())) {
            update(true);
        } else {
            onResponse(cached);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listens only for favorite changes to this feature, keyed by its id, so rows can re-read
        // their favorite state while the fragment is started.
        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }

        // A request that onStop cancelled is issued again with refreshList false, so the list
        // stays visible while it reloads.
        if (_feedRequestCancelled) {
            _feedRequestCancelled = false;
            update(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an undelivered request is cancelled, and the flag lets onStart restart it. A
        // delivered request is left alone, because its result has already reached onResponse.
        if (_feedRequest != null && !_feedRequest.hasHadResponseDelivered()) {
            _feedRequestCancelled = true;
            _feedRequest.cancel();
            _feedRequest = null;
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        // Drops the view references when the view is destroyed, since the fragment can outlive its
        // view.
        super.onDestroyView();
        binding = null;
        _title = null;
        _titleImage = null;
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // In single-view mode the lone row stands for the whole feature, so a tap opens the
        // feature rather than the item.
        if (_isSingleViewMode) {
            _feature.onSelected(getActivity(), _featureSupport);
            return;
        }

        FeedItem item = (FeedItem) _adapter.getItem(position);
        // A null entry at the tapped position is ignored.
        if (item == null) {
            return;
        }

        Feature.DetailDisplayType detailDisplayType = _feature.getContentDisplayType();

        // Register web link press
        RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
        String link = item.getLink();
        if (registrationClient != null) {
            link = registrationClient.processWebLink(link);
        }

        // External display hands the link to any app that handles ACTION_VIEW. If no app can
        // handle it, an alert is shown instead. The getContext check skips all of this when the
        // fragment is detached.
        if (detailDisplayType == Feature.DetailDisplayType.EXTERNAL) {
            if (getContext() != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
        } else {
            // When the content tag says content appears in the detail view, the in-app container
            // opens at the tapped position and is told whether the favorites tab is selected.
            // Otherwise the link opens in a web fragment that uses the feature colors.
            XmlTagSettings tagSettings = _feature.getContentTag();
            boolean showContent = tagSettings != null && tagSettings.isInContent;
            if (showContent) {
                _featureSupport.showFeatureContentFragment(this, _feature, detailDisplayType,
                        RssFeedContainerFragment.newInstance(_feature, position, _favoritesButton != null ? _favoritesButton.isSelected() : false));
            } else {
                _featureSupport.showFeatureContentFragment(this, _feature, detailDisplayType,
                        WebLinkFragment.newInstance(link,
                                _feature.getBackgroundColor(), _feature.getForegroundColor()));
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull refresh reloads without hiding the list, because the swipe spinner already shows
        // progress.
        Log.d(TAG, "onRefresh");
        update(false);
    }

    @Override
    public void onClick(ProgressRingController button) {
        // Do nothing
    }

    @Override
    public void onClick(View button) {
        // All row buttons share this listener and are told apart by id. For favorite and share,
        // the tag holds the FeedItem. For download, it holds the Integer position. getView sets
        // these tags.
        int id = button.getId();
        if (id == R.id.feedItemFavoriteButton) {
            toggleFavorite(button);
        } else if (id == R.id.feedItemDownloadButton) {
            onDownloadClick((int) button.getTag(), button.isSelected());
        } else if (id == R.id.feedItemShareButton) {
            doShare((FeedItem) button.getTag());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clearing the request first lets a later update issue a new one.
        _feedRequest = null;

        // When the error carries a cached copy, that stale data is shown as a normal response. If
        // the cached payload is not a list, the underlying cause is logged and an empty list is
        // shown instead.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse combinedError = (VolleyErrorWithCachedResponse) error;
            try {
                //noinspection unchecked
                onResponse((List<FeedItem>) combinedError.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
                error = (VolleyError) combinedError.getCause();
            }
        }

        if (error != null) {
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        }

        // Show the fragment with an empty list.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<FeedItem> list) {
        // Create a defensive copy of the list.
        _items = new ArrayList<>(list);
        // The adapter receives the incoming list itself, while _items keeps the copy that getItems
        // returns.
        _adapter.setData(list);

        // On the full-screen path this stops the spinner and allows pulling only on the All tab.
        // It then reveals the list, animating only when resumed. In a scroller, the ready listener
        // receives the adapter instead.
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(binding.rssFeedAllButton.isSelected());
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) { // for scrolling view
        // A cached list delivered during onActivityCreated reaches the host only if this listener
        // is already set by then.
        _readyListener = listener;
    }

    /**
     * Selecting All clears the other tabs and reloads with the progress view shown. A click on an
     * already selected All does nothing.
     */
    public void onShowAllClick() {
        if (!binding.rssFeedAllButton.isSelected()) {
            binding.rssFeedAllButton.setSelected(true);
            binding.rssFeedButton2.setSelected(false);
            binding.rssFeedButton3.setSelected(false);
            update(true);
        }  // else do nothing!
    }

    protected boolean isInScroller() {
        return _isInScroller;
    }

    /**
     * The base class has no download support. The download hooks do nothing, and getDownloads
     * returns an empty list until a subclass overrides them.
     */
    protected void onDownloadClick(int position, boolean isDownloading) {
        // Do nothing; handled by subclasses
    }

    protected List<FeedItem> getDownloads() {
        return new ArrayList<>(0);
    }

    protected void updateAdapterViewForDownload(int position, Holder holder) {
        // Do nothing; handled by subclass
    }

    /**
     * Subclasses may return their own FeedAdapter. This is called once, from onActivityCreated.
     */
    protected FeedAdapter createAdapter() {
        return new FeedAdapter();
    }

    protected FeedAdapter getAdapter() {
        return _adapter;
    }

    protected ArrayList<FeedItem> getItems() {
        return _items;
    }

    protected RssFeed getFeature() {
        return _feature;
    }

    /**
     * The tag holds the row's FeedItem. Removing a favorite while the favorites tab is shown full
     * screen also drops the row at once, so the list matches the stored favorites without a
     * reload.
     */
    private void toggleFavorite(View button) {
        if (button.isSelected()) {
            _favoriteManager.removeFavorite((FeedItem) button.getTag());
            button.setSelected(false);
            if (!_isInScroller && _favoritesButton.isSelected()) {
                _adapter.remove((FeedItem) button.getTag());
            }
        } else {
            _favoriteManager.addFavorite((FeedItem) button.getTag());
            button.setSelected(true);
        }
    }

    private void doShare(FeedItem item) {
        _shareProvider.shareItem(item);
    }

    /**
     * Both tab helpers take the button to select and the one to clear, because which binding
     * button plays each role depends on the feature's flags.
     */
    private void showDownloads(Button notDownloads, Button downloads) {
        downloads.setSelected(true);
        notDownloads.setSelected(false);
        binding.rssFeedAllButton.setSelected(false);
        update(true);
    }

    private void showFavorites(Button favorites, Button notFavorites) {
        favorites.setSelected(true);
        notFavorites.setSelected(false);
        binding.rssFeedAllButton.setSelected(false);
        update(true);
    }

    /**
     * With refreshList true, the list is hidden behind the progress view and pulling is disabled
     * until onResponse re-enables it. A pull refresh passes false.
     */
    private void update(boolean refreshList) {
        if (!_isInScroller && refreshList) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }


        // The source follows the selected tab. All, or any scroller call, loads from the network;
        // favorites come from the manager; any other selection means downloads. Only the network
        // path is asynchronous, and the other two call onResponse at once.
        if (_isInScroller || binding.rssFeedAllButton.isSelected()) {
            // A pending undelivered request is reused, so pulling twice does not queue a second
            // one.
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest(Math.abs(_feature.getLimit()), this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }
        } else if (_favoritesButton.isSelected()) {
            onResponse(_favoriteManager.getFavorites());
        } else {
            // Downloads!
            onResponse(getDownloads());
        }
    }

    private static boolean canListViewScrollUp(ListView listView) {
        // The negative direction asks whether content lies above, that is, whether the list is not
        // yet at its top.
        return listView.canScrollVertically(-1);
    }

    /**
     * A pull starts a refresh only when the list is visible and already at its top; otherwise the
     * list scrolls. It asks getListView because the ListView sits inside the wrapped view rather
     * than being its direct child.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(@NonNull Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    /**
     * Builds row views for feed items. The constructor fixes the layout, the row height and which
     * text parts appear, based on the feature settings. getView then joins title, subtitle and
     * author into one styled text per row.
     */
    protected class FeedAdapter extends ArrayAdapter<FeedItem> implements DateAdapterInterface {
        protected final LayoutInflater _inflater;
        protected final int _layoutResourceId;
        protected final int _rowHeight;
        /**
         * True only when the image type is non-zero and the image tag is shown in the list.
         */
        protected final boolean _loadImages;
        protected final String _defaultImageLink;
        /**
         * Null when dates are not shown in the list, in which case getView leaves the date view
         * untouched.
         */
        protected final SimpleDateFormat _dateFormat;
        protected final boolean _isTitleHtml;
        protected final boolean includeTitle;
        protected final boolean _isSubtitleHtml;
        protected final boolean includeSubtitle;
        protected final boolean _isAuthorHtml;
        protected final boolean includeAuthor;

        public FeedAdapter() {
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A positive fragment row height takes precedence. Otherwise each layout falls back to
            // its own default dimension.
            int fragmentRowHeight = RssFeedFragment.this._rowHeight;
            // The text-only layout is used when images are off: image type 0, no image tag, or an
            // image tag not shown in the list. For example, image type 2 with an in-list image tag
            // takes the default case and the full-width layout.
            if (_feature.getImageType() == 0
                    || _feature.getImageTag() == null
                    || !_feature.getImageTag().isInList) {
                _layoutResourceId = R.layout.feed_list_item_v5;
                _loadImages = false;
                _rowHeight = fragmentRowHeight > 0 ? fragmentRowHeight : getResources().getDimensionPixelSize(R.dimen.feed_small_feed_height);
            } else {
                _loadImages = true;
                // image type 1 is small, 3 is half width, anything else is full width
                switch (_feature.getImageType()) {
                    case 1:
                        _layoutResourceId = R.layout.feed_image_small_list_item_v5;
                        _rowHeight = fragmentRowHeight > 0 ? fragmentRowHeight : getResources().getDimensionPixelSize(R.dimen.feed_small_image_height);
                        break;
                    case 3:
                        // The half-width case records the start layout as its marker, and getView
                        // swaps in the end layout for odd positions.
                        _layoutResourceId = R.layout.feed_image_half_start_list_item_v5;
                        _rowHeight = fragmentRowHeight > 0 ? fragmentRowHeight : getResources().getDimensionPixelSize(R.dimen.feed_full_image_height);
                        break;
                    default:
                        _layoutResourceId = R.layout.feed_image_full_list_item_v5;
                        _rowHeight = fragmentRowHeight > 0 ? fragmentRowHeight : getResources().getDimensionPixelSize(R.dimen.feed_full_image_height);
                        break;
                }
            }
            _defaultImageLink = _feature.getDefaultImage();

            XmlTagSettings dateTag = _feature.getDateTag();
            if (dateTag != null && dateTag.isInList) {
                // The output pattern comes from the date tag and is formatted in the device
                // locale.
                _dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
            } else {
                _dateFormat = null;
            }

            XmlTagSettings titleTag = _feature.getTitleTag();
            // A missing tag means the part is neither shown nor parsed as HTML.
            if (titleTag != null) {
                _isTitleHtml = titleTag.isHtml;
                includeTitle = titleTag.isInList;
            } else {
                includeTitle = false;
                _isTitleHtml = false;
            }

            XmlTagSettings subtitleTag = _feature.getSubtitleTag();
            if (subtitleTag != null) {
                _isSubtitleHtml = subtitleTag.isHtml;
                includeSubtitle = subtitleTag.isInList;
            } else {
                includeSubtitle = false;
                _isSubtitleHtml = false;
            }

            XmlTagSettings authorTag = _feature.getAuthorTag();
            if (authorTag != null) {
                _isAuthorHtml = authorTag.isHtml;
                includeAuthor = authorTag.isInList;
            } else {
                includeAuthor = false;
                _isAuthorHtml = false;
            }

        }

        public void setData(List<FeedItem> data) {
            // Replaces the contents, and a null list leaves the adapter empty. In single-view mode
            // only the first item is kept, so five items become one row.
            clear();
            if (data != null) {
                if (_isSingleViewMode) {
                    if (data.size() > 0) {
                        add(data.get(0));
                    }
                } else {
                    addAll(data);
                }
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Only freshly inflated rows get a layout and height; recycled rows keep theirs. For
            // the half layout, position 3 gives 3 % 2 = 1 and the end variant. This matches
            // getItemViewType, so a recycled row always has the right variant.
            if (convertView == null) {
                if (_layoutResourceId == R.layout.feed_image_half_start_list_item_v5) {
                    int layoutId = position % 2 != 0 ? R.layout.feed_image_half_end_list_item_v5 : R.layout.feed_image_half_start_list_item_v5;
                    convertView = _inflater.inflate(layoutId, parent, false);
                } else {
                    convertView = _inflater.inflate(_layoutResourceId, parent, false);
                }

                Log.d(TAG, "row height: " + _rowHeight);
                if (_rowHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                    // When the inflated row has no layout params, new ones are built with
                    // MATCH_PARENT width and the row height.
                    if (layoutParams == null) {
                        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _rowHeight);
                    } else {
                        layoutParams.height = _rowHeight;
                    }
                    convertView.setLayoutParams(layoutParams);
                }
            }

            // A Holder is built once per row and then reused from the tag, so startOfRow matters
            // only when it is created. The view types keep even and odd rows apart for the half
            // layout, which keeps that value correct.
            Holder holder = Holder.get(convertView, _feature, _gradientMargin, _isSingleViewMode,
                    position % 2 == 0, RssFeedFragment.this, RssFeedFragment.this);
            FeedItem item = getItem(position);

            if (item != null) {
                if (_loadImages && holder.image != null) {
                    // An item without an image link falls back to the feature's default image.
                    String url = TextUtils.isEmpty(item.getImageLink()) ? _defaultImageLink : item.getImageLink();
                    holder.image.setImageUrl(url, _volleyProvider.getImageLoader());
                }

                // Title, subtitle and author are joined with newlines, each in its own
                // absolute-size span. For example, an empty title with subtitle A and author B
                // gives A, a newline, then B. There is no leading newline, because start is 0 when
                // the subtitle is added.
                SpannableStringBuilder builder = new SpannableStringBuilder();

                String textItem = item.getTitle();
                CharSequence charSequence = textItem;
                if (includeTitle && charSequence != null && !textItem.isEmpty()) {
                    if (_isTitleHtml) {
                        charSequence = HtmlCompat.fromHtml(textItem, HtmlCompat.FROM_HTML_MODE_COMPACT);
                    }
                    builder.append(charSequence);
                    // Spans are measured from the builder after appending, so HTML conversion that
                    // changes the text length still leaves each span covering exactly its part.
                    builder.setSpan(new AbsoluteSizeSpan(_titleSize), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                int start = builder.length();

                textItem = item.getSubtitle();
                charSequence = textItem;
                if (includeSubtitle && charSequence != null && !textItem.isEmpty()) {
                    if (start > 0) {
                        builder.append('\n');
                    }
                    if (_isSubtitleHtml) {
                        charSequence = HtmlCompat.fromHtml(textItem, HtmlCompat.FROM_HTML_MODE_COMPACT);
                    }
                    builder.append(charSequence);
                    builder.setSpan(new AbsoluteSizeSpan(_subtitleSize), start,
                            builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = builder.length();

                textItem = item.getAuthor();
                charSequence = textItem;
                if (includeAuthor && charSequence != null && !textItem.isEmpty()) {
                    if (start > 0) {
                        builder.append('\n');
                    }
                    if (_isAuthorHtml) {
                        charSequence = HtmlCompat.fromHtml(textItem, HtmlCompat.FROM_HTML_MODE_COMPACT);
                    }
                    builder.append(charSequence);
                    builder.setSpan(new AbsoluteSizeSpan(_subtitleSize), start,
                            builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.title.setText(builder);
                if (_dateFormat != null) {
                    holder.date.setText(item.getDateString(_dateFormat));
                }
                // Favorite and share are bound only when visible. The favorite state is read fresh
                // from the manager on each bind, so a plain notifyDataSetChanged brings it up to
                // date.
                if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(item);
                    holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
                }

                if (holder.hasDownloads) {
                    // Download controls carry the position, so onClick and the subclass hook can
                    // locate the item.
                    holder.downloadButton.setTag(position);
                    holder.downloadProgressController.setTag(position);
                    updateAdapterViewForDownload(position, holder);
                }
                if (holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(item);
                }
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // There are two view types only for the half layout: 0 for even positions and 1 for
            // odd.
            return _layoutResourceId == R.layout.feed_image_half_start_list_item_v5 ? position % 2 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return _layoutResourceId == R.layout.feed_image_half_start_list_item_v5 ? 2 : 1;
        }

        @Override
        public Date getDateForItem(int position) {
            FeedItem item = getItem(position);
            // A missing item reports the current time.
            return item != null ? item.getDate() : new Date();
        }
    }

    /**
     * Per-row view cache, stored in the row's tag. Its constructor applies the feature colors,
     * visibility and image layout once. Values that depend on the item are set in getView.
     */
    static class Holder {
        NetworkImageView image;
        ImageView overlay;
        TextView title;
        TextView date;
        ColorableImageButton favoriteButton;
        ColorableImageButton downloadButton;
        ColorableImageButton shareButton;
        View downloadProgressContainer;
        TextView featureTitle;
        /**
         * True only when downloads are on and single-view mode is off. downloadProgressController
         * is null exactly when this is false, so check this first.
         */
        public final boolean hasDownloads;
        public final ProgressRingController downloadProgressController;

        public static Holder get(View view, RssFeed feature, int gradientMargin,
                                 boolean isSingleViewMode, boolean startOfRow,
                                 View.OnClickListener buttonClickListener,
                                 ProgressRingController.OnClickListener progressClickListener) {
            // Returns the tagged Holder if the row was bound before. The other arguments are used
            // only when a new Holder is built.
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            } else {
                return new Holder(view, feature, gradientMargin, isSingleViewMode, startOfRow, buttonClickListener, progressClickListener);
            }
        }

        private Holder(View view, RssFeed feature, int gradientMargin,
                       boolean isSingleViewMode, boolean startOfRow,
                       View.OnClickListener buttonClickListener,
                       ProgressRingController.OnClickListener progressClickListener) {
            FeatureColors colors = feature.getColors();
            int background = colors.getBackground();
            int foreground = colors.getForeground();

            image = view.findViewById(R.id.feedItemImage);
            overlay = view.findViewById(R.id.feedItemOverlay);
            title = view.findViewById(R.id.feedItemTitle);
            date = view.findViewById(R.id.feedItemDate);

            favoriteButton = view.findViewById(R.id.feedItemFavoriteButton);
            downloadButton = view.findViewById(R.id.feedItemDownloadButton);
            shareButton = view.findViewById(R.id.feedItemShareButton);
            downloadProgressContainer = view.findViewById(R.id.feedItemDownloadProgressContainer);

            featureTitle = view.findViewById(R.id.feedItemFeatureTitle);

            // The overlay drawable is tinted with the list background. The gradient variant is
            // also pushed down by gradientMargin.
            if (overlay != null) {
                if (feature.isOverlayGradient()) {
                    overlay.setImageResource(R.drawable.background_overlay_gradient);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
                    layoutParams.topMargin = gradientMargin;
                    overlay.setLayoutParams(layoutParams);
                }

                overlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
            }

            // The feature-title strip appears only in single-view mode, showing the feature name
            // in the feature colors.
            if (isSingleViewMode) {
                Drawable titleBackground = featureTitle.getBackground();
                if (titleBackground != null) {
                    titleBackground.setColorFilter(background, PorterDuff.Mode.MULTIPLY);
                }
                featureTitle.setTextColor(foreground);
                featureTitle.setText(feature.getName());
            } else {
                featureTitle.setVisibility(View.GONE);
            }

            XmlTagSettings titleTag = feature.getTitleTag();
            XmlTagSettings subtitleTag = feature.getSubtitleTag();
            XmlTagSettings authorTag = feature.getAuthorTag();
            // The text view is shown if any of title, subtitle or author appears in the list, and
            // getView fills it.
            if ((titleTag != null && titleTag.isInList)
                    || (subtitleTag != null && subtitleTag.isInList)
                    || (authorTag != null && authorTag.isInList)) {
                Log.d(TAG, "using title");
                title.setVisibility(View.VISIBLE);
                title.setTextColor(foreground);
                TextViewKt.noPartialLines(title);
            } else {
                Log.d(TAG, "not using title");
                title.setVisibility(View.GONE);
            }

            XmlTagSettings dateTag = feature.getDateTag();
            // With dates off, the date view becomes INVISIBLE rather than GONE, so it still takes
            // up its space in the layout.
            if (dateTag != null && dateTag.isInList) {
                date.setTextColor(foreground);
            } else {
                date.setVisibility(View.INVISIBLE);
            }

            if (image != null) {
                ImageView.ScaleType scaleType = feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;
                image.setScaleType(scaleType);
                // Small images (type 1) get a 1.25:1 ratio unless square. Padding adds the
                // gone-top and bottom margins plus a start margin. Half-width images (type 3) take
                // a start margin on even positions and an end margin on odd ones, matching the
                // start and end layouts.
                if (feature.getImageType() == 1) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) image.getLayoutParams();
                    if (!feature.isImageSquare()) {
                        layoutParams.dimensionRatio = "1.25:1";
                    }
                    if (feature.isImagePadded()) {
                        layoutParams.goneTopMargin = layoutParams.bottomMargin = view.getContext().getResources()
                                .getDimensionPixelSize(R.dimen.feed_list_item_margin_v5);
                        layoutParams.setMarginStart(view.getContext().getResources()
                                .getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    }
                    image.setLayoutParams(layoutParams);
                } else if (feature.getImageType() == 3) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) image.getLayoutParams();
                    if (feature.isImagePadded()) {
                        layoutParams.goneTopMargin = layoutParams.bottomMargin = view.getContext().getResources()
                                .getDimensionPixelSize(R.dimen.feed_list_item_margin_v5);

                        if (startOfRow) {
                            layoutParams.setMarginStart(view.getContext().getResources()
                                    .getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                        } else {
                            layoutParams.setMarginEnd(view.getContext().getResources()
                                    .getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                        }
                    }
                    image.setLayoutParams(layoutParams);
                }
            }

            // Each action button is hidden in single-view mode or when the feature lacks that
            // action. Visible buttons are colored and routed to the fragment's onClick.
            if (isSingleViewMode || !feature.hasFavorite()) {
                favoriteButton.setVisibility(View.GONE);
            } else {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(buttonClickListener);
            }
            // Focusable children in a ListView row block its item clicks, so each button is made
            // non-focusable, hidden or not.
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            if (isSingleViewMode || !feature.hasDownload()) {
                hasDownloads = false;

                downloadButton.setVisibility(View.GONE);
                downloadProgressController = null;
            } else {
                hasDownloads = true;

                downloadButton.setColors(colors);
                downloadButton.setOnClickListener(buttonClickListener);

                // The ring shows download progress out of a maximum of 100, in the foreground and
                // button colors, and reports its clicks to the fragment.
                downloadProgressController =
                        new ProgressRingController(downloadProgressContainer,
                                R.id.feedItemDownloadProgress, R.id.feedItemDownloadProgressLabel, true);
                downloadProgressController.setMax(100);
                downloadProgressController.setTextColor(foreground);
                downloadProgressController.setProgressColors(colors.getButtonNormal(), colors.getButtonDisabled());
                downloadProgressController.setOnClickListener(progressClickListener);
            }
            downloadButton.setFocusable(false);
            downloadButton.setFocusableInTouchMode(false);

            if (isSingleViewMode || !feature.hasShare()) {
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(buttonClickListener);
            }
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);

            // Tagging the view is what lets get reuse this holder on later binds.
            view.setTag(this);
        }
    }

    /**
     * Refreshes the visible rows when favorites change elsewhere, and getView re-reads each item's
     * state. The null check covers a broadcast that arrives before onActivityCreated creates the
     * adapter.
     */
    private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    };
}
