/*
 * Shows a feed's items as swipeable pages, starting at a chosen index. Arguments from newInstance
 * set the state on first view creation; later it comes from the saved bundle or from the fields
 * kept on the instance. Items come from favorites or the feed's cached list, and if neither gives
 * a list, no view or pager is built. The adapter records the page on screen so it survives saving.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;

import java.util.List;

public class RssFeedContainerFragment extends Fragment {

	private RssFeed _feature;
	private List<FeedItem> _feedItems;
	private int _initialPosition;
	private int _currentPosition;
	private boolean _isListFromFavorites;
	private ViewPager _viewPager;

	/**
	 * Stores the three values under the same keys that onCreateView and onSaveInstanceState read.
	 */
	public static Bundle createArguments(RssFeed feature, int initialPosition, boolean isListFromFavorites) {
		Bundle args = new Bundle(3);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putInt("com.quavaren.wallaby.INITIAL_POSITION", initialPosition);
		args.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", isListFromFavorites);
		return args;
	}

	public static RssFeedContainerFragment newInstance(RssFeed feature, int initialPosition, boolean isListFromFavorites) {
		RssFeedContainerFragment f = new RssFeedContainerFragment();

		Bundle args = createArguments(feature, initialPosition, isListFromFavorites);
		f.setArguments(args);

		return f;
	}

	/**
	 * Ignores indexes outside 0..size-1 and calls made before the list loads; a valid index
	 * scrolls there with animation.
	 */
	public void showFeedItem(int index) {
		if (_feedItems != null && (index >= 0 && index < _feedItems.size())) {
			_viewPager.setCurrentItem(index, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the arguments only on first creation. If the view is rebuilt without a saved
		// bundle, the fields already on the instance are kept, so the last viewed page shows again
		// instead of the initial one.
		if (savedInstanceState == null && _feature == null) {
			Bundle args = getArguments();

			_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
			_initialPosition = args.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
			_currentPosition = _initialPosition;
			_isListFromFavorites = args.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		} else if (savedInstanceState != null) {
			_feature = savedInstanceState.getParcelable("com.quavaren.wallaby.FEATURE");
			_initialPosition = savedInstanceState.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
			// Uses the initial position when no current page was saved.
			_currentPosition = savedInstanceState.getInt("comm.quavaren.wallaby.CURRENT_POSITION", _initialPosition);
			_isListFromFavorites = savedInstanceState.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		}

		if (_isListFromFavorites) {
			_feedItems = FavoriteManager.getInstance(getActivity(), _feature.getId()).getFavorites();
		} else {
			_feedItems = _feature.getCachedList(false);
		}

		// Returning null leaves _viewPager unset, and onActivityCreated checks for that before it
		// attaches the adapter.
		if (_feedItems == null) {
			return null;
		}

		_viewPager = (ViewPager) inflater.inflate(R.layout.fragment_rss_feed_container, container, false);
		return _viewPager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (_viewPager != null) {
			_viewPager.setAdapter(new ItemPagerAdapter());
			_viewPager.setCurrentItem(_currentPosition);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
		outState.putInt("com.quavaren.wallaby.INITIAL_POSITION", _initialPosition);
		outState.putInt("comm.quavaren.wallaby.CURRENT_POSITION", _currentPosition);
		outState.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", _isListFromFavorites);
	}

	private class ItemPagerAdapter extends FragmentStatePagerAdapter {

		public ItemPagerAdapter() {
			// The child fragment manager makes this fragment the owner of the item pages.
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int index) {
			return RssFeedItemFragment.newInstance(_feature, index, _isListFromFavorites);
		}

		@Override
		public int getCount() {
			return _feedItems != null ? _feedItems.size() : 0;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Updated here so onSaveInstanceState stores the page on screen. For example, a user
			// who swipes from page 2 to page 4 gets 4 saved.
			if (_currentPosition != position) {
				_currentPosition = position;
			}
		}
	}

}
