package com.talvetix.app;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talvetix.webactivity.R;

/**
 * A fragment that shows a list, like {@link androidx.fragment.app.ListFragment}, but with a layout
 * of its own. The layout holds a ListView {@code @android:id/list}, a TextView
 * {@code @android:id/empty} shown instead of an empty list, and a view {@code @id/progressContainer}
 * shown instead of both while the list is loading. Subclasses may wrap the layout (e.g. in a
 * SwipeRefreshLayout) in {@link #onCreateView}: the views are looked up in the fragment's view.
 */
public class ListWithProgressFragment extends Fragment {
    private ListAdapter _adapter;
    private ListView _list;
    private TextView _emptyView;
    private View _progressContainer;
    private CharSequence _emptyText;
    private boolean _listShown;

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _requestFocus = () -> _list.focusableViewAvailable(_list);
    private final AdapterView.OnItemClickListener _onClickListener =
            (parent, v, position, id) -> onListItemClick((ListView) parent, v, position, id);
    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateViews();
        }

        @Override
        public void onInvalidated() {
            updateViews();
        }
    };

    public ListWithProgressFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onDestroyView() {
        _handler.removeCallbacks(_requestFocus);
        _list = null;
        _emptyView = null;
        _progressContainer = null;
        _listShown = false;
        super.onDestroyView();
    }

    /**
     * Called when an item of the list is clicked. Subclasses override it to act on the click.
     *
     * @param l        the ListView
     * @param v        the item's view
     * @param position the item's position in the list
     * @param id       the item's row id
     */
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
    }

    /**
     * Sets the list's adapter. The first adapter shows the list if it was hidden.
     *
     * @param adapter the adapter
     */
    public void setListAdapter(@Nullable ListAdapter adapter) {
        boolean hadAdapter = _adapter != null;
        if (hadAdapter) {
            _adapter.unregisterDataSetObserver(_dataSetObserver);
        }
        _adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(_dataSetObserver);
        }
        if (_list != null) {
            _list.setAdapter(adapter);
            if (!_listShown && !hadAdapter) {
                setListShown(true, requireView().getWindowToken() != null);
            } else {
                updateViews();
            }
        }
    }

    @NonNull
    public ListView getListView() {
        ensureList();
        return _list;
    }

    /**
     * Sets the text shown when the list is empty. It may be set before the view exists.
     *
     * @param text the text
     */
    public void setEmptyText(@Nullable CharSequence text) {
        _emptyText = text;
        if (_emptyView != null) {
            _emptyView.setText(text);
        }
    }

    /**
     * Shows the list (or the empty text), or the progress indicator instead, with a fade.
     *
     * @param shown true to show the list, false to show the progress indicator
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, without the fade.
     *
     * @param shown true to show the list, false to show the progress indicator
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        ensureList();
        if (_listShown == shown) {
            return;
        }
        _listShown = shown;
        if (animate) {
            int in = android.R.anim.fade_in;
            int out = android.R.anim.fade_out;
            _progressContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), shown ? out : in));
            View content = _adapter == null || _adapter.isEmpty() ? _emptyView : _list;
            content.startAnimation(AnimationUtils.loadAnimation(getContext(), shown ? in : out));
        } else {
            _progressContainer.clearAnimation();
            _list.clearAnimation();
            _emptyView.clearAnimation();
        }
        updateViews();
    }

    /**
     * Shows the progress indicator while the list is hidden, otherwise the list, or the empty text
     * if the adapter has no items.
     */
    private void updateViews() {
        if (_list == null) {
            return;
        }
        boolean empty = _adapter == null || _adapter.isEmpty();
        _progressContainer.setVisibility(_listShown ? View.GONE : View.VISIBLE);
        _list.setVisibility(_listShown && !empty ? View.VISIBLE : View.GONE);
        _emptyView.setVisibility(_listShown && empty ? View.VISIBLE : View.GONE);
    }

    private void ensureList() {
        if (_list != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        _list = root.findViewById(android.R.id.list);
        _emptyView = root.findViewById(android.R.id.empty);
        _progressContainer = root.findViewById(R.id.progressContainer);
        _emptyView.setText(_emptyText);
        _list.setOnItemClickListener(_onClickListener);
        _list.setAdapter(_adapter);
        // Like ListFragment: the list shows once it has an adapter; until then the progress indicator.
        _listShown = _adapter != null;
        updateViews();
        _handler.post(_requestFocus);
    }
}
