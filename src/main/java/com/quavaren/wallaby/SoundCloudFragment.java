/*
 * Shows a SoundCloud playlist as a list with a built-in player, loads the tracks over Volley and
 * plays them through an AudioManager subclass. onAttach reads the arguments, builds the playlist
 * URL, restores any saved token and creates the audio manager, whose callbacks keep the player UI
 * in step with the playback state. onActivityCreated installs the adapter and calls update, which
 * queues a track-list request. onResponse and onErrorResponse fill the adapter and then post
 * checkMediaStatus, which links the list to whatever stream the audio manager already holds. In
 * scroller mode no view is created, and the filled adapter is handed to the ready listener
 * instead.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SoundCloudToken;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.SoundCloudUtil;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.Formats;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the listener for pull-to-refresh, the seek bar, both Volley callbacks of the
 * list request and the buttons in every row, because Holder registers SoundCloudFragment.this as
 * their click listener.
 */
public class SoundCloudFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, Response.Listener<List<SoundCloudTrack>>, Response.ErrorListener, ListFeatureInterface {
    private static final String TAG = SoundCloudFragment.class.getSimpleName();

    /**
     * The pattern is day, short month and two-digit year, in the default locale captured when the
     * class loads; getView uses it for every row.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

    private VolleyProvider _volleyProvider;

    private SoundCloud _feature;

    /**
     * True only when the fragment runs inside a scroller with a negative limit;
     * TrackAdapter.setData then keeps just the first track.
     */
    private boolean _isSingleViewMode;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private TrackAdapter _adapter;
    /**
     * Built once in onAttach from the feature's permalink and client id, and reused by every
     * refresh.
     */
    private String _trackListUrl;
    /**
     * The latest list request. A new one is queued only when this is null or has already delivered
     * its response, so refreshes never run two list requests at once.
     */
    private Request<?> _trackRequest;

    private AudioManager audioManager;
    private View _playerView;
    private View _progress;
    private ColorableImageButton _playButton;
    private SeekBar _seekBar;
    private TextView _title;
    private TextView _time;
    private Button _autoplayButton;
    /**
     * Whether the audio manager has already been handed the selected track, so that the play
     * button can resume with play() instead of loading the track again.
     */
    private boolean _isMediaInitialized = false;
    /**
     * A seek target in milliseconds, applied once on the first playing or buffering state for the
     * selected track and then reset to 0.
     */
    private int _restartPosition = 0;
    /**
     * When set, checkMediaStatus starts playback of the selected track; each path that starts
     * playback clears it.
     */
    private boolean _autostart = false;
    private boolean _autoplay;
    /**
     * Runs _playerUpdater and the posted checkMediaStatus on the main thread, where the views are
     * touched.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * The selected track. It stays null until selectTrack runs, and the player buttons do nothing
     * while it is null.
     */
    private SoundCloudTrack _track;

    /**
     * In scroller mode onCreateView returns no view, so showPlaying, showStopped and updateTime
     * return early, and onResponse reports to the ready listener instead of updating views.
     */
    private boolean _isInScroller;
    /**
     * Private preferences file that holds the token JSON under the key "soundcloudtoken".
     */
    private SharedPreferences _preferences;
    private SharedPreferences _mainSharedPreferences;
    private SoundCloudToken _soundCloudToken;

    private TextView _info;
    private FeatureSupportInterface _featureSupport;
    private OnListFeatureReadyListener _readyListener;

    /**
     * The feature and the scroller flag go into the arguments so that onAttach can read them back,
     * even after the fragment is recreated.
     */
    public static SoundCloudFragment newInstance(SoundCloud feature, boolean isInScroller) {
        SoundCloudFragment soundCloudFragment = new SoundCloudFragment();
        soundCloudFragment.setArguments(makeArguments(feature, isInScroller));
        return soundCloudFragment;
    }

    private static Bundle makeArguments(SoundCloud feature, boolean isInScroller) {
        // Capacity 2 matches the two entries stored below.
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        return args;
    }

