/*
 * Shows the feed items as a horizontal strip of thumbnails and keeps it in step with the player
 * fragment. The player pushes the list through onItemsChanged and the selection through
 * onSelectedItemChanged, and taps on items go back to it through setSelectedItem. The adapter
 * needs the binding, the Volley provider, the colours and the items, which become available at
 * different lifecycle points. initializeAdapter is therefore called from onAttach, onCreateView
 * and onItemsChanged, and whichever call comes last builds it. The previous and next buttons move
 * the strip two items at a time, and the selected item is tinted with the feature background
 * colour.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.databinding.FragmentAudioFeedScrollerBinding;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;
import java.util.List;

public class AudioFeedScrollerFragment extends Fragment implements
        OnRecyclerAdapterItemClickListener {

    private static final String KEY_COLORS = "com.quavaren.wallaby.Colors";

    /**
     * The colours travel as arguments; onAttach throws if the arguments are missing.
     */
    public static AudioFeedScrollerFragment newInstance(FeatureColors colors) {
        AudioFeedScrollerFragment fragment = new AudioFeedScrollerFragment();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable(KEY_COLORS, colors);
        fragment.setArguments(bundle);
        return fragment;
    }

    private AudioFeedPlayerFragment _playerFragment;
    private AudioFeedRecyclerAdapter _adapter;
    private LinearLayoutManager _layoutManager;
    private ArrayList<FeedItem> _items;
    private VolleyProvider _volleyProvider;
    private FragmentAudioFeedScrollerBinding binding;
    /**
     * Kept here so the selection can be applied again when the adapter is built or reattached to a
     * new view.
     */
    private int _selectedIndex = 0;
    private FeatureColors _colors;
    private int _selectedItemColorOverlay;
    /**
     * Width of each item in pixels, set in onAttach; it stays 0 if there is no activity.
     */
    private int _viewWidth = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is rethrown with a message that names the required interface.
        try {
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context +
                    " must implement " + VolleyProvider.class.getSimpleName());
        }
        if (getArguments() == null) {
            throw new IllegalArgumentException("missing args");
        }
        _colors = getArguments().getParcelable(KEY_COLORS);
        int alpha = Color.alpha(ContextCompat.getColor(context, R.color.overlay_color));
        int colorInt = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);
        int red = Color.red(colorInt);
        int green = Color.green(colorInt);
        int blue = Color.blue(colorInt);
        // The selected-item overlay keeps the alpha of the overlay_color resource but takes the
        // RGB of the feature background, so it tints toward the page colour.
        _selectedItemColorOverlay = Color.argb(alpha, red, green, blue);

        final Activity activity = getActivity();
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Half the screen width after 76 px is taken from each side, so two items fit across;
            // on a 1080 px screen this gives (1080 - 152) / 2 = 464.
            _viewWidth = (displayMetrics.widthPixels - 76 - 76) / 2;
        }

        initializeAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = FragmentAudioFeedScrollerBinding.inflate(inflater, container, false);

        // Consume touch events so they don't pass through to the views below.
        View rootView = binding.getRoot();
        // Returning true claims the whole gesture. Calling performClick on lift keeps the view's
        // click handling and accessibility event.
        rootView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        int backgroundColor = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);

        binding.audioFeedScrollerPreviousButton.setColors(_colors);
        // MULTIPLY tints the button's background drawable with the feature background colour.
        binding.audioFeedScrollerPreviousButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
        binding.audioFeedScrollerNextButton.setColors(_colors);
        binding.audioFeedScrollerNextButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);

        binding.audioFullScroller.setHasFixedSize(true);
        _layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        binding.audioFullScroller.setLayoutManager(_layoutManager);

        // On first creation this builds the adapter only if the items have already arrived. After
        // the view is recreated it attaches the existing adapter to the new RecyclerView and
        // applies the selection again.
        initializeAdapter();

        binding.audioFeedScrollerPreviousButton.setOnClickListener(v -> AudioFeedScrollerFragment.this.onPreviousClick());
        binding.audioFeedScrollerNextButton.setOnClickListener(v -> AudioFeedScrollerFragment.this.onNextClick());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null binding stops initializeAdapter from touching a view that has been destroyed.
        binding = null;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (_playerFragment != null) {
            _playerFragment.setSelectedItem(position);
        }
    }

    /**
     * Moves two items back from the first fully visible one, and scrollToItem clamps the result.
     * If no item is fully visible the lookup gives -1, so previous goes to the start and next goes
     * to position 1.
     */
    public void onPreviousClick() {
        scrollToItem(_layoutManager.findFirstCompletelyVisibleItemPosition() - 2);
    }

    public void onNextClick() {
        scrollToItem(_layoutManager.findFirstCompletelyVisibleItemPosition() + 2);
    }

    public void setPlayerFragment(AudioFeedPlayerFragment playerFragment) {
        _playerFragment = playerFragment;
    }

    public void onItemsChanged(ArrayList<FeedItem> items) {
        _items = items;
        if (_adapter == null) {
            // Before the adapter exists, the list is only stored; it is used once the view and the
            // other inputs are ready.
            initializeAdapter();
        } else {
            _adapter.setData(_items);
        }
    }

    /**
     * The index is stored even without an adapter so it can be applied later. The scroll targets
     * the item after the selection; selecting 0, for example, scrolls to item 1.
     */
    public void onSelectedItemChanged(int position) {
        _selectedIndex = position;
        if (_adapter != null) {
            _adapter.selectItem(position);
            scrollToItem(position + 1);
        }
    }

    /**
     * An adapter exists only after onCreateView, so _layoutManager is set by the time this runs.
     * The recursion always ends: with 10 items, 12 becomes 8 at a 76 px offset, and with 1 or 2
     * items any target falls back to the start.
     */
    private void scrollToItem(int position) {
        if (position <= 0 || _items == null) {
            _layoutManager.scrollToPositionWithOffset(0, 0);
        } else if (position >= _items.size() - 1) {
            scrollToItem(_items.size() - 2);
        } else {
            _layoutManager.scrollToPositionWithOffset(position, 76);
        }
    }

    private void initializeAdapter() {
        // The first branch builds the adapter once every input is present. The second only
        // attaches an existing adapter to the current view.
        if (_adapter == null && binding != null && _volleyProvider != null && _colors != null && _items != null) {
            _adapter = new AudioFeedRecyclerAdapter(_items,
                    _colors,
                    _selectedItemColorOverlay,
                    _viewWidth,
                    _volleyProvider.getImageLoader());
            _adapter.setOnRecyclerAdapterItemClickListener(this);
            binding.audioFullScroller.setAdapter(_adapter);
            this.onSelectedItemChanged(_selectedIndex);
        } else if (_adapter != null && binding != null) {
            binding.audioFullScroller.setAdapter(_adapter);
            this.onSelectedItemChanged(_selectedIndex);
        }
    }

    private static class AudioFeedRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> implements OnRecyclerAdapterItemClickListener {

        private OnRecyclerAdapterItemClickListener _listener;
        private final int _viewWidth;
        private final List<FeedItem> _items;
        private final FeatureColors _colors;
        private final ImageLoader _imageLoader;
        private final int _selectedItemOverlayColor;
        /**
         * -1 means nothing is selected yet, so the first selectItem has no old row to refresh.
         */
        private int _selectedIndex = -1;


        public AudioFeedRecyclerAdapter(List<FeedItem> items,
                                        FeatureColors colors,
                                        int selectedItemOverlayColor,
                                        int viewWidth,
                                        ImageLoader imageLoader) {
            // A null list is replaced with an empty one, so getItemCount and setData never see
            // null.
            _items = items != null ? items : new ArrayList<>();
            _colors = colors;
            _selectedItemOverlayColor = selectedItemOverlayColor;
            _viewWidth = viewWidth;
            _imageLoader = imageLoader;
        }

        public void setOnRecyclerAdapterItemClickListener(OnRecyclerAdapterItemClickListener listener) {
            _listener = listener;
        }

        /**
         * When the same list object comes back, only a rebind is needed. Otherwise the contents
         * are copied into the adapter's own list, which is the list first passed to the
         * constructor, so that list's contents are replaced.
         */
        public void setData(List<FeedItem> items) {
            if (items == _items) {
                this.notifyDataSetChanged();
                return;
            }
            _items.clear();
            if (items != null) {
                _items.addAll(items);
            }
            this.notifyDataSetChanged();
        }

        /**
         * Only the old row and the new row are rebound, so the overlay moves without a full
         * refresh.
         */
        public void selectItem(int index) {
            if (_selectedIndex >= 0) {
                this.notifyItemChanged(_selectedIndex);
            }
            _selectedIndex = index;
            this.notifyItemChanged(index);
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            FeedItem item = _items.get(position);
            viewHolder.title.setText(item.getTitle());
            viewHolder.image.setImageUrl(item.getImageLink(), _imageLoader);
            // The filter is set on every bind because views are recycled, and a reused view would
            // otherwise keep the overlay from an earlier selection.
            if (position == _selectedIndex) {
                viewHolder.image.setColorFilter(_selectedItemOverlayColor);
            } else {
                viewHolder.image.setColorFilter(Color.TRANSPARENT);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audio_rss_full_item, parent, false);
            // Fixing each item to the width computed in onAttach puts two items side by side on
            // screen.
            view.getLayoutParams().width = _viewWidth;
            return new ViewHolder(view, _colors, this);
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            if (_listener != null) {
                _listener.onItemClick(view, position, id);
            }
        }
    }

    /**
     * The title colour comes from the feature foreground. A click reports the adapter position at
     * the moment of the click, so it stays correct after rows shift.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        NetworkImageView image;
        TextView title;

        public ViewHolder(View rootView, FeatureColors colors, final OnRecyclerAdapterItemClickListener listener) {
            super(rootView);
            image = rootView.findViewById(R.id.audioFullItemImage);
            title = rootView.findViewById(R.id.audioFullItemTitle);
            title.setTextColor(colors.getForeground());
            if (listener != null) {
                rootView.setOnClickListener(view -> listener.onItemClick(rootView, getBindingAdapterPosition(), getItemId()));
            }
        }
    }
}
