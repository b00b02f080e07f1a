/*
 * Shows a parent fragment's locations in a vertical, swipe-to-refresh list whose rows are styled
 * by the parent's directory feature settings. On attach it takes an image loader from the hosting
 * context, and its feature, data, refresh and selection handling from the parent fragment. The
 * adapter is built lazily on start from the parent's current locations and keeps its own copy of
 * them. Pull-to-refresh and row taps are passed to the parent, while onLocationsUpdated stops the
 * spinner and replaces the adapter's list. An empty list is shown as a single message row rather
 * than as nothing.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.DividerItemDecoration;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationDirectoryListFragment extends Fragment
implements SwipeRefreshLayout.OnRefreshListener, OnRecyclerAdapterItemClickListener {
    
    /**
     * Read once when the class loads, so a later change to the default locale does not affect how
     * distances are formatted.
     */
    private static final Locale LOCALE = Locale.getDefault();
    
    private LocationDirectoryParent _parent;
    private VolleyProvider _volleyProvider;
    private LocationDirectory _feature;
    private LocationItemRecyclerAdapter _adapter;
    private String _distanceStringFormat;
    private RecyclerView _recyclerView;
    private SwipeRefreshLayout _swipeRefreshLayout;
    
    /**
     * Contract the parent fragment must meet: it supplies the feature settings and the current
     * locations, and it handles refresh requests and row selection.
     */
    public interface LocationDirectoryParent {
        LocationDirectory getFeature();
        List<LocationItem> getLocations();
        void refresh();
        void onLocationItemSelected(LocationItem item);
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement VolleyProvider, or this cast throws
        // ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LocationDirectoryParent) {
            _parent = (LocationDirectoryParent) parentFragment;
            _feature = _parent.getFeature();
            // The unit-specific format is picked once here, and the adapter divides by the
            // matching unit, so the label and the number agree.
            _distanceStringFormat = getString(_feature.isMiles() ?
                    R.string.feature_location_directory_distance_miles_format :
                    R.string.feature_location_directory_distance_kilometers_format);
        } else {
            // Fails at attach time, because every later callback dereferences _parent and
            // _feature.
            throw new RuntimeException("Parent fragment must implement " +
                    LocationDirectoryParent.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_location_directory_list, container, false);
        
    	// The inflated layout's root must itself be the SwipeRefreshLayout, or this cast fails.
    	_swipeRefreshLayout = (SwipeRefreshLayout) view;
    	_swipeRefreshLayout.setOnRefreshListener(this);
    	// Pull-to-refresh works only when the feature requires location, and is disabled
    	// otherwise.
    	_swipeRefreshLayout.setEnabled(_feature.requiresLocation());
    	
        _recyclerView = (RecyclerView) view.findViewById(R.id.locationDirectoryList);
        _recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        int color = FeatureColors.createBorderColor(_feature.getColors().getForeground());
        int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // The divider uses a border color derived from the feature's foreground color and is inset
        // by the horizontal margin on both sides.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getContext(), color, margin, margin, 1);
        _recyclerView.addItemDecoration(dividerItemDecoration);
    	
    	return view;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        // The adapter survives stop and start, so it is built once per fragment instance from the
        // locations available at that moment; later data arrives through onLocationsUpdated.
        if (_adapter == null) {
            _adapter = new LocationItemRecyclerAdapter(_parent.getLocations(), _distanceStringFormat,
                    _feature, _volleyProvider.getImageLoader(), this);
        }
        // A recreated view brings a new RecyclerView with no adapter, so the existing adapter is
        // reattached; the check skips a needless reset on an ordinary restart.
        if (_recyclerView.getAdapter() != _adapter) {
            _recyclerView.setAdapter(_adapter);
        }
    }
    
    @Override
    public void onRefresh() {
        _parent.refresh();
    }
    
    @Override
    public void onItemClick(View view, int position, long id) {
        // getItem throws for an out-of-range position; the empty-state row has no click listener,
        // so it never reaches this.
        _parent.onLocationItemSelected(_adapter.getItem(position));
    }
    
    /**
     * Stops the refresh spinner even when no adapter exists yet; in that case the data is not
     * stored, and onStart reads the parent's locations instead.
     */
    public void onLocationsUpdated(List<LocationItem> locations) {
        _swipeRefreshLayout.setRefreshing(false);
    	if (_adapter != null) {
    		_adapter.setData(locations);
    	}
    }
    
    /**
     * Holds a private copy of the locations, so changes to the caller's list appear only after
     * setData.
     */
    private static class LocationItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        
        private final List<LocationItem> _items;
        private final String _distanceStringFormat;
        private final LocationDirectory _feature;
        private final int _textColor;
        private final boolean _isMiles;
        private final ImageLoader _imageLoader;
        private final boolean _showImage;
        private final OnRecyclerAdapterItemClickListener _listener;
        
        public LocationItemRecyclerAdapter(List<LocationItem> items, String distanceStringFormat,
                LocationDirectory feature, ImageLoader imageLoader, OnRecyclerAdapterItemClickListener listener) {
            if (items != null) {
                // Defensive copy; a null list becomes an empty one, which shows the placeholder
                // row.
                _items = new ArrayList<>(items);
            } else {
                _items = new ArrayList<>();
            }
            _distanceStringFormat = distanceStringFormat;
            _feature = feature;
            _textColor = feature.getColors().getForeground();
            _isMiles = feature.isMiles();
            _imageLoader = imageLoader;
            _showImage = feature.useImage(true);
            _listener = listener;
        }
        
        /**
         * Replaces the contents in place; passing null clears the list, and notifyDataSetChanged
         * redraws every row.
         */
        public void setData(List<LocationItem> data) {
            _items.clear();
            if (data != null) {
                _items.addAll(data);
            }
            notifyDataSetChanged();
        }
        
        public LocationItem getItem(int position) {
            if (position < 0 || position >= _items.size()) {
                throw new IllegalArgumentException("Invalid item position.");
            }
            return _items.get(position);
        }

        /**
         * Type 1 is the empty placeholder and type 0 is a location row; onCreateViewHolder relies
         * on the same two values.
         */
        @Override
        public int getItemViewType(int position) {
            if (_items.size() == 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            // Reports one row when the list is empty so the placeholder appears: 0 items gives a
            // count of 1 with type 1, and 3 items gives 3.
            return _items.size() > 0 ? _items.size() : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The placeholder holder is skipped, since _items.get(0) would throw on an empty list.
            if (holder instanceof ViewHolder) {
                ViewHolder h = (ViewHolder) holder;
                LocationItem item = _items.get(position);
                // The image is bound only when images are enabled; ViewHolder hides the view under
                // the same useImage(true) test.
                if (_showImage) {
                    h.image.setImageUrl(item.getImageLink(), _imageLoader);
                }
                h.name.setText(XmlTagSettings.textValue(_feature.getNameTag(), item.getName()));
                h.subtitle.setText(XmlTagSettings.textValue(_feature.getSubtitleTag(), item.getSubtitle()));
                h.address.setText(XmlTagSettings.textValue(_feature.getAddressTag(), item.getAddress()));
                h.phone.setText(XmlTagSettings.textValue(_feature.getPhoneTag(), item.getPhone()));
                // Divides the raw distance by meters per mile or meters per kilometer: 2414.01
                // gives 1.5 in miles or about 2.41 in kilometers.
                h.distance.setText(String.format(LOCALE, _distanceStringFormat,
                        item.getDistance() / (_isMiles ? 1609.34f : 1000.0f)));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.location_list_item, parent, false);
                return new ViewHolder(v, _feature, _listener);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.location_empty_list_item, parent, false);
                return new EmptyViewHolder(v, _textColor);
            }
        }
        
    }
    
    /**
     * Visibility and color are set once per holder, because they depend only on feature settings;
     * binding only fills in the text.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        
        NetworkImageView image;
        TextView name;
        TextView subtitle;
        TextView address;
        TextView phone;
        TextView distance;
        
        public ViewHolder(View view, LocationDirectory feature, OnRecyclerAdapterItemClickListener listener) {
            super(view);
            
            image = (NetworkImageView) view.findViewById(R.id.locationListItemImage);
            int textColor = feature.getColors().getForeground();
            if (!feature.useImage(true)) {
                image.setVisibility(View.GONE);
            }
            name = (TextView) view.findViewById(R.id.locationListItemName);
            if (XmlTagSettings.useTag(feature.getNameTag(), true)) {
                name.setTextColor(textColor);
            } else {
                name.setVisibility(View.GONE);
            }
            subtitle = (TextView) view.findViewById(R.id.locationListItemSubtitle);
            if (XmlTagSettings.useTag(feature.getSubtitleTag(), true)) {
                subtitle.setTextColor(textColor);
            } else {
                subtitle.setVisibility(View.GONE);
            }
            address = (TextView) view.findViewById(R.id.locationListItemAddress);
            if (XmlTagSettings.useTag(feature.getAddressTag(), true)) {
                address.setTextColor(textColor);
            } else {
                address.setVisibility(View.GONE);
            }
            phone = (TextView) view.findViewById(R.id.locationListItemPhone);
            if (XmlTagSettings.useTag(feature.getPhoneTag(), true)) {
                phone.setTextColor(textColor);
            } else {
                // Unlike the other fields, a disabled phone is INVISIBLE rather than GONE, so it
                // still takes up its space in the row layout.
                phone.setVisibility(View.INVISIBLE);
            }
            distance = (TextView) view.findViewById(R.id.locationListItemDistance);
            distance.setTextColor(textColor);
            if (listener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // The position can be NO_POSITION during layout changes such as right
                        // after setData; the tap is ignored then.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            // The adapter does not use stable ids, so getItemId yields
                            // RecyclerView.NO_ID here.
                            listener.onItemClick(v, position, getItemId());
                        }
                    }
                });
            }
        }
    }
    
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View view, int textColor) {
            super(view);
            // The empty-item layout's root must be a TextView.
            TextView message = (TextView) view;
            message.setTextColor(textColor);
        }
    }
}