    /**
     * Passes the fragment's layout to ListWithProgressFragment, which inflates it in
     * super.onCreateView.
     */
    public SoundCloudFragment() {
        super(R.layout.fragment_soundcloud);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement all three interfaces; any failed cast is rethrown with a
        // message that names them all.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString() + " must implement " + ShareProvider.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + ", and " + FeatureSupportInterface.class.getSimpleName());
        }

        // Arguments are required: newInstance always sets them, and without the feature nothing
        // below can be built.
        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing data");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        _trackListUrl = getString(R.string.feature_soundcloud_playlist_uri_format, _feature.getPermalink(), _feature.getClientId());
        // Example: in a scroller with limit -1 this is true and one track is shown; with limit 5,
        // or outside a scroller, it is false.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;

        _preferences = context.getSharedPreferences("soundcloudtoken", Context.MODE_PRIVATE);
        if (_preferences.contains("soundcloudtoken")) {
            try {
                String tokenData = _preferences.getString("soundcloudtoken", null);
                // A missing string becomes "", which makes JSONObject throw a JSONException that
                // is caught below instead of a null pointer error.
                JSONObject json = new JSONObject(tokenData != null ? tokenData : "");
                _soundCloudToken = new SoundCloudToken(json);
            } catch (JSONException je) {
                Log.w(TAG, "Exception parsing SoundCloud token: " + je.getMessage(), je);
            }
            // A token that failed to parse or is no longer valid is deleted from storage, so that
            // later loads do not try it again.
            if (_soundCloudToken == null || !_soundCloudToken.isValid()) {
                _soundCloudToken = null;
                _preferences.edit().remove("soundcloudtoken").apply();
            }
        }

        _mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _autoplay = AudioRssFeed.isAudioAutoPlayEnabled(_mainSharedPreferences);
        // Each callback below reads fragment fields, so this object is created only after _feature
        // and _autoplay are set.
        audioManager = new AudioManager(context, this) {
            @Override
            protected void onConnected() {
                // Once the manager connects, the list selection and player UI are matched to
                // whatever it is already playing.
                checkMediaStatus();
            }

            @Override
            protected void onPlaybackStateChanged(int playerState) {
                // States are only reflected when the manager's stream is the selected track's
                // stream; any other stream makes the player show as stopped.
                if (_track != null && _track.getStreamUrl(_feature.getClientId()).equals(audioManager.getStreamUrl())) {
                    switch (playerState) {
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_ERROR:
                        case PlaybackStateCompat.STATE_PAUSED:
                            showStopped();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            // Only the first playing or buffering state after a restart performs
                            // the seek, because the position is zeroed right after.
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            // Not buffering, so showPlaying starts the once-a-second updater.
                            showPlaying(false);
                            break;
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            _isMediaInitialized = true;
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            // Fast-forward, rewind and buffering count as playing, but the
                            // progress spinner is shown and the updater is not started.
                            showPlaying(true);
                            break;
                    }
                } else {
                    showStopped();
                }
            }

            @Override
            protected void onMediaIdChanged(String mediaId) {
                // Looks for the row whose stream URL equals the new media's stream and selects it
                // without starting playback; if there is no stream, no adapter or no match, the
                // player shows as stopped.
                String streamUrl = audioManager.getStreamUrl();
                if (streamUrl != null && _adapter != null) {
                    String clientId = _feature.getClientId();
                    int count = _adapter.getCount();
                    for (int index = 0; index < count; index++) {
                        SoundCloudTrack track = _adapter.getItem(index);
                        if (track != null && streamUrl.equals(track.getStreamUrl(clientId))) {
                            selectTrack(index, false);
                            return;
                        }
                    }
                }
                showStopped();
            }
        };
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a scroller the fragment has no UI of its own; it only loads data for the listener.
        if (_isInScroller) {
            return null;
        }

