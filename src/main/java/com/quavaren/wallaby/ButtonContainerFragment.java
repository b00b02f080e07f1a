/*
 * Shows the items of a button container either as a list (a ListView filled by an ArrayAdapter) or
 * as tiles (a RecyclerView with a GridLayoutManager), with two toggle buttons that flip between
 * them through four animators. onAttach reads the fragment arguments and the host's interfaces and
 * turns the container settings into pixel sizes. onCreateView then uses those values to style the
 * title, build both adapters and pick the initial view, so onAttach must already have run. Taps
 * from either view reach the private onItemClick, which lets the feature act on its own or asks
 * the host to show its detail fragment. onDestroyView stops animations and pending callbacks
 * before dropping the view references.
 */
package com.quavaren.wallaby;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment to show a set of features as tiles or as a list.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Main-looper handler that runs the delayed visibility changes started by the flip-in
     * animators; onDestroyView removes its callbacks because they dereference view fields that are
     * nulled there.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Host interfaces, all cast from the attaching context in onAttach.
     */
    private FeatureSupportInterface _featureSupport;
    private ImageLoader _imageLoader;
    private EventTrackerInterface _eventTracker;
    /**
     * Container being displayed, read from the arguments; almost every layout decision below comes
     * from its settings.
     */
    private ButtonContainer _feature;
    /**
     * Never null after onAttach, because a missing list is replaced with an empty one.
     */
    private List<Feature> _contents;
    /**
     * Left margin given to list text when rows have no image.
     */
    private int _textMargin;
    /**
     * Row height in pixels; 0 means no fixed height, and the holders then leave minimum heights
     * and image sizes alone.
     */
    private int _rowHeight;

    /**
     * Top padding left above list text when the overlay gradient background is used.
     */
    private int _gradientPadding;
    /**
     * singleRow lays tiles out in one horizontal row; inScroller hides the title and forces the
     * tile view first.
     */
    private boolean singleRow, inScroller;
    /**
     * tileColumns falls back to 3; tileWidth and tileHeight are computed in onCreateView and
     * handed to each GridHolder2; the two paddings stay 0 unless the container pads images.
     */
    private int tileColumns, tileWidth, tileHeight, imagePadding, horizontalPadding;

    /**
     * View references are valid only between onCreateView and onDestroyView.
     */
    private View _titleContainer;
    private TextView _title;
    private ImageButton _listButton;
    private ImageButton _tileButton;
    private ListView _listView;
    private RecyclerView _gridView;

    /**
     * The left pair flips list to tiles (out on the list, in on the grid); the right pair flips
     * tiles to list.
     */
    private Animator _flipLeftIn;
    private Animator _flipLeftOut;
    private Animator _flipRightIn;
    private Animator _flipRightOut;

    /**
     * Create a fragment for the given feature. The features list is used for the contents of the
     * container.
     * @param feature The Feature container
     * @param contents The actual features in the container
     * @param inScroller Whether the fragment is shown inside a scroller
     * @return The fragment
     */
    public static ButtonContainerFragment newInstance(ButtonContainer feature, ArrayList<Feature> contents, boolean inScroller) {
        // The argument keys must match the ones onAttach reads back.
        ButtonContainerFragment fragment = new ButtonContainerFragment();
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
        args.putBoolean("com.quavaren.wallaby.IN_SCROLLER", inScroller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor the framework uses when it recreates the fragment; data arrives
     * only through the arguments.
     */
    public ButtonContainerFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The same context must implement all three interfaces; any failed cast is rethrown with
        // one message naming all of them.
        try {
            _imageLoader = ((VolleyProvider) context).getImageLoader();
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " +
                    FeatureSupportInterface.class.getSimpleName() + ", " +
                    VolleyProvider.class.getSimpleName() + ", and " +
                    EventTrackerInterface.class.getSimpleName());
        }

        // Without arguments _feature would stay null and every later step would fail, so this
        // stops early instead.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _contents = args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (_contents == null) {
            // Empty list so the size checks and adapters below work without null checks.
            _contents = Collections.emptyList();
        }

        _textMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_item_margin);

        float density = getResources().getDisplayMetrics().density;
        // Converts the row height from dp to pixels, rounding to the nearest pixel, e.g. 50 dp at
        // density 2.625 gives 131.25 + 0.5, truncated to 131.
        _rowHeight = (int) (_feature.getRowHeight() * density + 0.5);

        _gradientPadding = getResources().getDimensionPixelSize(R.dimen.feature_button_container_gradient_padding);
        // When images are not padded both paddings stay 0, which ListHolder and GridHolder2 read
        // as no padding.
        if (_feature.isImagePadded()) {
            imagePadding = getResources().getDimensionPixelSize(R.dimen.feed_list_item_margin_v5);
            horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        }

        // A non-positive tile count from the container falls back to three columns.
        tileColumns = _feature.getTileViewNumberAcross() > 0 ? _feature.getTileViewNumberAcross() : 3;
        // Bottom navigation always uses a single row, whatever the tile setting says.
        singleRow = _feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV || _feature.isTileViewSingleLine();
        inScroller = args.getBoolean("com.quavaren.wallaby.IN_SCROLLER");

        Log.d("ButtonContainer", "onAttach contents " + _contents.size() + ", row height " +
                _rowHeight + ", columns " + tileColumns + ", singleRow " + singleRow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        View view = inflater.inflate(R.layout.fragment_button_container, container, false);
        // Disable pass-through touches
        view.setOnTouchListener((v, event) -> {
            // Every touch is consumed so it never reaches views underneath; ACTION_UP still calls
            // performClick so click handling and accessibility see a click.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        _titleContainer = view.findViewById(R.id.buttonContainerTitleContainer);
        _title = view.findViewById(R.id.buttonContainerTitle);
        _listButton = view.findViewById(R.id.buttonContainerListButton);
        _tileButton = view.findViewById(R.id.buttonContainerTileButton);
        _listView = view.findViewById(R.id.buttonContainerListView);
        _gridView = view.findViewById(R.id.buttonContainerGridView);

        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        // Toggle buttons are only useful when both views exist; both share one tint list built
        // from the container colors.
        if (_feature.hasListView() && _feature.hasTileView()) { // Title with both list and tile buttons
            ColorStateList buttonColors = colors.getButtonBackground();
            _listButton.setImageTintList(buttonColors);
            _tileButton.setImageTintList(buttonColors);
        }
        else { // Only one view type, no toggle buttons
            _listButton.setVisibility(View.GONE);
            _tileButton.setVisibility(View.GONE);
        }

        // The title area stays visible without a title only when it still holds toggle buttons.
        if (_feature.showTitle()) {
            _titleContainer.setBackgroundColor(colors.getTitleBackground());
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());
            int horizontalDirection = _feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
            _title.setGravity(horizontalDirection | Gravity.BOTTOM);
        }
        else if (_listButton.getVisibility() == View.GONE) {
            // No title or buttons at all, just gone
            _titleContainer.setVisibility(View.GONE);
        }

        // Hide the title for bottom nav, single rows with extra contents, or inside a scroller
        if (_feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV ||
                (singleRow && _contents.size() > tileColumns) || inScroller) {
            Log.d("ButtonContainer", "onCreateView is bottom nav or extra contents with single row or in scroller");
            _titleContainer.setVisibility(View.GONE);
        }

        Resources res = getResources();

        // The ListView is filled only when the container has a list view, but toggleViews still
        // changes its visibility either way.
        if (_feature.hasListView()) {
            Log.d("ButtonContainer", "hasListView");
            FeatureListAdapter adapter = new FeatureListAdapter();
            adapter.setData(_contents);

            _listView.setOnItemClickListener(this);
            _listView.setAdapter(adapter);

            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
            // Rows with centered images get no divider; otherwise the divider drawable is shaped
            // for the image side, or NONE when rows have no image.
            if (settings.hasImage && settings.imagePosition == ButtonContainer.Position.CENTER) {
                _listView.setDividerHeight(0);
            }
            else {
                // Custom divider depending on which side the image is on
                FeatureColors.ImagePosition imagePosition = FeatureColors.ImagePosition.NONE;
                if (settings.hasImage) {
                    imagePosition = settings.imagePosition == ButtonContainer.Position.LEFT ?
                            FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.RIGHT;
                }
                Drawable divider = FeatureColors.createDividerDrawable(res, colors.getForeground(), imagePosition);
                _listView.setDivider(divider);

                int height = res.getDimensionPixelSize(R.dimen.list_divider_height);
                _listView.setDividerHeight(height);
            }
        }

        // Must run after the findViewById calls above, since each animator targets _listView or
        // _gridView.
        initializeAnimators();

        // Splits the container width evenly, e.g. 1080 px over 3 columns gives 360 px tiles; a
        // container not yet laid out gives 0, which GridHolder2 treats as no width override.
        tileWidth = container.getWidth() / tileColumns;
        // Height is picked in order: square tiles copy the width, then an explicit row height,
        // then the text size for tiles without images, else the image size.
        if (_feature.isTileViewSquare()) {
            tileHeight = tileWidth;
        }
        else if (_rowHeight > 0)  {
            tileHeight = _rowHeight;
        }
        else if (_feature.hasTileView() && !_feature.getTileViewSettings().hasImage) {
            tileHeight = res.getDimensionPixelSize(R.dimen.feature_button_container_text_size);
        }
        else {
            tileHeight = res.getDimensionPixelSize(R.dimen.feature_button_container_image_size);
        }

        Log.d("ButtonContainer", "tile width = " + tileWidth + ", tile height = " + tileHeight
                + ", imagePadding = " + imagePadding + ", container width = " + container.getWidth()
                + ", columns = " + tileColumns);

        if (_feature.hasTileView()) {
            Log.d("ButtonContainer", "hasTileView");
            // A single row uses one span laid out horizontally so tiles scroll sideways; otherwise
            // tileColumns spans stack vertically.
            GridLayoutManager layoutManager = singleRow ?
                    new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false) :
                    new GridLayoutManager(getContext(), tileColumns, GridLayoutManager.VERTICAL, false);
            _gridView.setLayoutManager(layoutManager);
            _gridView.setHasFixedSize(true);

            ButtonGridAdapter adapter;
            // Bottom navigation shows only the first tileColumns items, e.g. 5 items with 4
            // columns shows 4; the adapter copies the sublist.
            if (_feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV &&
                    _contents.size() > tileColumns) {
                adapter = new ButtonGridAdapter(_contents.subList(0, tileColumns));
            }
            else {
                adapter = new ButtonGridAdapter(_contents);
            }
            _gridView.setAdapter(adapter);
        }

        // The initial choice is not animated; inside a scroller the tiles always show first,
        // otherwise the container's default decides.
        toggleViews(!inScroller && _feature.isListViewDefault(), false);
        _listButton.setOnClickListener(this::onListButtonClick);
        _tileButton.setOnClickListener(this::onTileButtonClick);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _flipLeftIn.cancel();
        _flipLeftOut.cancel();
        _flipRightIn.cancel();
        _flipRightOut.cancel();
        _handler.removeCallbacksAndMessages(null);
        _titleContainer = null;
        _title = null;
        _listButton = null;
        _tileButton = null;
        _listView = null;
        _gridView = null;
    }

    // List view item callback
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions match _contents indices because the list adapter was filled from
        // _contents in order.
        onItemClick(_contents.get(position));
    }

    public void onListButtonClick(View v) {
        // Tapping the already selected button does nothing, so the flip is not replayed;
        // toggleViews sets the selection state read here.
        if (!v.isSelected()) {
            toggleViews(true, true);
        }
    }

    public void onTileButtonClick(View v) {
        if (!v.isSelected()) {
            toggleViews(false, true);
        }
    }

    // Feature item callback
    private void onItemClick(Feature feature) {
        // The click is logged by feature name before it is handled.
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());
        // External and empty features handle selection themselves; any other feature builds its
        // content fragment, which the host shows with this fragment and the container.
        if (feature.getDetailDisplayType() == Feature.DetailDisplayType.EXTERNAL
                || feature instanceof EmptyFeature) {
            feature.onSelected(getActivity(), _featureSupport);
        }
        else {
            // Show the feature detail
            _featureSupport.showFeatureContentFragment(this, _feature, feature.getDetailDisplayType(),
                    feature.fragmentForContainer(getActivity(), _featureSupport, false));
        }
    }

    /**
     * Without animation the views swap visibility at once; with animation the outgoing view is
     * hidden at its animator's end and the incoming one is shown shortly after its animator
     * starts.
     */
    private void toggleViews(boolean showList, boolean animate) {
        if (showList) {
            _listButton.setSelected(true);
            _tileButton.setSelected(false);
            // Both branches check _flipRightOut alone as the sign that initializeAnimators has
            // run.
            if (animate && _flipRightOut != null) {
                _flipRightOut.start();
                _flipRightIn.start();
            }
            else {
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            }
        }
        else {
            _listButton.setSelected(false);
            _tileButton.setSelected(true);
            if (animate && _flipRightOut != null) {
                _flipLeftOut.start();
                _flipLeftIn.start();
            }
            else {
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initializeAnimators() {
        // Each animator comes from its own resource and targets one view; the listeners only
        // change visibility.
        _flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
        _flipLeftIn.setTarget(_gridView);
        _flipLeftIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The grid becomes visible 10 ms after its flip-in starts, through the handler
                // whose callbacks onDestroyView clears.
                _handler.postDelayed(() -> _gridView.setVisibility(View.VISIBLE), 10);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        _flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
        _flipLeftOut.setTarget(_listView);
        _flipLeftOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The list stays visible through its whole flip-out and is hidden only when that
                // animation ends.
                _listView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        _flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
        _flipRightIn.setTarget(_listView);
        _flipRightIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Mirrors the grid flip-in: the list appears 10 ms after its flip-in starts.
                _handler.postDelayed(() -> _listView.setVisibility(View.VISIBLE), 10);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        _flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
        _flipRightOut.setTarget(_gridView);
        _flipRightOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The grid stays visible through its flip-out and is hidden when it ends.
                _gridView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Adapter to display contents of the feature container in a list
     */
    private class FeatureListAdapter extends ArrayAdapter<Feature> {
        /**
         * Layout chosen once per adapter from the list settings; _loadImages tells getView whether
         * to fetch image URLs.
         */
        private final LayoutInflater _inflater;
        private final int _layoutResourceId;
        private final boolean _loadImages;

        FeatureListAdapter() {
            // Resource id 0 because getView inflates its own layout instead of the ArrayAdapter
            // default.
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
            // Centered and right images have their own layouts; left images and image-less rows
            // share the left layout, and ListHolder hides the image when there is none.
            if (settings.hasImage) {
                _loadImages = true;
                if (settings.imagePosition == ButtonContainer.Position.CENTER) {
                    _layoutResourceId = R.layout.button_center_list_item;
                }
                else {
                    _layoutResourceId = settings.imagePosition == ButtonContainer.Position.RIGHT ?
                            R.layout.button_right_list_item : R.layout.button_left_list_item;
                }
            }
            else {
                _loadImages = false;
                _layoutResourceId = R.layout.button_left_list_item;
            }
        }

        public void setData(List<Feature> items) {
            // Replaces all items; null leaves the adapter empty.
            clear();
            if (items != null) addAll(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused and only new rows are inflated.
            if (convertView == null) {
                convertView = _inflater.inflate(_layoutResourceId, parent, false);
            }
            // The holder, and with it the row styling, is created once per row view and then read
            // from the view's tag.
            ListHolder holder = ListHolder.get(convertView, _feature, _loadImages, _textMargin,
                    _rowHeight, _gradientPadding, imagePadding, horizontalPadding);

            Feature item = getItem(position);
            if (item != null) {
                // Without images the drawable is cleared so a recycled row shows no stale picture.
                if (_loadImages) {
                    holder.image.setImageUrl(item.getImage(), _imageLoader);
                }
                else {
                    holder.image.setImageDrawable(null);
                }
                holder.text.setText(item.getName());
            }

            return convertView;
        }
    }

    /**
     * ViewHolder for list items
     */
    static class ListHolder {
        NetworkImageView image;
        TextView text;

        /**
         * Returns the holder cached in the view's tag, or builds one; the constructor stores
         * itself in the tag as its last step.
         */
        public static ListHolder get(View view, ButtonContainer container, boolean loadImages,
                                     int textMargin, int rowHeight, int gradientPadding, int imagePadding, int horizontalPadding) {
            if (view.getTag() instanceof ListHolder) {
                return (ListHolder) view.getTag();
            }
            else {
                return new ListHolder(view, container, loadImages, textMargin, rowHeight, gradientPadding, imagePadding, horizontalPadding);
            }
        }

        private ListHolder(View view, ButtonContainer container, boolean loadImages, int textMargin,
                           int rowHeight, int gradientPadding, int imagePadding, int horizontalPadding) {
            image = view.findViewById(R.id.buttonItemImage);
            text = view.findViewById(R.id.buttonItemText);

            FeatureColors colors = container.getColors();
            ButtonContainer.ListViewSettings settings = container.getListViewSettings();
            // Text position maps LEFT to start gravity, CENTER to horizontal center and any other
            // value to end, always vertically centered.
            if (settings.hasText) {
                text.setTextColor(FeatureColors.createColorStateList(colors.getButtonNormal(),
                        colors.getButtonNormal(), colors.getButtonPressed(), colors.getButtonSelected()));
                if (settings.textPosition == ButtonContainer.Position.LEFT) {
                    text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }
                else {
                    int gravity = settings.textPosition == ButtonContainer.Position.CENTER ?
                            Gravity.CENTER_HORIZONTAL : Gravity.END;
                    text.setGravity(gravity | Gravity.CENTER_VERTICAL);
                }
                // A zero row height leaves the text's minimum height as the layout defines it.
                if (rowHeight != 0) {
                    text.setMinimumHeight(rowHeight);
                }
            }
            else {
                text.setVisibility(View.GONE);
            }

            if (loadImages) {
                // Padding is relative, so the larger horizontal padding goes on the outer edge:
                // the start for left images, both sides for centered ones, the end for right ones.
                if (imagePadding > 0) {
                    switch (settings.imagePosition) {
                        case LEFT:
                            image.setPaddingRelative(horizontalPadding, imagePadding, imagePadding, imagePadding);
                            break;
                        case CENTER:
                            image.setPaddingRelative(horizontalPadding, imagePadding, horizontalPadding, imagePadding);
                            break;
                        case RIGHT:
                            image.setPaddingRelative(imagePadding, imagePadding, horizontalPadding, imagePadding);
                            break;
                    }
                }

                image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP:
                            ImageView.ScaleType.FIT_CENTER);

                // Only layouts whose text has a background are tinted; with the overlay gradient
                // that background is replaced first and the text gets top padding, then either one
                // is multiplied by the container background color.
                Drawable background = text.getBackground();
                if (background != null) {
                    if (container.isOverlayGradient()) {
                        text.setBackgroundResource(R.drawable.background_overlay_gradient);
                        background = text.getBackground();
                        // Leave room at the top for the gradient
                        text.setPadding(text.getPaddingLeft(), gradientPadding,
                                text.getPaddingRight(), text.getPaddingBottom());
                    }
                    background.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
                }

                // A fixed row height sizes the image, and inside a LinearLayout the width matches
                // so the image is square.
                if (rowHeight != 0) {
                    ViewGroup.LayoutParams imageParams = image.getLayoutParams();
                    imageParams.height = rowHeight;
                    // In a LinearLayout, make the image square
                    if (imageParams instanceof LinearLayout.LayoutParams) {
                        imageParams.width = rowHeight;
                    }
                    image.setLayoutParams(imageParams);
                }
            }
            else {
                // No image: indent the text with a left margin
                image.setVisibility(View.GONE);
                // Image-less rows always use the left layout, whose text parameters are cast to
                // LinearLayout ones so the margin can be set.
                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
                textParams.leftMargin = textMargin;
                text.setLayoutParams(textParams);
            }

            if (rowHeight != 0) {
                view.setMinimumHeight(rowHeight);
            }

            // Stored last so later get calls reuse this fully configured holder.
            view.setTag(this);
        }
    }

    /**
     * Adapter to display contents of the feature container in a grid
     */
    private class ButtonGridAdapter extends RecyclerView.Adapter<GridHolder2> implements GridItemClickListener {
        /**
         * Own copy of the items, so a sublist passed in is not a view onto _contents.
         */
        private final List<Feature> items;
        private final ButtonContainer.TileViewSettings settings;

        ButtonGridAdapter(List<Feature> items) {
            this.items = items != null ? new ArrayList<>(items) : Collections.emptyList();
            this.settings = _feature.getTileViewSettings();
        }

        @NonNull
        @Override
        public GridHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.button_grid_item, parent, false);
            // The adapter passes itself as the click listener, so tile taps come back to
            // onGridItemClick.
            return new GridHolder2(view, _feature, tileWidth, tileHeight, imagePadding, this);
        }

        @Override
        public void onBindViewHolder(@NonNull GridHolder2 holder, int position) {
            Feature item = items.get(position);
            Log.d("ButtonContainer", "onBindViewHolder " + item.getName() + ", hasImage "
                + settings.hasImage + ", hasText " + settings.hasText);

            // With images on there are three cases: with text on, the name goes in text; with no
            // text and an image URL, no text shows; with no text and no URL, the name moves to
            // gridText so the tile is not blank.
            if (settings.hasImage) {
                // If both text and images, show both. Otherwise, show text in tiles that can't load images.
                if (settings.hasText) {
                    holder.text.setText(item.getName());
                    holder.gridText.setText(null);
                }
                else if (!TextUtils.isEmpty(item.getImage())) {
                    holder.text.setText(null);
                    holder.gridText.setText(null);
                }
                else {
                    holder.text.setText(null);
                    holder.gridText.setText(item.getName());
                }

                // Empty URLs clear the image instead of starting a load, which also drops any
                // picture left from a recycled tile.
                if (TextUtils.isEmpty(item.getImage())) {
                    holder.image.setImageDrawable(null);
                }
                else {
                    holder.image.setImageUrl(item.getImage(), _imageLoader);
                }
            }
            else {
                // If no images, always show text
                holder.gridText.setText(item.getName());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onGridItemClick(int position) {
            // NO_POSITION comes from a holder no longer bound, for example during removal, so such
            // clicks are ignored.
            if (position != RecyclerView.NO_POSITION) {
                onItemClick(items.get(position));
            }
        }
    }

    /**
     * Sizing and styling happen once when the holder is created; binding only sets text and
     * images.
     */
    static class GridHolder2 extends RecyclerView.ViewHolder {
        NetworkImageView image;
        TextView text, gridText;

        GridHolder2(View view, ButtonContainer container, int tileWidth, int tileHeight, int imagePadding,
                    final GridItemClickListener listener) {
            super(view);

            image = view.findViewById(R.id.buttonItemImage);
            text = view.findViewById(R.id.buttonItemText);
            gridText = view.findViewById(R.id.buttonGridItemText);

            if (listener != null) {
                // The position is read when the click happens, so it stays correct after items
                // move.
                view.setOnClickListener(v -> listener.onGridItemClick(getBindingAdapterPosition()));
            }

            // Height is always tileHeight; width is set only when positive, otherwise it keeps the
            // layout's value, or WRAP_CONTENT when there are no parameters yet.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                Log.d("ButtonContainer", "holder set width null layout params: " + tileWidth + " x " + tileHeight);
                params = new ViewGroup.LayoutParams(tileWidth <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : tileWidth,
                        tileHeight);
            }
            else {
                Log.d("ButtonContainer", "holder set width had layout params: " + tileWidth + " x " + tileHeight);
                if (tileWidth > 0) {
                    params.width = tileWidth;
                }
                params.height = tileHeight;
            }
            view.setLayoutParams(params);

            FeatureColors colors = container.getColors();
            ButtonContainer.TileViewSettings settings = container.getTileViewSettings();
            int textColor = colors.getForeground();
            gridText.setTextColor(textColor);

            // Gravity for non-left text: CENTER gives horizontal center and any other value gives
            // end, always vertically centered.
            ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
            int horizontalGravity = settings.textPosition == ButtonContainer.Position.CENTER ?
                    Gravity.CENTER_HORIZONTAL : Gravity.END;
            int gravity = horizontalGravity | Gravity.CENTER_VERTICAL;
            if (settings.hasImage) {
                // Image tiles drop every image margin, relative margins included.
                imageParams.setMargins(0, 0, 0, 0);
                imageParams.setMarginEnd(0);
                imageParams.setMarginStart(0);
                // Padding is used only when positive; with text below the image the top gets half
                // and the bottom none, e.g. 16 px gives 16, 8, 16, 0.
                if (imagePadding > 0) {
                    if (settings.hasText) {
                        image.setPadding(imagePadding, imagePadding / 2, imagePadding, 0);
                    }
                    else {
                        image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    }
                }
                if (settings.hasText) {
                    text.setTextColor(textColor);
                    if (settings.textPosition != ButtonContainer.Position.LEFT) {
                        // Left text keeps the layout's gravity
                        text.setGravity(gravity);
                    }
                }
                else {
                    // Without text, the fallback name in gridText is centered on both axes.
                    text.setVisibility(View.GONE);
                    // Center the grid text
                    gravity = Gravity.CENTER;
                    gridText.setGravity(gravity);
                }
                // Fill scaling crops to cover the tile; otherwise the whole image fits inside it.
                image.setScaleType(settings.isScaleFill ? ImageView.ScaleType.CENTER_CROP :
                        ImageView.ScaleType.FIT_CENTER);
            }
            else {
                // No images, text only. Default text styling for bottom nav.
                if (container.getDisplayType() == Feature.DisplayType.BOTTOM_NAV) {
                    image.setImageDrawable(null);
                    Typeface bottomNavTypeFace = ResourcesCompat.getFont(view.getContext(), R.font.kanit);
                    gridText.setTypeface(bottomNavTypeFace, Typeface.BOLD);
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(gridText, 10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
                    imageParams.setMargins(0, 0, 0, 0);
                }
                else {
                    // Other text-only tiles show a square placeholder tinted with the foreground
                    // color, with the bottom margin mirroring the top.
                    image.setDefaultImageResId(R.drawable.square);
                    image.setColorFilter(colors.getForeground(), PorterDuff.Mode.MULTIPLY);
                    imageParams.bottomMargin = imageParams.topMargin;
                }
                text.setVisibility(View.GONE);
                // LEFT text keeps the gravity set by the layout.
                if (settings.textPosition != ButtonContainer.Position.LEFT) {
                    // Left text keeps the layout's gravity
                    gridText.setGravity(gravity);
                }
            }
            // The margin changes made above take effect only once the parameters are set back on
            // the image.
            image.setLayoutParams(imageParams);
        }
    }

    // Simple interface to bridge the ViewHolder click listener to the fragment item click method.
    private interface GridItemClickListener {
        /**
         * Implemented by ButtonGridAdapter so a holder can report clicks without knowing the
         * fragment.
         */
        void onGridItemClick(int position);
    }
}
