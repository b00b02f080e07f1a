/*
 * Shows an audio RSS feed as a list with per-episode download controls, plus a player that is
 * either embedded in the list layout or opened full screen. When feed data arrives, onResponse
 * indexes each item that has a stored download by file name and by list position, and appends
 * stored downloads of this podcast that the feed no longer lists. A bound download service reports
 * start, progress, completion and cancellation by file name. Those callbacks use the two maps to
 * reach a row, and the adapter reads the active set when it binds each row.
 * initializeDownloadLists does nothing until both the adapter and the service exist, so it is also
 * called from the connection callback and from onResponse.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * AudioRssFeedFragment displays a list of audio RSS feed items.
 */
@SuppressWarnings("WeakerAccess")
public class AudioRssFeedFragment extends RssFeedFragment
        implements DownloadService.DownloadServiceListener {
    private static final String TAG = AudioRssFeedFragment.class.getSimpleName();

    private DownloadManager _downloadManager;
    private AudioRssFeed _podcast;
    private DownloadService _downloadService;

    /**
     * List positions of the downloads the service reports as running, kept sorted. The set is
     * rebuilt from scratch on each initializeDownloadLists call and read while rows bind.
     */
    private final TreeSet<Integer> _activeDownloads = new TreeSet<>();
    /**
     * Maps a download's file name to its list position, so service callbacks keyed by file name
     * can reach a row. It must change together with _downloadsByPosition, which holds the reverse
     * lookup.
     */
    private final HashMap<String, Integer> _positionsByFilename = new HashMap<>();
    /**
     * Progress rings of currently bound active rows, keyed by file name, so progress callbacks can
     * move a visible ring without rebinding the list.
     */
    private final HashMap<String, ProgressRingController> _activeDownloadViews = new HashMap<>();
    /**
     * Download record for each list position. Its percent field is updated in place, so rows that
     * are rebound later show the latest value.
     */
    private final HashMap<Integer, DownloadManager.Download> _downloadsByPosition = new HashMap<>();
    private AudioFeedPlayerFragment _playerFragment;

    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes initializeDownloadLists return early and cancelDownload
            // skip the service call until the service reconnects.
            _downloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder) service).getService();
            // The feed may have loaded before the connection finished, and in that case the call
            // from onResponse returned early. Rebuilding here catches up before this fragment
            // starts receiving callbacks.
            initializeDownloadLists();
            _downloadService.addDownloadServiceListener(AudioRssFeedFragment.this);
        }
    };

    /**
     * Ensures the adapter's start-with-player selection runs at most once per fragment instance,
     * on the first data set.
     */
    private boolean _firstLoad = true;
    private EventTrackerInterface _eventTracker;

    public static AudioRssFeedFragment newInstance(AudioRssFeed feature, boolean isInScroller) {
        final AudioRssFeedFragment fragment = new AudioRssFeedFragment();
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a selected index to the arguments. After the first data load, onResponse selects that
     * item and removes the key, so later reloads do not reselect it.
     */
    public static Bundle makeFragmentArguments(AudioRssFeed feature, int selectedIndex) {
        final Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
        args.putInt("com.quavaren.wallaby.SELECTED_INDEX", selectedIndex);
        return args;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement EventTrackerInterface. A failed cast is rethrown
            // with a message that names the required interface.
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    EventTrackerInterface.class.getSimpleName());
        }
        _downloadManager = DownloadManager.getInstance(context);
        // Requires getFeature to return an AudioRssFeed. It is read here so that onCreateView,
        // onStart and the adapter can all use it.
        _podcast = (AudioRssFeed) getFeature();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            return null;
        }
        // For non-fullscreen players, a FrameLayout with id audioFeedPlayerContainer is inserted
        // into the list layout, and selectItem later adds the player fragment into it.
        if (_podcast.getPlayerType() != AudioRssFeed.PlayerType.FULLSCREEN) {
            final FrameLayout container2 = new FrameLayout(requireContext());
            container2.setId(R.id.audioFeedPlayerContainer);
            ViewGroup innerContainer = null;
            // If the root is a SwipeRefreshLayout, the container goes into its first ViewGroup
            // child rather than into the refresh layout itself. Otherwise it goes into the root.
            if (rootView instanceof SwipeRefreshLayout) {
                for (int i = 0; i < rootView.getChildCount(); i++) {
                    if (rootView.getChildAt(i) instanceof ViewGroup) {
                        innerContainer = (ViewGroup) rootView.getChildAt(i);
                        break;
                    }
                }
            }
            if (innerContainer == null) {
                innerContainer = rootView;
            }
            // BOTTOM appends after all existing children, and any other type inserts before the
            // last child. With three children, BOTTOM uses index 3 and the other types use index
            // 2.
            final int index = _podcast.getPlayerType() ==
                    AudioRssFeed.PlayerType.BOTTOM ? innerContainer.getChildCount() : innerContainer.getChildCount() - 1;
            innerContainer.addView(container2, index, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only feeds with downloads bind the service and listen for deletion broadcasts.
        if (_podcast.hasDownload()) {
            final Context context = requireContext();
            // The reference survives stop and start because the service is unbound only in
            // onDestroy, so binding happens once unless the service has disconnected.
            if (_downloadService == null) {
                final Intent serviceIntent = new Intent(context, DownloadService.class);
                context.bindService(serviceIntent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }

            final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            // Registered on every start and unregistered in onStop, so deletion broadcasts are
            // handled only while the fragment is started.
            lbm.registerReceiver(_downloadDeletedReceiver,
                    new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_podcast.hasDownload()) {
            final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
            lbm.unregisterReceiver(_downloadDeletedReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _downloadManager.close();

        if (_downloadService != null) {
            // The listener is removed before unbinding so the service stops calling into a
            // destroyed fragment.
            _downloadService.removeDownloadServiceListener(this);
            requireContext().unbindService(_downloadServiceConnection);
            _downloadService = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In single-view mode the base class handles the click. Otherwise the tapped item is
        // played.
        if (_isSingleViewMode) {
            super.onListItemClick(l, v, position, id);
        } else {
            selectItem(position, true);
        }
    }

    @Override
    public void onClick(ProgressRingController view) {
        // Relies on the ring's tag holding the row's Integer position.
        final Integer position = (Integer) view.getTag();
        cancelDownload(position);
    }

    @Override
    public void onResponse(List<FeedItem> data) {
        // See if any downloads are not part of this feed
        _positionsByFilename.clear();
        _downloadsByPosition.clear();
        // Both maps are rebuilt from scratch for the new data, indexing every feed item that has a
        // stored download.
        for (int i = 0; i < data.size(); i++) {
            final FeedItem item = data.get(i);
            final DownloadManager.Download download = _downloadManager.getDownload(item);
            if (download != null) {
                _positionsByFilename.put(download.fileName, i);
                _downloadsByPosition.put(i, download);
            }
        }

        final List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        // The iterator's remove drops stored downloads whose file name is already indexed from the
        // feed, which leaves only downloads for episodes the feed no longer contains.
        for (final Iterator<DownloadManager.Download> i = downloads.iterator(); i.hasNext();) {
            final DownloadManager.Download download = i.next();
            if (_positionsByFilename.containsKey(download.fileName)) {
                i.remove(); // Part of the feed
            }
        }

        // Leftover downloads are appended after the feed items, and numbering continues from
        // there. With 10 feed items and 2 leftovers, they take positions 10 and 11. The data list
        // is modified in place.
        int position = data.size();
        for (DownloadManager.Download download : downloads) {
            data.add(download.episode);
            _positionsByFilename.put(download.fileName, position);
            _downloadsByPosition.put(position, download);
            position++;
        }

        // The base class gets the merged list first, so the adapter holds the new rows before the
        // active positions are recomputed and redrawn.
        super.onResponse(data);

        initializeDownloadLists();

        if (getArguments() != null && getArguments().containsKey("com.quavaren.wallaby.SELECTED_INDEX")) {
            final Bundle arguments = getArguments();
            selectItem(arguments.getInt("com.quavaren.wallaby.SELECTED_INDEX"), true);
            arguments.remove("com.quavaren.wallaby.SELECTED_INDEX");
        }
    }

    @Override
    public void onFileProgressUpdate(String filename, int percent) {
        Log.d(TAG, "onFileProgressUpdate: " + filename + " " + percent + "%");
        // File names that are not indexed, such as downloads for items outside this list, are
        // ignored.
        final Integer position =_positionsByFilename.get(filename);
        if (position != null) {
            final DownloadManager.Download download = _downloadsByPosition.get(position);
            if (download != null) {
                download.percent = percent;
            }

            // The ring updates only if that row is currently bound as active. Otherwise the stored
            // percent is shown on the next bind.
            final ProgressRingController progressRing = _activeDownloadViews.get(filename);
            if (progressRing != null) {
                progressRing.setProgress(percent);
            }
        }
    }

    @Override
    public void onFileDownloadStarted(String filename) {
        Log.d(TAG, "onFileDownloadStarted: " + filename);
        // A download started from elsewhere may not be indexed yet. The loop scans rows that have
        // no record and takes the first whose stored download has this file name.
        if (!_positionsByFilename.containsKey(filename)) {
            final List<FeedItem> data = getItems();
            for (int i = 0; i < data.size(); i++) {
                if (!_downloadsByPosition.containsKey(i)) {
                    final DownloadManager.Download download = _downloadManager.getDownload(data.get(i));
                    if (download != null && download.fileName != null && download.fileName.equals(filename)) {
                        _downloadsByPosition.put(i, download);
                        _positionsByFilename.put(filename, i);
                        break;
                    }
                }
            }
        }
        // Rebuilds the active set so the new download's row switches to a progress ring.
        initializeDownloadLists();
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        Log.d(TAG, "onFileDownloadComplete: " + filename);
        final Integer position = _positionsByFilename.get(filename);
        if (position == null) {
            return;
        }

        // The file name and position maps are kept, so the row still counts as having a download
        // and its button stays selected.
        _activeDownloads.remove(position);
        _activeDownloadViews.remove(filename);

        final BaseAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        Log.d(TAG, "onFileDownloadCanceled: " + filename);
        // All tracking for the file is dropped and its stored download deleted, but only when this
        // fragment knew the file.
        final Integer position = _positionsByFilename.remove(filename);
        if (position != null) {
            _downloadsByPosition.remove(position);
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(filename);
            _downloadManager.deleteDownload(filename);
            initializeDownloadLists();
        }
    }

    @Override
    protected void updateAdapterViewForDownload(int position, Holder holder) {
        final DownloadManager.Download download = _downloadsByPosition.get(position);
        // The selected state marks rows that have a download record. onDownloadClick receives it
        // to choose between deleting and downloading.
        holder.downloadButton.setSelected(download != null);

        // A row shows the ring only when its position is active and has a record. The controller
        // is registered by file name so that progress callbacks can reach it.
        if (_activeDownloads.contains(position) && download != null) {
            holder.downloadButton.setVisibility(View.INVISIBLE);
            if (holder.downloadProgressController != null) {
                holder.downloadProgressController.show();
                // Negative percent values are shown as 0.
                holder.downloadProgressController.setProgress(Math.max(download.percent, 0));
            }

            _activeDownloadViews.put(download.fileName, holder.downloadProgressController);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            if (holder.downloadProgressController != null) {
                holder.downloadProgressController.hide();
            }
        }
    }

    /**
     * Called when a podcast item download button is clicked
     * @param position  index of the item in the adapter
     * @param selected  current pressed/selected state of the button; to be toggled
     */
    @Override
    protected void onDownloadClick(int position, boolean selected) {
        // The button is selected when the row already has a download, so a tap asks to delete it.
        // Otherwise the tap starts a new download.
        if (selected) {
            deleteDownload(position);
        } else {
            downloadFeedItem(position);
        }
    }

    @Override
    protected List<FeedItem> getDownloads() {
        // Add download items
        final List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        // Returns the episode of every stored download for this podcast, in the order
        // DownloadManager gives them.
        final List<FeedItem> items = new ArrayList<>(downloads.size());
        for (DownloadManager.Download download : downloads) {
            items.add(download.episode);
        }
        return items;
    }

    @Override
    protected @NonNull FeedAdapter createAdapter() {
        return new AudioFeedAdapter();
    }

    private final BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Another component deleted a download file. Dropping its mappings makes the row show
            // as not downloaded once the lists are rebuilt.
            if (intent.hasExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME")) {
                final String filename = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
                final Integer position = _positionsByFilename.remove(filename);
                if (position != null) {
                    _downloadsByPosition.remove(position);
                    initializeDownloadLists();
                }
            }
        }
    };

    /*
     *  Adapter that opens the player on the first item after the first load when the feed asks for it
     */
    protected class AudioFeedAdapter extends FeedAdapter {
        @Override
        public void setData(List<FeedItem> data) {
            // Rings keyed by file name would point at views that may be rebound to other
            // positions, so they are dropped before the new data is applied.
            _activeDownloadViews.clear(); // adapter items will change
            super.setData(data);
            if (_firstLoad) {
                _firstLoad = false;
                // Item 0 is selected only on the first data set, only if the feed asks to start
                // with the player and the set is not empty, and with playerTap false.
                if (_podcast.startWithPlayer() && data != null && !data.isEmpty()) {
                    selectItem(0, false);
                }
            }
        }
    }

    private void initializeDownloadLists() {
        final BaseAdapter adapter = getAdapter();
        // The method needs both the adapter and the service, and returns silently without them. It
        // is also called from onServiceConnected and onResponse, so whichever is ready last
        // rebuilds the lists.
        if (adapter == null || _downloadService == null) {
            return;
        }
        _activeDownloads.clear();
        // The service's active file names are copied into a set, so duplicates collapse. Names
        // that have no indexed position are skipped.
        final Set<String> activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
        for (String filename: activeDownloads) {
            final Integer position = _positionsByFilename.get(filename);
            if (position != null) {
                _activeDownloads.add(position);
                final DownloadManager.Download download = _downloadsByPosition.get(position);
                if (download != null) {
                    // Seeds each active record's percent from the service, so rows show current
                    // progress before the next progress callback arrives.
                    download.percent = _downloadService.getPercentForDownload(filename);
                }
            }
        }
        // Rebinding every row lets updateAdapterViewForDownload apply the new active set.
        adapter.notifyDataSetChanged();
    }

    private void downloadFeedItem(Integer position) {
        DialogFragment dialog = null;
        // Checks run in order: network, then storage, then creating the download. The first one
        // that fails picks the alert message.
        if (!_downloadManager.isNetworkConnected()) {
            dialog = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            dialog = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
        } else {
            final BaseAdapter adapter = getAdapter();
            final FeedItem item = (FeedItem) adapter.getItem(position);
            final DownloadManager.Download download = item != null ?
                    _downloadManager.newDownload(_podcast, item, _eventTracker) : null;
            if (download == null) {
                dialog = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
            } else {
                // The mapping is recorded at once, so a later onFileDownloadStarted for this file
                // name finds it already indexed and skips its search.
                _positionsByFilename.put(download.fileName, position);
                _downloadsByPosition.put(position, download);
            }
        }

        if (dialog != null) {
            dialog.show(getChildFragmentManager(), "alert");
        }
    }

    private void deleteDownload(final Integer position) {
        final DownloadManager.Download download = _downloadsByPosition.get(position);
        // Rows without a record show no dialog.
        if (download == null) {
            return;
        }
        final DialogFragment dialog = AlertDialogFragment.newInstance(download.episodeName,
                getString(R.string.audio_download_delete_confirmation), true);
        ((AlertDialogFragment) dialog).setAlertDialogFragmentListener(
                new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                        // Runs only after confirmation. It deletes the stored download, drops both
                        // mappings and rebuilds, and the rebuild deselects the row's button.
                        _downloadManager.deleteDownload(download.fileName);
                        _positionsByFilename.remove(download.fileName);
                        _downloadsByPosition.remove(position);
                        initializeDownloadLists();
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment dialog) { }
                });
        dialog.show(getChildFragmentManager(), "alert");
    }


    private void cancelDownload(final Integer position) {
        final DownloadManager.Download download = _downloadsByPosition.get(position);
        if (download == null) {
            return;
        }
        final DialogFragment dialog = AlertDialogFragment.newInstance(download.episodeName,
                getString(R.string.audio_download_cancel_confirmation), true);
        ((AlertDialogFragment) dialog).setAlertDialogFragmentListener(
                new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
                        // The service is asked to stop only when it is bound, but the stored
                        // download and mappings are removed either way.
                        if (_downloadService != null) {
                            _downloadService.cancelDownload(download.fileName);
                        }
                        _downloadManager.deleteDownload(download.fileName);
                        _positionsByFilename.remove(download.fileName);
                        _downloadsByPosition.remove(position);
                        initializeDownloadLists();
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment dialog) { }
                });
        dialog.show(getChildFragmentManager(), "alert");
    }

    private void selectItem(int position, boolean playerTap) {
        // An embedded player is used only when the type is not fullscreen and the fragment is not
        // in a scroller. Otherwise AudioFeedActivity opens with the current items and position.
        if (_podcast.getPlayerType() != AudioRssFeed.PlayerType.FULLSCREEN && !isInScroller()) {
            if (_playerFragment == null) {
                // The first selection creates the player and adds it into the container made in
                // onCreateView. Later selections reuse it with the new items and position.
                _playerFragment = AudioFeedPlayerFragment.newInstance(
                        _podcast, getItems(), position, false, playerTap);
                getChildFragmentManager().beginTransaction()
                        .add(R.id.audioFeedPlayerContainer, _playerFragment)
                        .commit();
            } else {
                _playerFragment.setItems(getItems(), position);
            }
        } else {
            final Intent intent = AudioFeedActivity.createIntent(requireContext(), _podcast, getItems(), position);
            startActivity(intent);
        }
    }
}