        // The parent inflates the layout given in the constructor; a null result is passed on
        // unchanged.
        ViewGroup list = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (list == null) {
            return null;
        }
        // Touches that reach the container itself are consumed, and ACTION_UP is also reported as
        // a click through performClick.
        list.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        FeatureColors colors = _feature.getColors();
        int listTextColor = colors.getForeground();
        Resources res = getResources();
        ListView lv = list.findViewById(android.R.id.list);
        // The list divider is drawn in the feature's foreground color, the same color as the row
        // text.
        lv.setDivider(FeatureColors.createDividerDrawable(res, listTextColor, FeatureColors.ImagePosition.NONE));
        lv.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

        TextView title = list.findViewById(R.id.soundCloudTitle);
        _info = list.findViewById(R.id.soundCloudInfo);
        if (_feature.showTitle()) {
            title.setBackgroundColor(colors.getTitleBackground());
            //noinspection ResourceType
            title.setTextColor(colors.getTitleText());
            title.setText(_feature.getName());
            // The horizontal alignment comes from the feature and is combined with bottom
            // alignment.
            int gravity = _feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
            title.setGravity(gravity | Gravity.BOTTOM);
        } else {
            title.setVisibility(View.GONE);
        }
        // The info line is shown only when the feature asks for it; onResponse fills in the track
        // count and total time.
        if (_feature.hasSetInfo()) {
            _info.setTextColor(listTextColor);
        } else {
            _info.setVisibility(View.GONE);
        }

        // The player is inflated separately and stays hidden until selectTrack makes it visible.
        _playerView = inflater.inflate(R.layout.soundcloud_player, container, false);
        _playerView.setVisibility(View.GONE);
        _progress = _playerView.findViewById(R.id.soundCloudPlayerProgress);
        _playButton = _playerView.findViewById(R.id.soundCloudPlayerPlayButton);
        _playButton.setOnClickListener(v -> onPlayClick());
        _seekBar = _playerView.findViewById(R.id.soundCloudPlayerSeekBar);
        _title = _playerView.findViewById(R.id.soundCloudPlayerTitle);
        _time = _playerView.findViewById(R.id.soundCloudPlayerTime);
        ColorableImageButton soundCloudButton = _playerView.findViewById(R.id.soundCloudPlayerSoundCloudButton);
        soundCloudButton.setOnClickListener(v -> onSoundCloudClick());
        ColorableImageButton shareButton = _playerView.findViewById(R.id.soundCloudPlayerShareButton);
        shareButton.setOnClickListener(v -> onShareClick());
        _autoplayButton = _playerView.findViewById(R.id.soundCloudPlayerAutoplayButton);
        _autoplayButton.setOnClickListener(v -> onAutoplayClick());

        View divider1 = _playerView.findViewById(R.id.soundCloudPlayerDividerTop);
        View divider2 = _playerView.findViewById(R.id.soundCloudPlayerDividerBottom);
        _title.setTextColor(listTextColor);
        _time.setTextColor(listTextColor);
        _playButton.setColors(colors);
        soundCloudButton.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
        if (_feature.hasShare()) {
            shareButton.setColors(colors);
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }
        _seekBar.setOnSeekBarChangeListener(this);
        // The seek bar runs from 0 to 1000, the same as SEEK_BAR_MAX, so its progress is a
        // fraction of the duration in thousandths.
        _seekBar.setMax(1000);
        _seekBar.getThumb().setColorFilter(listTextColor, PorterDuff.Mode.MULTIPLY);
        _seekBar.getProgressDrawable().setColorFilter(listTextColor, PorterDuff.Mode.MULTIPLY);
        @ColorInt int dividerColor = colors.getButtonNormal();
        divider1.setBackgroundColor(dividerColor);
        divider2.setBackgroundColor(dividerColor);
        _autoplayButton.setTextColor(colors.getButtonText());
        setBackground(_autoplayButton, colors.getButtonBackgroundDrawable());
        // This pushes the stored setting into the button and the audio manager; _autoplay already
        // equals the value, so nothing is written back.
        setAutoplay(_autoplay);
        ((ViewGroup) _autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);

