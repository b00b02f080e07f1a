/*
 * Shows a stream's recently played songs and ads, from either the local SongManager playlist or a
 * Triton cue-point history, as a list that can also be embedded in a scroller or a player.
 * onAttach reads the arguments and host providers, onCreateView styles the view, and
 * onActivityCreated builds the SongAdapter and loads local data. Between onResume and onPause, a
 * local broadcast receiver, a self-rescheduling refresh and the ad views are active. Triton
 * results arrive through the CuePointHistory callbacks, and album-art lookups can refresh rows
 * later. Ad rows use AdHolder, which drops ads that fail to load from both SongManager and the
 * adapter.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.talvetix.app.ListWithProgressFragment;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.SyncBannerView;
import com.tritondigital.player.CuePointHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecentlyPlayedFragment extends ListWithProgressFragment implements View.OnClickListener,
        ListFeatureInterface, CuePointHistory.CuePointHistoryListener {

    private static final String TAG = RecentlyPlayedFragment.class.getSimpleName();

    /**
     * Builds the list variant; the three arguments are read back in onAttach, and isInScroller
     * true makes onCreateView return no view so the fragment only supplies its adapter through the
     * ready listener.
     */
    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean isInScroller) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();

        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        args.putBoolean("com.quavaren.wallaby.IS_IN_PLAYER", false);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Player variant: never in a scroller, and onCreateView swaps the title for a "now playing"
     * button whose click goes back.
     */
    public static RecentlyPlayedFragment newPlayerInstance(RecentlyPlayed feature) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();

        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
        args.putBoolean("com.quavaren.wallaby.IS_IN_PLAYER", true);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Bound to the main looper so the periodic refresh touches the adapter and views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Refresh loop started by onResume and stopped by onPause via removeCallbacks. Each tick
     * re-binds every row so relative ages such as "3m ago" advance, asks for Triton history
     * (loadTritonItems throttles this to once per five minutes), then schedules itself again about
     * 60 seconds later. No tick is rescheduled while no adapter exists.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
                if (_feature.useTriton()) {
                    loadTritonItems(false);
                }
                handler.postDelayed(this, 60010L);
            }
        }
    };

    /**
     * Created in onActivityCreated and null before that, which the receiver and the refresh loop
     * check.
     */
    private SongAdapter _adapter;
    private RecentlyPlayed _feature;
    private SongManager _songManager;

    private VolleyProvider _volleyProvider;

    private ShareProvider _shareProvider;
    private boolean _isInScroller;
    private boolean _isInPlayer;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    /**
     * Created lazily on the first Triton load and then reused, so its filter, item count and mount
     * are fixed at that point; its pending request is cancelled in onPause.
     */
    private CuePointHistory cuePointHistory;
    /**
     * Wall-clock time of the last Triton result, success or failure. Zero means none has arrived
     * yet, which lets the first loadTritonItems call through the throttle and fires the ready
     * listener once.
     */
    private long tritonHistoryTimestamp;
    /**
     * Every AdHolder ever created, so onResume, onPause and onDestroy reach the ad views inside
     * recycled rows.
     */
    private final List<AdHolder> _adHolders = new ArrayList<>();
    /**
     * Keyed by Song, so a Song rebuilt from a later history response finds an earlier lookup only
     * when Song equality matches the two.
     */
    private final Map<Song, AlbumArtLinkHandler> albumArtLinkHandlerMap = new ArrayMap<>();

    /**
     * A favorites change only re-binds rows so the favorite buttons reread SongManager. A playlist
     * change reloads: Triton features force a request past the five-minute throttle, and others
     * re-filter the local playlist.
     */
    private final BroadcastReceiver _songsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SONG CHANGE RECEIVER - adapter is "+(_adapter != null ? "not null" : "null")
                +", action is "+intent.getAction()+", and data is "+intent.getData());

            if (_adapter == null) {
                return;
            }

            String action = intent.getAction();
            if ("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED".equals(action)) {
                _adapter.notifyDataSetChanged();
            } else if ("com.quavaren.media.ACTION_PLAYLIST_CHANGED".equals(action)) {
                if (_feature != null && _feature.useTriton()) {
                    loadTritonItems(true);
                } else {
                    _adapter.setData(filterPlaylistItems());
                }
            }
        }
    };

    public RecentlyPlayedFragment() {
        super(R.layout.fragment_recently_played);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement both interfaces; a failed cast is rethrown with a
        // message naming them.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement "+ShareProvider.class.getSimpleName()+" and "+VolleyProvider.class.getSimpleName());
        }

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _isInPlayer = args.getBoolean("com.quavaren.wallaby.IS_IN_PLAYER");
        // Most methods use _feature without a null check, so the arguments must always carry it.
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");

        _songManager = SongManager.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In scroller mode there is no view; the adapter built in onActivityCreated is handed out
        // through the ready listener instead.
        if (_isInScroller) {
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        // Returning true consumes each touch that reaches the root here rather than letting it
        // pass up to the parent; performClick on ACTION_UP keeps click semantics for
        // accessibility.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        FeatureColors colors = _feature.getColors();
        final int textColor = colors.getForeground();

        view.setBackgroundColor(colors.getBackground());

        // Dividers are drawn only for the non-rounded style, in the text color, with the image
        // position passed so the divider can account for a leading image.
        if (!_feature.isRoundedStyle()) {
            final Resources res = getResources();
            ListView list = view.findViewById(android.R.id.list);
            Drawable dividerDrawable = FeatureColors.createDividerDrawable(res, textColor, _feature.hasImage() ? FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.NONE);
            list.setDivider(dividerDrawable);
            list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        // Title bar.
        TextView title = view.findViewById(R.id.recentlyPlayedTitle);
        TextView nowPlaying = view.findViewById(R.id.recentlyPlayedNowPlaying);

        // In the player the title is replaced by the "now playing" button, handled in onClick;
        // otherwise the title shows only when the feature asks for it.
        if (_isInPlayer) {
            title.setVisibility(View.GONE);
            nowPlaying.setVisibility(View.VISIBLE);
            FeatureColors.setButtonColor(nowPlaying, textColor, true);
            nowPlaying.setOnClickListener(this);
        } else {
            nowPlaying.setVisibility(View.GONE);

            if (_feature.showTitle()) {
                title.setBackgroundColor(colors.getTitleBackground());
                title.setTextColor(colors.getTitleText());
                title.setText(_feature.getName());

                // Title text sits at the bottom, either start-aligned or centered horizontally.
                int gravity = Gravity.BOTTOM;
                gravity |= _feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
                title.setGravity(gravity);
            } else {
                title.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView so the adapter exists even in scroller mode,
        // where no view is created.
        _adapter = new SongAdapter();
        setListAdapter(_adapter);

        // Triton data arrives asynchronously, so for Triton features the list stays empty here and
        // setTritonItems fires the ready listener instead.
        if (!_feature.useTriton()) {
            _adapter.setData(filterPlaylistItems());
            if (_isInScroller && _readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register broadcast receivers.
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(requireContext());
        // Matches playlist-change intents by action and scheme; for a local feature with a nonzero
        // stream id, only URIs whose scheme-specific part is exactly that id match, while Triton
        // features accept any stream's change.
        IntentFilter songsChangedFilter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        songsChangedFilter.addDataScheme("quavaren-playlist");
        if (_feature.getStreamId() != 0 && !_feature.useTriton()) {
            songsChangedFilter.addDataSchemeSpecificPart(String.valueOf(_feature.getStreamId()), PatternMatcher.PATTERN_LITERAL);
        }
        Log.d(TAG, "Registering song changed receiver");
        localBroadcast.registerReceiver(_songsChangedReceiver, songsChangedFilter);

        // The same receiver also takes favorite changes, but only when the rows show a favorite
        // button.
        if (_feature.hasFavorite()) {
            localBroadcast.registerReceiver(_songsChangedReceiver, new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }

        // Holders created while paused were paused in their constructor and are resumed here.
        for (AdHolder adHolder : _adHolders) {
            adHolder.onResume();
        }

        if (_feature.useTriton()) {
            loadTritonItems(false);
        }

        // Runs one refresh tick immediately, which also schedules the next one.
        updateRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister broadcast receivers.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_songsChangedReceiver);

        for (AdHolder adHolder : _adHolders) {
            adHolder.onPause();
        }

        // Stops any history request still pending; onResume starts loading again.
        if (cuePointHistory != null) {
            cuePointHistory.cancelRequest();
        }

        handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void onDestroy() {
        // Cancels the album-art requests, which AlbumArtLinkHandler tags with this fragment.
        _volleyProvider.getRequestQueue().cancelAll(this);

        for (AdHolder adHolder : _adHolders) {
            adHolder.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Each row button's tag holds its Song, set in getView only while the button is visible.
        if (id == R.id.recentlyPlayedItemInfoButton) {
            Song song = (Song) v.getTag();
            showInfo(song);
        } else if (id == R.id.recentlyPlayedItemShareButton) {
            Song song = (Song) v.getTag();
            doShare(song);
        } else if (id == R.id.recentlyPlayedItemFavoriteButton) {
            Song song = (Song) v.getTag();
            toggleFavorite(v, song);
        } else if (id == R.id.recentlyPlayedNowPlaying) {
            // The "now playing" button leaves the player by simulating back navigation.
            requireActivity().onBackPressed();
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener l) {
        this._readyListener = l;
    }

    @Override
    public void onCuePointHistoryReceived(CuePointHistory cuePointHistory, List<Bundle> itemList) {
        Log.d(TAG, "Triton onCuePointHistoryReceived: " + (itemList != null ? itemList.size() : "null"));
        setTritonItems(itemList);
    }

    @Override
    public void onCuePointHistoryFailed(CuePointHistory cuePointHistory, int errorCode) {
        Log.d(TAG, "Triton onCuePointHistoryFailed: " + CuePointHistory.debugErrorToStr(errorCode));
        setTritonItems(null);
    }

    /**
     * The button's selected state decides the direction of the toggle; getView resets it from
     * SongManager.isFavorite on each bind, keeping the two in step.
     */
    private void toggleFavorite(View button, Song song) {
        if (button.isSelected()) {
            _songManager.removeFavorite(song);
            button.setSelected(false);
        } else {
            _songManager.addFavorite(song);
            button.setSelected(true);
        }
    }

    /**
     * Uses the feature's own share link, or falls back to the host's store URL when that is null
     * or empty.
     */
    private void doShare(Song song) {
        String shareLink = _feature.getAlternateShareLink();
        if (TextUtils.isEmpty(shareLink)) {
            shareLink = _shareProvider.getStoreUrl();
        }

        String songName = song.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format));

        String subject = getString(R.string.feature_audio_player_share_song_format, songName, song.getStreamName());

        _shareProvider.shareItem(new SimpleShareable(subject, shareLink, false));
    }

    /**
     * Does nothing for a song without an info link; otherwise opens the link in a WebLinkFragment
     * colored like the feature.
     */
    private void showInfo(Song song) {

        if (TextUtils.isEmpty(song.getInfoLink())) {
            return;
        }

        FeatureColors colors = _feature.getColors();

        Bundle args = WebLinkFragment.createArguments(song.getInfoLink(),
                colors.getBackground(), colors.getForeground());

        Intent i = FragmentContainerActivity.createIntent(getActivity(),
                WebLinkFragment.class.getName(), args);

        startActivity(i);
    }

    /**
     * Selects which local playlist items to show. A limit of 0 means no cap; otherwise the cap
     * counts only items that were added. Example: limit 3, songs shown, ads not, input [song, ad,
     * song, ad, song]: the ads are skipped, the three songs are added, and the result has 3 items.
     */
    private List<PlaylistItem> filterPlaylistItems() {

        int limit = _feature.getLimit();

        final List<PlaylistItem> songList = _songManager.getPlaylistItems(_feature.getStreamId());
        final int recentTotal = songList.size();
        // Only used as the list's initial capacity; the loop below enforces the limit itself.
        final int max = limit != 0
                ? Math.min(limit, recentTotal)
                : recentTotal;

        final List<PlaylistItem> filteredList = new ArrayList<>(max);

        // if there's a valid expiration set, we use it, otherwise set threshold to 0
        long ageThreshold = _feature.getAdExpiration();
        // The expiration is in minutes and becomes an absolute cutoff, e.g. 30 gives now minus
        // 1,800,000 ms; ads played before it are dropped.
        if (ageThreshold > 0) {
            ageThreshold = System.currentTimeMillis() - ageThreshold * 60000L;
        }

        // Ad-only mode looks at the newest entry alone: if it is a song or an expired ad, the
        // result is empty and no older ad is considered.
        if (limit == 1 && _feature.showAds() && !_feature.isAdKept()) {    // special case for Ad-only
            if (songList.size() > 0) {
                PlaylistItem pi = songList.get(0);
                if (!(pi instanceof Song)) {   // if there's an ad, embed it in an array
                    if (ageThreshold == 0 || pi.getPlayedAt().getTime() >= ageThreshold) {
                        filteredList.add(pi);
                    }
                }
            }
            return filteredList;
        }

        int i = 0;
        for (PlaylistItem playlistItem : songList) {
            if (limit > 0 && i >= limit) {
                break;
            }
            Log.d(TAG, "filter playlist item " + i + " of " + limit);
            if (playlistItem instanceof Song) {
                // Songs are kept when either showSongs or showBoth is set, and they never expire.
                if (!_feature.showSongs() && !_feature.showBoth()) {
                    Log.d(TAG, "song skipped");
                    continue;
                }

                // else... add a song, no need to check expiration
                Log.d(TAG, "song added");
                filteredList.add(playlistItem);
            } else {
                // An ad is skipped when neither showBoth nor showAds is set, or when a cutoff
                // exists and the ad is older than it; && binds tighter than ||, so these are two
                // separate conditions.
                if (!_feature.showBoth() && !_feature.showAds() ||
                    ageThreshold != 0 && playlistItem.getPlayedAt().getTime() < ageThreshold) {
                    Log.d(TAG, "ad skipped");
                    continue;
                }
                Log.d(TAG, "ad added " + playlistItem.getPlayedAt().getTime() + " >= " + ageThreshold);
                filteredList.add(playlistItem);
            }

            // Reached only by added items, since each skip uses continue; this is why the limit
            // caps the output rather than the number of items scanned.
            i++;
        }

        return filteredList;
    }

    /**
     * Requests history only when forced or when more than 300,000 ms (five minutes) have passed
     * since the last result. The item cap is the feature limit bounded by 20: limit 0 or 50 gives
     * 20, limit 5 gives 5.
     */
    private void loadTritonItems(boolean forceUpdate) {
        if (forceUpdate || tritonHistoryTimestamp + 300000L < System.currentTimeMillis()) {
            if (cuePointHistory == null) {
                cuePointHistory = new CuePointHistory();
                cuePointHistory.setListener(this);
                cuePointHistory.setCueTypeFilter("track");
                int maxItems = _feature.getLimit() > 0 ? Math.min(_feature.getLimit(), 20) : 20;
                cuePointHistory.setMaxItems(maxItems);
                cuePointHistory.setMount(_feature.getTritonMount());
            }
            cuePointHistory.request();
        }
    }

    /**
     * Turns a history result into adapter rows. Null clears the list; otherwise only bundles whose
     * cue_type is "track" become Songs, with all other cue types dropped. The keys of the first
     * bundle are logged once for inspection.
     */
    private void setTritonItems(List<Bundle> itemList) {
        if (itemList == null) {
            _adapter.setData(null);
        } else {
            final List<PlaylistItem> songList = new ArrayList<>(itemList.size());
            boolean firstItemLogged = false;
            for(Bundle song : itemList) {
                if (!firstItemLogged) {
                    for(String key : song.keySet()) {
                        Object value = song.get(key);
                        Log.d(TAG, "CuePoint: " + key + " = " + value + " (" + (value != null ? value.getClass().getName() : "null")  + ")");
                    }
                    firstItemLogged = true;
                }
                if ("track".equals(song.getString("cue_type"))) {
                    // The play time comes from cue_time_start, read as milliseconds since the
                    // epoch by Date.
                    Song item = new Song(song.getString("track_artist_name"),
                            song.getString("cue_title"),
                            song.getString("track_album_name"),
                            new Date(song.getLong("cue_time_start")),
                            song.getString("track_cover_url"),
                            0,
                            "",
                            null);
                    // For an image feature with no cover URL, an album-art lookup is used. A
                    // missing or still-pending handler is replaced by a new one, which sends a new
                    // request. A completed handler's Song is reused, keeping the link it found;
                    // after an error that link stays empty and no further lookup is made.
                    if (_feature.hasImage() && TextUtils.isEmpty(item.getImageLink())) {
                        AlbumArtLinkHandler handler = albumArtLinkHandlerMap.get(item);
                        if (handler == null || !handler.isComplete()) {
                            handler = new AlbumArtLinkHandler(item);
                            albumArtLinkHandlerMap.put(item, handler);
                        } else {
                            item = handler.getSong();
                        }
                    }
                    songList.add(item);
                }
            }
            _adapter.setData(songList);
        }

        // Checked before the timestamp is set, so the scroller's ready listener fires only on the
        // first result, whether it succeeded or failed.
        if (tritonHistoryTimestamp == 0 && _isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }

        tritonHistoryTimestamp = System.currentTimeMillis();
    }

    /**
     * Formats how long ago a date was. Example: 150,000 ms ago falls under an hour, so the plain
     * style gives "2m ago" and the rounded style uses the minutes plural with 2. A date in the
     * future gives a negative msAgo, which lands in the seconds branch. After a day, "d MMM" is
     * shown, with the two-digit year appended only when it differs from the current year.
     */
    private String getAgeString(Date from) {
        long msAgo = System.currentTimeMillis() - from.getTime();

        if (msAgo < 60 * 1000L) {        // under 1 minute -> X sec ago
            if (_feature.isRoundedStyle()) {
                int seconds = (int) (msAgo / 1000L);
                return getResources().getQuantityString(R.plurals.feature_recently_played_seconds, seconds, seconds);
            } else {
                return String.format(Locale.getDefault(), "%ds ago", msAgo / 1000L);
            }
        } else if (msAgo < 60 * 60 * 1000L) {    // under 1 hour -> X min ago
            if (_feature.isRoundedStyle()) {
                int minutes = (int) (msAgo / 60000L);
                return getResources().getQuantityString(R.plurals.feature_recently_played_minutes, minutes, minutes);
            } else {
                return String.format(Locale.getDefault(), "%dm ago", msAgo / 60000L);
            }
        } else if (msAgo < 24 * 60 * 60 * 1000L) {    // under 1 day -> X hr ago
            if (_feature.isRoundedStyle()) {
                int hours = (int) (msAgo / 3600000L);
                return getResources().getQuantityString(R.plurals.feature_recently_played_hours, hours, hours);
            } else {
                return String.format(Locale.getDefault(), "%dh ago", msAgo / 3600000L);
            }
        } else {                                                                    // X d Mon yy
            SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.getDefault());
            String year = yearFormat.format(from);
            SimpleDateFormat dayMonth = new SimpleDateFormat("d MMM", Locale.getDefault());
            String dayAndMonth = dayMonth.format(from);
            if (year.equals(yearFormat.format(new Date()))) {
                return dayAndMonth;
            } else {
                return dayAndMonth + " " + year;
            }
        }
    }

    /**
     * Reuses the holder stored in the row's tag; otherwise it creates one and records it so
     * lifecycle events reach it.
     */
    private AdHolder getAdHolder(View v) {
        if (v.getTag() instanceof AdHolder) {
            return (AdHolder) v.getTag();
        } else {
            AdHolder holder = new AdHolder(v);
            _adHolders.add(holder);
            return holder;
        }
    }

    /**
     * Drives the ads in one ad row: two Triton views of different sizes and one Ad Manager view,
     * with only one source active at a time. As its listener it decides which view to show, and
     * when an ad cannot fill it removes that ad from SongManager and from the adapter.
     */
    private class AdHolder extends AdListener implements BannerView.BannerListener {

        final SyncBannerView bannerAdView;
        final SyncBannerView rectangleAdView;
        final FrameLayout dfpAdViewContainer;
        final AdManagerAdView dfpAdView;

        TritonAd tritonAd;
        DfpAd dfpAd;

        private boolean bannerFailed;
        private boolean rectangleFailed;

        /**
         * Read only for logging, indexed by the LoadAdError code; codes beyond the array are
         * logged as the plain number.
         */
        private final String[] errors = { "internal error", "invalid request", "network error", "no fill" };

        AdHolder(View v) {
            bannerAdView = v.findViewById(R.id.recentlyPlayedBannerEmbededAd);
            bannerAdView.setListener(this);
            bannerAdView.setBannerSize(320, 50, 300, 50);

            rectangleAdView = v.findViewById(R.id.recentlyPlayedRectangleEmbededAd);
            rectangleAdView.setListener(this);
            rectangleAdView.setBannerSize(300, 250, 320, 250);

            dfpAdViewContainer = v.findViewById(R.id.recentlyPlayedDfpEmbededAdContainer);
            // The Ad Manager view is created in code and added to the container, which stays
            // hidden until onAdLoaded.
            dfpAdView = new AdManagerAdView(dfpAdViewContainer.getContext());
            dfpAdViewContainer.addView(dfpAdView);
            dfpAdView.setAdListener(this);

            // Matches the new views to the fragment's current lifecycle state, since onResume or
            // onPause for the fragment may already have run.
            if (isResumed()) {
                onResume();
            } else {
                onPause();
            }

            // Stored in the tag so getAdHolder reuses this holder when the row view is recycled.
            v.setTag(this);
        }

        void onResume() {
            bannerAdView.onResume();
            rectangleAdView.onResume();
            dfpAdView.resume();
        }

        void onPause() {
            bannerAdView.onPause();
            rectangleAdView.onPause();
            dfpAdView.pause();
        }

        void onDestroy() {
            bannerAdView.release();
            rectangleAdView.release();
            dfpAdView.destroy();
        }

        /**
         * Switching from an Ad Manager ad hides its container first. The cue point is loaded only
         * when the ad differs by equals, so refresh ticks that re-bind the same ad do not reload
         * it. Both Triton views load the same cue point, and the failure flags reset so
         * onErrorOrCleared counts afresh.
         */
        void setTritonAd(TritonAd ad) {
            if (dfpAd != null) {
                dfpAdViewContainer.setVisibility(View.GONE);
                dfpAd = null;
            }

            if (tritonAd == null || !tritonAd.equals(ad)) {
                Log.d(TAG, "setTritonAd "+ad.getPlayedAt());
                Bundle cuePoint = ad.getCuePoint();
                if (cuePoint != null) {
                    for (String key : cuePoint.keySet()) {
                        Log.d(TAG, key + ": " + cuePoint.get(key));
                    }
                }
                tritonAd = ad;
                rectangleFailed = false;
                bannerFailed = false;
                bannerAdView.setVisibility(View.VISIBLE);
                rectangleAdView.setVisibility(View.VISIBLE);
                bannerAdView.loadCuePoint(ad.getCuePoint());
                rectangleAdView.loadCuePoint(ad.getCuePoint());
            }
        }

        /**
         * The mirror of setTritonAd: it hides the Triton views, then loads only when the ad
         * changed. Size 300x250 maps to MEDIUM_RECTANGLE, 320x320 to FLUID, and any other value to
         * BANNER; a non-empty cart is sent as "cart" custom targeting.
         */
        void setDfpAd(DfpAd ad) {
            if (tritonAd != null) {
                bannerAdView.setVisibility(View.GONE);
                rectangleAdView.setVisibility(View.GONE);
                tritonAd = null;
            }

            if (dfpAd == null || !dfpAd.equals(ad)) {
                dfpAd = ad;

                if (BannerAd.AD_SIZE_300_250.equals(ad.getSize())) {
                    dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                } else if (BannerAd.AD_SIZE_320_320.equals(ad.getSize())) {
                    dfpAdView.setAdSizes(AdSize.FLUID);
                } else {
                    dfpAdView.setAdSizes(AdSize.BANNER);
                }
                dfpAdView.setAdUnitId(ad.getAdUnit());

                AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                if (!TextUtils.isEmpty(ad.getCart())) {
                    builder.addCustomTargeting("cart", ad.getCart());
                }
                AdManagerAdRequest request = builder.build();
                dfpAdView.loadAd(request);
            }
        }

        /**
         * Whichever Triton view loads is shown and the other is hidden; if both load, the later
         * callback decides.
         */
        @Override
        public void onBannerLoaded(BannerView bannerView) {
            if (tritonAd != null) {
                if (bannerView == bannerAdView) {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": banner");
                    bannerView.setVisibility(View.VISIBLE);
                    rectangleAdView.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": rectangle");
                    bannerView.setVisibility(View.VISIBLE);
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A cleared view is hidden and counts as a failure toward removing the ad.
         */
        @Override
        public void onBannerCleared(BannerView bannerView) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerCleared " + tritonAd.getPlayedAt() + ": " + (bannerView == bannerAdView ? "banner" : "rectangle"));
                bannerView.setVisibility(View.GONE);
                onErrorOrCleared(bannerView);
            }
        }

        /**
         * An error counts as a failure but leaves the view's visibility unchanged.
         */
        @Override
        public void onBannerError(BannerView bannerView, int i) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerError "+tritonAd.getPlayedAt()+": "+(bannerView == bannerAdView ? "banner" : "rectangle")+" - "+ BannerView.debugErrorToStr(i));
                onErrorOrCleared(bannerView);
            }
        }

        /**
         * Removes the failing ad from the stored playlist right away; removal from the adapter is
         * posted to run later on the view's thread.
         */
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            if (dfpAd != null) {
                int errorCode = loadAdError.getCode();
                Log.d(TAG, "onDfpAdFailedToLoad " + dfpAd.getPlayedAt() + ": " + loadAdError.getMessage()+" / "+(errorCode < errors.length ? errors[errorCode] : errorCode));

                // remove failing ad
                final DfpAd failedAd = dfpAd;
                _songManager.removeEmptyAd(_feature.getStreamId(), failedAd);
                dfpAdView.post(() -> _adapter.remove(failedAd));
            }
        }

        @Override
        public void onAdLoaded() {
            if (dfpAd != null) {
                Log.d(TAG, "onDfpAdLoaded " + dfpAd.getPlayedAt());
                dfpAdViewContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The flags stay set until the next setTritonAd, and the ad is removed only once both
         * views have failed. Example: a banner error followed by a cleared rectangle removes it,
         * but two banner errors do not.
         */
        private void onErrorOrCleared(BannerView bannerView) {
            bannerFailed = bannerFailed || bannerView == bannerAdView;
            rectangleFailed = rectangleFailed || bannerView == rectangleAdView;
            if (bannerFailed && rectangleFailed) {
                Log.d(TAG, "removing empty or failed Triton Ad");
                final TritonAd failedAd = tritonAd;
                _songManager.removeEmptyAd(_feature.getStreamId(), failedAd);
                bannerAdView.post(() -> _adapter.remove(failedAd));
            }
        }
    }

    /**
     * Holds the shown items and builds rows: song rows use the rounded or plain layout, and ad
     * rows use the ad layout bound through AdHolder.
     */
    private class SongAdapter extends ArrayAdapter<PlaylistItem> implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        private final boolean _loadImages;
        private final int songLayoutId;

        /**
         * The image and style options are read once, so a feature change needs a new adapter.
         */
        SongAdapter() {
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _loadImages = _feature.hasImage();
            songLayoutId = _feature.isRoundedStyle() ? R.layout.item_recently_played_rounded : R.layout.recently_played_list_item;
        }

        /**
         * Replaces the whole list; null simply leaves it empty.
         */
        public void setData(List<PlaylistItem> data) {
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        /**
         * Re-binds only if the item is still listed, as found by getPosition through equals, e.g.
         * when album art arrives for a Song that a later refresh dropped.
         */
        public void updateItem(PlaylistItem item) {
            if (getPosition(item) >= 0) {
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PlaylistItem item = getItem(position);

            View view;

            // A null item is bound as a song row; then only the button tags are set, to null.
            final boolean isSong = item == null || item instanceof Song;

            if (convertView == null) {
                int layoutRes = isSong ? songLayoutId : R.layout.recently_played_ad_list_item;

                view = _inflater.inflate(layoutRes, parent, false);
            } else {
                view = convertView;
            }

            if (isSong) {
                // Holder.get configures a new row's colors, visibility and click listeners once;
                // binding below only fills in data.
                final Holder holder = Holder.get(view, _feature, RecentlyPlayedFragment.this);
                final Song song = (Song) item;

                if (song != null) {
                    if (_loadImages) {
                        if (holder.image != null) {
                            // Plain rows load images through the Volley image loader and rounded
                            // rows through Glide; each layout has only one of the two image views.
                            holder.image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
                        }
                        if (holder.roundedImage != null) {
                            Glide.with(RecentlyPlayedFragment.this)
                                    .load(song.getImageLink())
                                    .centerCrop()
                                    .into(holder.roundedImage);
                        }
                    }

                    holder.artist.setText(song.getArtistName());
                    holder.title.setText(song.getTitle());

                    if (holder.streamName != null) {
                        holder.streamName.setText(song.getStreamName());
                    }

                    // Recomputed on each bind, which is why the refresh loop calls
                    // notifyDataSetChanged.
                    holder.lastPlayed.setText(getAgeString(song.getPlayedAt()));
                }

                // Only visible buttons get the song; Holder hides the buttons the feature turns
                // off, so those never reach onClick.
                if (holder.infoButton != null && holder.infoButton.getVisibility() == View.VISIBLE) {
                    holder.infoButton.setTag(song);
                }
                if (holder.buyButton != null && holder.buyButton.getVisibility() == View.VISIBLE) {
                    holder.buyButton.setTag(song);
                }
                if (holder.shareButton != null && holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(song);
                }
                if (holder.favoriteButton != null && holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(song);
                    holder.favoriteButton.setSelected(_songManager.isFavorite(song));
                }
            } else {
                Log.d(TAG, "getView AdHolder " + item.getPlayedAt());
                AdHolder holder = getAdHolder(view);

                if (item instanceof TritonAd) {
                    holder.setTritonAd((TritonAd) item);
                } else if (item instanceof DfpAd) {
                    holder.setDfpAd((DfpAd) item);
                }
            }

            return view;
        }

        /**
         * Type 0 is a song row and type 1 an ad row, but the split exists only when the feature
         * shows both; otherwise every row reports type 0.
         */
        @Override
        public int getItemViewType(int position) {
            return _feature.showBoth()
                    ? getItem(position) instanceof Song ? 0 : 1
                    : 0;
        }

        @Override
        public int getViewTypeCount() {
            return _feature.showBoth() ? 2 : 1;
        }

        /**
         * Gives the played time of each row to whatever uses DateAdapterInterface; the item at the
         * position must exist.
         */
        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getPlayedAt();
        }

    }

    /**
     * Caches a song row's views in the view's tag. The constructor styles the row once from the
     * feature: colors, hiding what is switched off, and attaching the click listener. Views
     * missing from a layout are null, hence the checks.
     */
    static class Holder {
        NetworkImageView image;
        ShapeableImageView roundedImage;
        TextView artist;
        TextView title;
        TextView lastPlayedLabel;
        TextView lastPlayed;
        TextView streamNameLabel;
        TextView streamName;
        ColorableImageButton infoButton;
        ColorableImageButton buyButton;
        ColorableImageButton shareButton;
        ColorableImageButton favoriteButton;

        public static Holder get(View v, RecentlyPlayed feature, View.OnClickListener listener) {
            if (v.getTag() instanceof Holder) {
                return (Holder) v.getTag();
            } else {
                return new Holder(v, feature, listener);
            }
        }

        private Holder(View v, RecentlyPlayed feature, View.OnClickListener listener) {
            image = v.findViewById(R.id.recentlyPlayedItemImage);
            roundedImage = v.findViewById(R.id.recentlyPlayedItemRoundedImage);
            artist = v.findViewById(R.id.recentlyPlayedItemArtist);
            title = v.findViewById(R.id.recentlyPlayedItemTitle);
            lastPlayedLabel = v.findViewById(R.id.recentlyPlayedItemLastPlayedLabel);
            lastPlayed = v.findViewById(R.id.recentlyPlayedItemLastPlayed);
            streamNameLabel = v.findViewById(R.id.recentlyPlayedItemStreamNameLabel);
            streamName = v.findViewById(R.id.recentlyPlayedItemStreamName);

            buyButton = v.findViewById(R.id.recentlyPlayedItemBuyButton);
            favoriteButton = v.findViewById(R.id.recentlyPlayedItemFavoriteButton);
            shareButton = v.findViewById(R.id.recentlyPlayedItemShareButton);
            infoButton = v.findViewById(R.id.recentlyPlayedItemInfoButton);

            FeatureColors colors = feature.getColors();
            final int textColor = colors.getForeground();

            // Without images, the plain layout's image is collapsed to zero width and the artist
            // gets a left margin instead; this cast needs a RelativeLayout parent. The rounded
            // layout's image is simply hidden.
            if (!feature.hasImage()) {
                if (image != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                        image.getLayoutParams();
                    lp.width = 0;
                    image.setLayoutParams(lp);
                    lp = (RelativeLayout.LayoutParams) artist.getLayoutParams();
                    lp.leftMargin = v.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                    artist.setLayoutParams(lp);
                }
                if (roundedImage != null) {
                    roundedImage.setVisibility(View.GONE);
                }
            } else {
                if (roundedImage != null) {
                    roundedImage.setStrokeColor(ColorStateList.valueOf(textColor));
                }
            }

            artist.setTextColor(textColor);
            title.setTextColor(textColor);
            if (lastPlayedLabel != null) {
                lastPlayedLabel.setTextColor(textColor);
            }
            lastPlayed.setTextColor(textColor);

            // INVISIBLE rather than GONE keeps the space, so row layout is the same with or
            // without the stream name.
            if (streamNameLabel != null && streamName != null) {
                if (feature.hasName()) {
                    streamNameLabel.setTextColor(textColor);
                    streamName.setTextColor(textColor);
                } else {
                    streamNameLabel.setVisibility(View.INVISIBLE);
                    streamName.setVisibility(View.INVISIBLE);
                }
            }

            // Each action button is shown and wired to the fragment only when the feature enables
            // it; disabled ones stay INVISIBLE so positions do not shift.
            if (infoButton != null) {
                if (feature.hasInfo()) {
                    infoButton.setColors(colors);
                    infoButton.setOnClickListener(listener);
                } else {
                    infoButton.setVisibility(View.INVISIBLE);
                }
            }
            if (buyButton != null) {
                if (feature.hasBuy()) {
                    buyButton.setColors(colors);
                    buyButton.setOnClickListener(listener);
                } else {
                    buyButton.setVisibility(View.INVISIBLE);
                }
            }
            if (favoriteButton != null) {
                if (feature.hasFavorite()) {
                    favoriteButton.setColors(colors);
                    favoriteButton.setOnClickListener(listener);
                } else {
                    favoriteButton.setVisibility(View.INVISIBLE);
                }
            }
            if (shareButton != null) {
                if (feature.hasShare()) {
                    shareButton.setColors(colors);
                    shareButton.setOnClickListener(listener);
                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                }
            }

            v.setTag(this);
        }
    }

    /**
     * Looks up album art for one Song. The request is queued in the constructor, and either
     * outcome marks the lookup complete and re-binds the row. A successful response writes the
     * link into this Song, which setTritonItems then reuses on later refreshes.
     */
    private class AlbumArtLinkHandler implements Response.Listener<String>, Response.ErrorListener {

        private final Song song;
        private boolean complete;

        AlbumArtLinkHandler(Song song) {
            this.song = song;
            AlbumArtLinkRequest request = new AlbumArtLinkRequest(song, this, this);
            // The tag lets onDestroy cancel this request with cancelAll(this).
            request.setTag(RecentlyPlayedFragment.this);
            _volleyProvider.getRequestQueue().add(request);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // An error also counts as complete, so the song keeps an empty link and setTritonItems
            // starts no new lookup for it.
            Log.d(TAG, "AlbumArtLinkHandler error for: " + song, error);
            complete = true;
            // No art available.
            _adapter.updateItem(song);
        }

        @Override
        public void onResponse(String response) {
            complete = true;
            // Stores the link on the same Song instance the adapter may hold, then re-binds the
            // row so the image loads.
            song.setImageLink(response);
            _adapter.updateItem(song);
        }

        boolean isComplete() {
            return complete;
        }

        Song getSong() {
            return song;
        }
    }
}