        // BOTTOM appends the player after every child; otherwise it goes before the last child.
        // Example: with 3 children the index is 3 for BOTTOM and 2 otherwise.
        int index = _feature.getPlayerType() == SoundCloud.PlayerType.BOTTOM ? list.getChildCount() : list.getChildCount() - 1;
        list.addView(_playerView, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Create the swipe refresh layout, add the list to it, and return it
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        // The whole list container becomes the only child of the refresh layout, and that layout
        // is what the fragment returns as its view.
        _swipeRefreshLayout.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colors.getBackground());
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), listTextColor);
        return _swipeRefreshLayout;
    }

    /**
     * Seconds are dropped. Example: 5,400,000 ms gives 1 hour and 90 - 60 = 30 minutes, so "1h
     * 30m"; 600,000 ms gives 0 hours, so "10m".
     */
    private static String formatInfoTime(long milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hours);
        return hours > 0 ? String.format(Locale.US, "%dh %dm", hours, minutes) : minutes + "m";
    }

    /**
     * A direction of -1 asks whether the list can still scroll toward its top.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        return listView.canScrollVertically(-1);
    }

    private static void setBackground(View v, Drawable d) {
        v.setBackground(d);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, where a context is available, and update(true) hides the
        // list behind the progress view until the first response arrives.
        setListAdapter(_adapter = new TrackAdapter());
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getColors().getForeground()));
        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // At the first start the request from onActivityCreated is still set, so this reloads only
        // after onStop has cancelled an undelivered request and cleared the field.
        if (_adapter != null && _trackRequest == null) {
            update(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the per-second UI updates while the fragment is not visible.
        _handler.removeCallbacks(_playerUpdater);
        // An undelivered list request is cancelled and cleared, so that onStart queues a fresh
        // one.
        if (_trackRequest != null && !_trackRequest.hasHadResponseDelivered()) {
            _trackRequest.cancel();
            _trackRequest = null;
        }
        // Cancels the token and favorite requests, which are tagged with this fragment.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7372 is the request code that addFavorite uses to start the connect page. Any other
        // result clears the pending favorite track.
        if (requestCode == 7372 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT")) {
            // The authorization code returned by the connect page is exchanged for a token; the
            // token is stored and the pending favorite is retried.
            String code = SoundCloudUtil.getCodeFromConnectResponse(data.getStringExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT"));
            if (!TextUtils.isEmpty(code)) {
                Request<SoundCloudToken> request = new SoundCloudToken.SoundCloudTokenRequest(_feature.getClientId(), _feature.getClientSecret(), code, token -> {
                    _soundCloudToken = token;
                    _preferences.edit().putString("soundcloudtoken", _soundCloudToken.getJsonObject().toString()).apply();
                    if (_sharingTrack != null) {
                        addFavorite(_sharingTrack);
                    }
                }, volleyError -> {
                    AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.feature_soundcloud_unable_to_authenticate, false);
                    dialog.show(getChildFragmentManager(), "alert");
                });
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            }
        } else {
            _sharingTrack = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row selects the track and starts playing it at once.
        selectTrack(position, true);
    }

    @Override
    public void onRefresh() {
        update(false);
    }

    @Override
    public void onClick(View v) {
        // Both row buttons share this listener, and the track comes from the tag that getView
        // sets. Any view other than the SoundCloud button is treated as the share button.
        if (v.getId() == R.id.soundCloudSoundCloudButton) {
            showWebsite(((SoundCloudTrack) v.getTag()).getPermalinkUrl());
        } else {
            doShare((SoundCloudTrack) v.getTag());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek, and only once media is loaded; updateTime's own setProgress
        // calls pass fromUser false and so do not cause a seek.
        if (fromUser && _isMediaInitialized) {
            long duration = audioManager.getDuration();
            // The multiplication is done in long to avoid overflow. Example: duration 200,000 ms
            // and progress 250 give position 50,000 ms.
            int position = (int) (duration * progress / SEEK_BAR_MAX);
            audioManager.seekTo(position);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A cached list carried by the error is shown as if it were a normal response; if it has
        // the wrong type, the code falls back to the error's cause.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cachedError = ((VolleyErrorWithCachedResponse) error);
            try {
                //noinspection unchecked
                onResponse((List<SoundCloudTrack>) cachedError.response);
                return;
            } catch (ClassCastException cce) {
                Log.e(TAG, "Cached data was not of correct type: " + cce.getMessage(), cce);
                error = (VolleyError) cachedError.getCause();
            }
        }
        // The cause taken from a cached error may be null, so it is checked before logging.
        if (error != null) {
            Log.e(TAG, "Error loading tracks: " + error.getMessage(), error);
        }
        // An empty list still goes through onResponse, so the loading state ends and the empty
        // text is shown.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<SoundCloudTrack> response) {
        // The adapter is always updated, even in scroller mode, because the ready listener
        // receives this same adapter.
        _adapter.setData(response);
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            // The list fades in only while the fragment is resumed; before that it appears without
            // animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
            if (_feature.hasSetInfo()) {
                // Adds up the track durations in milliseconds. Example: tracks of 1,800,000 and
                // 1,500,000 ms give 3,300,000 ms, shown as "55m".
                long duration = 0;
                for (SoundCloudTrack track : response) {
                    duration += track.getDuration();
                }
                _info.setText(getString(R.string.feature_soundcloud_info_format, response.size(), formatInfoTime(duration)));
            }
            // Posted to the handler, so it runs after this callback returns and sees the new
            // adapter contents.
            _handler.post(this::checkMediaStatus);
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * A selected play button means playback is running, so a tap stops it. The first play hands
     * the track and the adapter to the manager, and later taps resume with play().
     */
    public void onPlayClick() {
        //noinspection ConstantConditions
        if (_track == null) {
            return;
        }
        if (_playButton.isSelected()) {
            audioManager.stop();
        } else if (!_isMediaInitialized) {
            _isMediaInitialized = true;
            audioManager.playSoundCloud(_feature, _track, _adapter);
        } else {
            audioManager.play();
        }
    }

    /**
     * Toggles the setting, stores it and broadcasts the change as an app setting.
     */
    public void onAutoplayClick() {
        setAutoplay(!_autoplay);
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onSoundCloudClick() {
        if (_track != null) {
            showWebsite(_track.getPermalinkUrl());
        }
    }

    public void onShareClick() {
        if (_track != null) {
            doShare(_track);
        }
    }

    private void doShare(SoundCloudTrack track) {
        _shareProvider.shareItem(track);
    }

    /**
     * The track to add as a favorite once the connect flow returns a token; onActivityResult
     * retries it.
     */
    private SoundCloudTrack _sharingTrack;

    private ShareProvider _shareProvider;

    /**
     * A valid but expired token is refreshed first; if that fails, the token is cleared and the
     * retry falls through to the connect branch. A current token sends the favorite request.
     */
    private void addFavorite(SoundCloudTrack track) {
        if (_soundCloudToken != null && _soundCloudToken.isValid()) {
            if (_soundCloudToken.isExpired()) {
                Request<SoundCloudToken> request = new SoundCloudToken.SoundCloudTokenRequest(_feature.getClientId(), _feature.getClientSecret(), _soundCloudToken, token -> {
                    _soundCloudToken = token;
                    _preferences.edit().putString("soundcloudtoken", _soundCloudToken.getJsonObject().toString()).apply();
                    addFavorite(track);
                }, volleyError -> {
                    Log.e(TAG, "Error while refreshing SoundCloud token: " + volleyError.getMessage(), volleyError);
                    clearSoundCloudToken();
                    addFavorite(track);
                });
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            } else {
                Request<String> request = new SoundCloudUtil.SoundCloudAddFavoriteRequest(_soundCloudToken, track.getId(), response -> Toast.makeText(getActivity(), R.string.feature_soundcloud_favorite_added, Toast.LENGTH_LONG).show(), volleyError -> {
                    // A 401 response means the server rejected the token, so it is cleared and the
                    // retry starts the connect flow; any other failure shows an alert.
                    if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.w(TAG, "Unexpected authorization error while adding favorite to SoundCloud: " + volleyError.getMessage(), volleyError);
                        // Clean up, throw away the invalid token, and try again
                        clearSoundCloudToken();
                        addFavorite(track);
                    } else {
                        Log.e(TAG, "Error adding favorite to SoundCloud: " + volleyError.getMessage(), volleyError);
                        AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.feature_soundcloud_unable_to_favorite, false);
                        dialog.show(getChildFragmentManager(), "alert");
                    }
                });
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            }
        } else {
            // With no usable token, the track is remembered and a web page opens for the user to
            // connect. Its redirect URI and result extra key are the ones onActivityResult reads.
            _sharingTrack = track;
            String url = SoundCloudUtil.getConnectUrl(_feature.getClientId());
            FeatureColors colors = _feature.getColors();
            Bundle args = WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground(), "quavaren://oauth/soundcloud", "com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
            // When this fragment is nested, the parent starts the activity, so the result is
            // delivered to the parent first.
            Fragment parent = getParentFragment();
            if (parent != null) {
                parent.startActivityForResult(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args), 7372);
            } else {
                //noinspection deprecation
                startActivityForResult(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args), 7372);
            }
        }
    }

    private void clearSoundCloudToken() {
        _soundCloudToken = null;
        _preferences.edit().remove("soundcloudtoken").apply();
    }

    /**
     * EXTERNAL opens the permalink in another app and shows an alert if none can handle it. Any
     * other display type shows it in a WebLinkFragment through the feature support host.
     */
    private void showWebsite(String permalink) {
        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            Uri uri = Uri.parse(permalink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false);
                dialog.show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            Fragment fragment = WebLinkFragment.newInstance(permalink, colors.getBackground(), colors.getForeground());
            _featureSupport.showFeatureContentFragment(this, _feature, displayType, fragment);
        }
    }

    /**
     * The first load hides the list and disables pull-to-refresh until onResponse turns it back
     * on; later refreshes leave the current list on screen.
     */
    private void update(boolean isFirstLoad) {
        if (!_isInScroller && isFirstLoad) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }
        // The negative limit only marks single-view mode, so the request uses its absolute value.
        // Example: limit -1 asks for 1 track.
        if (_trackRequest == null || _trackRequest.hasHadResponseDelivered()) {
            _trackRequest = new SoundCloudTrack.SoundCloudTrackListRequest(_trackListUrl, Math.abs(_feature.getLimit()), this, this);
            _volleyProvider.getRequestQueue().add(_trackRequest);
        }
    }

    /**
     * Positions outside the list fall back to the first track. Example: with 4 tracks, position 7
     * selects position 0. An empty list selects nothing.
     */
    private void selectTrack(final int position, boolean autoStart) {
        int count = _adapter.getCount();
        if (count == 0) {
            return;
        }
        final int safePosition;
        if (position >= count || position < 0) {
            safePosition = 0;
        } else {
            safePosition = position;
        }

        _track = _adapter.getItem(safePosition);
        //noinspection ConstantConditions
        if (_track == null) {
            return;
        }
        // The player view exists only outside a scroller; its title, time and seek bar are reset
        // for the new track.
        if (_playerView != null) {
            _playerView.setVisibility(View.VISIBLE);
            _title.setText(_track.getTitle());
            _time.setText(R.string.video_default_time);
            _seekBar.setProgress(0);
        }
        Bundle args = makeArguments(_feature, _isInScroller);
        // The now-playing broadcast carries this class name and the same arguments that
        // newInstance builds, together with the track title.
        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, SoundCloudFragment.class.getName(), args, _track.getTitle(), _track.getTitle(), null);

        // Starting playback clears the pending autostart and marks the media as loaded before
        // handing the track to the manager.
        if (autoStart) {
            _autostart = false;
            _isMediaInitialized = true;
            audioManager.playSoundCloud(_feature, _track, _adapter);
        }
    }

    /**
     * Does nothing unless the manager's media source equals 3. If the selected track is the
     * current stream, the UI follows its playing or paused state. Otherwise the matching row is
     * selected, or, when autostart is pending, the selected track starts playing.
     */
    private void checkMediaStatus() {
        if (audioManager.getMediaSource() != 3) {
            return;
        }
        String mediaStreamUrl = audioManager.getStreamUrl();
        if (_track != null && _track.getStreamUrl(_feature.getClientId()).equals(mediaStreamUrl)) {
            if (audioManager.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                showPlaying(audioManager.isBuffering());
            } else {
                // A paused stream still counts as loaded, so the next tap on play resumes it
                // instead of loading it again.
                _isMediaInitialized = audioManager.isPaused();
                showStopped();
                if (_isMediaInitialized) {
                    updateTime();
                    if (_autostart) {
                        _autostart = false;
                        audioManager.play();
                    }
                } else if (_autostart) {
                    _autostart = false;
                    _isMediaInitialized = true;
                    audioManager.playSoundCloud(_feature, _track, _adapter);
                }
            }
        } else if (_track == null || !_autostart) {
            if (_adapter != null) {
                String clientId = _feature.getClientId();
                // Selecting the matching row shows the player for the stream that is already
                // playing, without restarting it.
                for (int index = 0; index < _adapter.getCount(); index++) {
                    if (mediaStreamUrl.equals(_adapter.getItem(index).getStreamUrl(clientId))) {
                        selectTrack(index, false);
                        return;
                    }
                }
            }
        } else {
            _autostart = false;
            _isMediaInitialized = true;
            audioManager.playSoundCloud(_feature, _track, _adapter);
        }
    }

    /**
     * While buffering only the spinner is shown; otherwise the updater is posted, and it repeats
     * itself.
     */
    private void showPlaying(boolean isBuffering) {
        if (_isInScroller) {
            return;
        }
        _playButton.setSelected(true);
        if (isBuffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopped() {
        if (_isInScroller) {
            return;
        }
        // Stops the updater, so the seek bar and time stay frozen while stopped.
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first means repeated posts from showPlaying never stack into
            // several update loops.
            _handler.removeCallbacks(this);
            updateTime();
            // Repeats every PLAYER_UPDATER_DELAY milliseconds until showStopped or onStop removes
            // it.
            _handler.postDelayed(this, PLAYER_UPDATER_DELAY);
        }
    };

    /**
     * Skips the update when the duration is 0 or less, which avoids dividing by zero. Example:
     * position 30,000 ms of 120,000 ms sets progress 250 and shows 90,000 ms remaining.
     */
    private void updateTime() {
        if (_isInScroller) {
            return;
        }

        //noinspection ConstantConditions
        if (_seekBar == null) {
            return;
        }
        long time = audioManager.getPosition();
        long duration = audioManager.getDuration();
        if (duration > 0) {
            _seekBar.setProgress((int) (SEEK_BAR_MAX * time / duration));
            _time.setText(Formats.formatTime(Math.max(duration - time, 0)));
        }
    }

    /**
     * The button and the audio manager are always updated, but the preference is written only when
     * the value actually changes.
     */
    private void setAutoplay(boolean b) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(b);
        }
        audioManager.setAutoPlay(b);

        if (b != _autoplay) {
            _autoplay = b;
            if (_mainSharedPreferences != null) {
                AudioRssFeed.setAudioAutoPlayEnabled(_mainSharedPreferences, b);
            }
        }
    }

    /**
     * Holds the loaded tracks, trimmed to the feature's limit, and binds them to rows through
     * Holder.
     */
    private class TrackAdapter extends ArrayAdapter<SoundCloudTrack> implements DateAdapterInterface {
        private final LayoutInflater _inflater;
        private final String _timeFormat;

        TrackAdapter() {
            // Resource 0 is passed because getView inflates its own row layout.
            super(SoundCloudFragment.this.getContext(), 0);
            _inflater = LayoutInflater.from(getContext());
            _timeFormat = getString(R.string.feature_soundcloud_time_format);
        }

        public void setData(List<SoundCloudTrack> data) {
            clear();
            if (data == null) {
                return;
            }

            // A limit of 0 keeps every track; single-view mode keeps 1; otherwise the first
            // |limit| tracks are kept. Example: limit -3 outside a scroller keeps 3.
            int limit = _isSingleViewMode ? 1 : Math.abs(_feature.getLimit());
            if (limit == 0) {
                addAll(data);
            } else {
                for (int index = 0; index < data.size() && index < limit; index++) {
                    add(data.get(index));
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = _inflater.inflate(R.layout.soundcloud_list_item, parent, false);
            } else {
                v = convertView;
            }
            Holder holder = Holder.get(v, _feature, SoundCloudFragment.this);
            SoundCloudTrack track = getItem(position);
            if (track != null) {
                holder.title.setText(track.getTitle());
                // The formatted duration is inserted into the format string taken from resources.
                holder.time.setText(String.format(Locale.US, _timeFormat, Formats.formatTime(track.getDuration())));
                holder.plays.setText(String.valueOf(track.getPlaybackCount()));
                holder.favorites.setText(String.valueOf(track.getFavoriteCount()));
                holder.date.setText(DATE_FORMAT.format(track.getDate()));
                holder.soundCloudButton.setTag(track);
                // The share tag is set only when the button is visible, that is, when the feature
                // has sharing.
                if (holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(track);
                }
            }
            return v;
        }

        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getDate();
        }
    }

    /**
     * Caches a row's child views. It is created once per inflated row, wires both buttons to the
     * fragment, applies the feature colors and stores itself in the row's tag.
     */
    private static class Holder {
        ImageButton soundCloudButton;
        TextView title;
        TextView time;
        TextView plays;
        TextView favorites;
        TextView date;
        ColorableImageButton shareButton;

        /**
         * A view that already carries a Holder returns it; otherwise a new one is built and stored
         * in the tag.
         */
        public static Holder get(View v, SoundCloud feature, View.OnClickListener listener) {
            //noinspection ConstantConditions
            if (v.getTag() instanceof Holder) {
                return (Holder) v.getTag();
            }
            return new Holder(v, feature, listener);
        }

        private Holder(View v, SoundCloud feature, View.OnClickListener listener) {
            soundCloudButton = v.findViewById(R.id.soundCloudSoundCloudButton);
            soundCloudButton.setFocusable(false);
            soundCloudButton.setOnClickListener(listener);
            title = v.findViewById(R.id.soundCloudTrackTitle);
            time = v.findViewById(R.id.soundCloudTime);
            plays = v.findViewById(R.id.soundCloudPlays);
            favorites = v.findViewById(R.id.soundCloudFavorites);
            date = v.findViewById(R.id.soundCloudDate);
            shareButton = v.findViewById(R.id.soundCloudShare);
            shareButton.setFocusable(false);
            shareButton.setOnClickListener(listener);
            FeatureColors colors = feature.getColors();
            int listTextColor = colors.getForeground();
            soundCloudButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            title.setTextColor(listTextColor);
            time.setTextColor(listTextColor);
            if (feature.hasDate()) {
                date.setTextColor(listTextColor);
            } else {
                date.setVisibility(View.INVISIBLE);
            }
            if (feature.hasShare()) {
                shareButton.setColors(colors);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
            setTextAndDrawablesColor(plays, listTextColor);
            setTextAndDrawablesColor(favorites, listTextColor);
            v.setTag(this);
        }

        private static void setTextAndDrawablesColor(TextView textView, int color) {
            textView.setTextColor(color);
            for (Drawable drawable : textView.getCompoundDrawables()) {
                if (drawable != null) {
                    // mutate() gives this view its own drawable state, so the tint does not change
                    // other views that share the same drawable.
                    drawable.mutate();
                    drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * The ListView is nested inside the container added to this layout, so the scroll check asks
     * the list directly. A hidden list counts as unable to scroll up, which lets the pull gesture
     * start.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }

    /**
     * The seek bar's maximum, also used as the scale when converting between progress and playback
     * position.
     */
    private static final int SEEK_BAR_MAX = 1000;
    /**
     * The updater's repeat interval in milliseconds.
     */
    private static final int PLAYER_UPDATER_DELAY = 1000;
}
