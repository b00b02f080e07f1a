/*
 * Shows and controls playback for a list of audio feed items, in a compact or a full-screen
 * layout. Playback runs through AudioManager, whose callbacks (onConnected, onMediaIdChanged,
 * onPlaybackStateChanged) update the play button, the progress bar and the timer. User actions go
 * through selectItem and onPlayClick, which start playback with playPodcast. Before that, playback
 * may have to pass a registration play-limit prompt and PelrorioUtil's playAd step. The item list
 * and selected index live in FeedItemsViewModel so they outlast view recreation. A bound
 * DownloadService and local broadcasts keep the download and favorite controls current. The
 * lifecycle order matters: onAttach builds audioManager, onCreate reads arguments, onCreateView
 * binds views, and onActivityCreated selects the first item.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.slider.Slider;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.PelrorioSettings;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.PelrorioUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.talvetix.util.Formats;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Implements both SeekBar and Slider listeners because a layout may contain either _seekBar or
 * _sliderV5. Both use a 0 to 1000 scale that maps onto the current track's duration.
 */
public class AudioFeedPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, Slider.OnChangeListener,
        DownloadService.DownloadServiceListener, ProgressRingController.OnClickListener, PelrorioUtil.PelrorioListener {
    private static final String TAG = "AudioFeedPlayerFragment";

    /**
     * Built in onAttach as an anonymous subclass whose callbacks drive the UI, so every later
     * lifecycle method and click handler relies on onAttach having run.
     */
    private AudioManager audioManager;
    /**
     * When true, checkMediaStatus starts or resumes playback once and then clears the flag;
     * selectItem always resets it to false.
     */
    private boolean _autostart = false;
    private boolean _autoplay;
    /**
     * True once playback of the current item has been requested or reported as playing, buffering
     * or paused. It decides whether a play tap resumes with play() or starts afresh with
     * playPodcast, and it gates seeking from the bar.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Position in milliseconds that is applied with seekTo on the next STATE_PLAYING for the
     * current item, then zeroed; onPlayClick copies _lastPosition into it when it restarts
     * playback.
     */
    private long _restartPosition = 0;
    /**
     * Last position read by updateTime, reset to 0 whenever selectItem switches items, so a
     * restart resumes from the last displayed position of the same item only.
     */
    private long _lastPosition = 0;
    private boolean _isFullScreen;
    /**
     * Loaded from preferences with a default of 1; togglePlaybackSpeed only ever stores 1 or 2,
     * and the speed label shows 2x for any value above 1.
     */
    private float _playbackSpeed;
    private FeedItem _item;
    private AudioRssFeed _feature;
    private FavoriteManager _favoriteManager;
    private DownloadManager _downloadManager;
    /**
     * Download record for _item, or null when none exists. Progress callbacks apply only when
     * their file name equals this record's fileName.
     */
    private DownloadManager.Download _download;
    private EventTrackerInterface _eventTracker;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private SharedPreferences _sharedPreferences;
    private RegistrationClient registrationClient;
    /**
     * Holds the prompt's isPlayAllowed result so that the second call to selectItem, made after
     * the dialog closes, skips checkAndIncrementPlay and does not count the play twice; it is
     * cleared once playback proceeds.
     */
    private boolean checkedPlayLimit;
    private SimpleDateFormat _dateFormat;
    private PelrorioUtil pelrorioUtil;
    private PelrorioSettings pelrorioSettings;
    /**
     * Wall-clock milliseconds of the last playAd call made by doPreRoll, 0 until the first one;
     * doPreRoll compares it against pelrorioSettings.limit.
     */
    private long pelrorioLastPlayed;

    private FeedItemsViewModel _feedItemsViewModel;
    private AudioFeedScrollerFragment _scrollerFragment;
    /**
     * File names of downloads in progress. When the service connects, this is replaced by a new
     * ArraySet, and that same set is handed to audioManager so both see the adds and removes.
     */
    private Set<String> _activeDownloads = Collections.emptySet();

    //region Views
    private View _progress;
    private ColorableImageButton _playButton;
    private Button _downloadButton;
    private ColorableImageButton _downloadButtonV5;
    private View _downloadProgressContainer;
    private ProgressRingController _downloadProgressController;
    private View _playerTop;
    private View _playerBottom;
    private SeekBar _seekBar;
    private Slider _sliderV5;
    private TextView _title;
    private TextView _time;
    private ColorableImageButton _favoriteButton;
    private ColorableImageButton _shareButton;
    private Button _autoplayButton;
    private ColorableImageButton _autoplayButtonV5;
    private TextView _speedButton;
    private ColorableImageButton _rewindButton;
    private ColorableImageButton _forwardButton;

    private TextView _featureTitle;
    private TextView _subtitle;
    private TextView _date;
    private TextView _author;
    private NetworkImageView _image;
    private ImageView _overlay;
    private ColorableImageButton _previousButton;
    private ColorableImageButton _nextButton;
    private TextView _remainingTime;
    //endregion

    private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null result is ignored, so only a broadcast that actually carries an autoplay
            // value changes the toggle.
            Boolean enable = AppSettingsCommon.getBooleanBroadcastValueForSetting(
                    AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, intent);
            if (enable != null) {
                setAutoplay(enable);
            }
        }
    };

    private DownloadService _downloadService;
    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder) service).getService();
            // Copies the service's current active downloads into a new set, then shares that set
            // with audioManager before listening for further changes.
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
            audioManager.setActiveDownloads(_activeDownloads);
            // Registering here is what makes the onFileDownload* callbacks arrive; onStop removes
            // the listener before unbinding.
            _downloadService.addDownloadServiceListener(AudioFeedPlayerFragment.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            _downloadService = null;
        }
    };

    /**
     * Receives the actions registered in onStart. A deleted download clears _download only when
     * its file name matches; any other action re-reads the favorite state of the current item.
     */
    private final BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the action string added to the filter in onStart.
            if ("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED".equals(intent.getAction())) {
                if (_download != null && _download.fileName != null &&
                        _download.fileName.equals(intent.getStringExtra(
                                "com.quavaren.wallaby.DOWNLOAD_FILENAME"))) {
                    _download = null;
                    updatePlayerDownloadProgress(null, false);
                }
            } else if (_item != null && _favoriteButton != null
                    && _favoriteManager != null) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
            }
        }
    };

    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Repeats every second while playback runs, refreshing the time display. Removing its own
     * pending post first keeps at most one tick queued, even when showPlaying posts it again.
     */
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds the fragment from a feed, its items and a starting index. An out-of-range index later
     * falls back to 0 in selectItem.
     */
    public static AudioFeedPlayerFragment newInstance(AudioRssFeed feature,
            ArrayList<FeedItem> items, int selectedIndex, boolean isFullScreen,
            boolean autoPlay) {
        AudioFeedPlayerFragment fragment = new AudioFeedPlayerFragment();
        fragment.setArguments(makeArguments(feature, items, selectedIndex, isFullScreen, autoPlay));
        return fragment;
    }

    /**
     * Also used by selectItem to build the restore bundle for the now-playing broadcast, with full
     * screen and autoplay both set to true.
     */
    private static Bundle makeArguments(AudioRssFeed feature, ArrayList<FeedItem> items,
            int selectedIndex, boolean isFullScreen, boolean autoPlay) {
        Bundle arguments = new Bundle(5);
        arguments.putParcelable("com.quavaren.wallaby.Feature", feature);
        arguments.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        arguments.putInt("com.quavaren.wallaby.SelectedIndex", selectedIndex);
        arguments.putBoolean("com.quavaren.wallaby.FullScreen", isFullScreen);
        arguments.putBoolean("com.quavaren.wallaby.PlayOnCreate", autoPlay);
        return arguments;
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + ShareProvider.class.getSimpleName() +
                    ", " + VolleyProvider.class.getSimpleName() + ", " +
                    EventTrackerInterface.class.getSimpleName() + ", and " +
                    FeatureSupportInterface.class.getSimpleName());
        }
        audioManager = new AudioManager(context, this) {
            @Override
            protected void onConnected() {
                Log.d(TAG, "onConnected");
                // Syncs the UI with whatever the media service is already playing once the
                // connection is up.
                checkMediaStatus();
            }

            @Override
            protected void onMediaIdChanged(String mediaId) {
                // Looks for the item whose media link equals the new stream URL and selects it
                // without starting playback. For example, when the service moves on to item 3, the
                // list follows to index 3. If no item matches, the player shows as stopped.
                String streamUrl = audioManager.getStreamUrl();
                Log.d(TAG, "onMediaIdChanged: " + streamUrl);
                if (streamUrl != null && _feedItemsViewModel != null &&
                        _feedItemsViewModel.items != null) {
                    int size = _feedItemsViewModel.items.size();
                    for (int i = 0; i < size; i++) {
                        if (streamUrl.equals(_feedItemsViewModel.items.get(i).getMediaLink())) {
                            selectItem(i, false);
                            return;
                        }
                    }
                }
                showStopped();
            }

            @Override
            protected void onPlaybackStateChanged(int state) {
                Log.d(TAG, "onPlaybackStateChanged: " + state);
                // Any state report for a stream other than the current item's resets the
                // initialized flag, so the next play tap starts this item afresh.
                if (_item == null || !_item.getMediaLink().equals(audioManager.getStreamUrl())) {
                    _isMediaInitialized = false;
                    showStopped();
                } else {
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            // The saved restart position is applied once, on the first PLAYING
                            // report after a restart, then zeroed so later PLAYING reports don't
                            // seek again.
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(false);
                            break;
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        // Fast-forwarding, rewinding and buffering show the spinner through
                        // showPlaying(true) instead of starting the timer.
                        case PlaybackStateCompat.STATE_BUFFERING:
                            _isMediaInitialized = true;
                            showPlaying(true);
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so items and selectedIndex outlast configuration changes that
        // recreate the fragment's fields.
        _feedItemsViewModel = new ViewModelProvider(this).get(FeedItemsViewModel.class);
        Bundle args = savedInstanceState;
        // Falls back to the arguments on a fresh start, when the saved bundle lacks the feature
        // key, or when the ViewModel has no items. Only in that case are items and index loaded
        // from the arguments; otherwise the saved bundle supplies the feature and the full-screen
        // flag.
        if (args == null || !args.containsKey("com.quavaren.wallaby.Feature") || _feedItemsViewModel.items == null) {
            // If restoring, items will be in the ViewModel instance
            // Otherwise, everything is read from the arguments
            args = getArguments();
            if (args != null) {
                _feedItemsViewModel.items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
                _feedItemsViewModel.selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex");
            }
        }

        Context context = getActivity();
        // _feature and the managers are set only when both a bundle and an activity exist, yet
        // later methods use _feature and _downloadManager without null checks.
        if (args != null && context != null) {
            _feature = args.getParcelable("com.quavaren.wallaby.Feature");
            _isFullScreen = args.getBoolean("com.quavaren.wallaby.FullScreen");
            _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
            _downloadManager = DownloadManager.getInstance(context);
            _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            _autoplay = _sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
            _playbackSpeed = _sharedPreferences.getFloat("com.quavaren.wallaby.PODCAST_SPEED", 1f);
            // pelrorioUtil exists only when the feature has settings. Its presence routes every
            // play path (selectItem, onPlayClick and checkMediaStatus) through doPreRoll.
            pelrorioSettings = _feature.getPelrorioSettings();
            if (pelrorioSettings != null && getContext() != null) {
                pelrorioUtil = new PelrorioUtil(getContext(), true, this);
                pelrorioUtil.setSettings(pelrorioSettings);
            }
        }
        // setScrollerFragment may run before onCreate; this pushes the items and index that are
        // known only now.
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
            _scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The full-screen layout holds the extra detail views (subtitle, date, author, image,
        // previous and next); the compact layout leaves those fields null.
        View root = inflater.inflate(_isFullScreen ? R.layout.audio_rss_feed_full_player_v5 : R.layout.audio_rss_feed_player_v5, container, false);
        //noinspection AndroidLintClickableViewAccessibility
        root.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        _progress = root.findViewById(R.id.audioFeedPlayerProgress);
        _playButton = root.findViewById(R.id.audioFeedPlayerPlayButton);
        _seekBar = root.findViewById(R.id.audioFeedPlayerSeekBar);
        _sliderV5 = root.findViewById(R.id.audioFeedPlayerSliderV5);
        _title = root.findViewById(R.id.audioFeedPlayerTitle);
        _time = root.findViewById(R.id.audioFeedPlayerTime);
        _favoriteButton = root.findViewById(R.id.audioFeedPlayerFavoriteButton);
        _shareButton = root.findViewById(R.id.audioFeedPlayerShareButton);
        _autoplayButton = root.findViewById(R.id.audioFeedPlayerAutoplayButton);
        _autoplayButtonV5 = root.findViewById(R.id.audioFeedPlayerAutoplayButtonV5);
        _downloadButton = root.findViewById(R.id.audioFeedPlayerDownloadButton);
        _downloadButtonV5 = root.findViewById(R.id.audioFeedPlayerDownloadButtonV5);
        _downloadProgressContainer = root.findViewById(R.id.audioFeedPlayerDownloadProgressContainer);
        _playerTop = root.findViewById(R.id.audioFeedPlayerDividerTop);
        _playerBottom = root.findViewById(R.id.audioFeedPlayerDividerBottom);
        _speedButton = root.findViewById(R.id.audioFeedPlayerSpeedButton);
        _rewindButton = root.findViewById(R.id.audioFeedPlayerRewindButton);
        _forwardButton = root.findViewById(R.id.audioFeedPlayerForwardButton);
        _featureTitle = root.findViewById(R.id.audioFeedPlayerFeatureTitle);
        _subtitle = root.findViewById(R.id.audioFeedPlayerSubtitle);
        _date = root.findViewById(R.id.audioFeedPlayerDate);
        _author = root.findViewById(R.id.audioFeedPlayerAuthor);
        _image = root.findViewById(R.id.audioFeedPlayerImage);
        _overlay = root.findViewById(R.id.audioFeedPlayerOverlay);
        _previousButton = root.findViewById(R.id.audioFeedPlayerPrevButton);
        _nextButton = root.findViewById(R.id.audioFeedPlayerNextButton);
        _remainingTime = root.findViewById(R.id.audioFeedPlayerTimeRemaining);

        FeatureColors colors = _feature.getColors();
        // Missing feature colors fall back to black text on a white background.
        int fgColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int bgColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
        root.setBackgroundColor(bgColor);
        _title.setTextColor(fgColor);
        _time.setTextColor(fgColor);
        _playButton.setColors(colors);
        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
        } else {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }
        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }
        if (_seekBar != null) {
            _seekBar.setOnSeekBarChangeListener(this);
            // The bar works in thousandths of the duration; updateTime and onProgressChanged both
            // convert using 1000.
            _seekBar.setMax(1000);
            _seekBar.getThumb().setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY);
            _seekBar.getProgressDrawable().setColorFilter(fgColor, PorterDuff.Mode.MULTIPLY);
        }
        if (_sliderV5 != null) {
            _sliderV5.addOnChangeListener(this);
            _sliderV5.setValueTo(1000);
            // Shows the time under the thumb. For example, a value of 250 with a duration of
            // 600000 ms gives 150000 ms; an unknown duration (0 or less) shows 0.
            _sliderV5.setLabelFormatter(value -> {
                long duration = audioManager.getDuration();
                if (duration > 0) {
                    duration = (long) (duration * value / 1000f);
                } else {
                    duration = 0;
                }
                return Formats.formatTime(duration);
            });

            ColorStateList mainDrawable = ColorStateList.valueOf(fgColor);
            // The inactive track and halo use the foreground color with alpha 61 out of 255.
            ColorStateList inactiveDrawable = ColorStateList.valueOf(ColorUtils.setAlphaComponent(fgColor, 61));
            _sliderV5.setThumbTintList(mainDrawable);
            _sliderV5.setHaloTintList(inactiveDrawable);
            _sliderV5.setTrackActiveTintList(mainDrawable);
            _sliderV5.setTrackInactiveTintList(inactiveDrawable);
        }
        if (_speedButton != null) {
            _speedButton.setTextColor(colors.getButtonBackground());
            _speedButton.setText(_playbackSpeed > 1 ? R.string.feature_feed_speed_2x : R.string.feature_feed_speed_1x);
        }
        if (_rewindButton != null) {
            // Only 30 and 60 have dedicated icons; any other skip value, including 15, shows the
            // 15 icon, while onRewindClick always uses the actual skip value.
            switch (_feature.getRewindSkip()) {
                case 30:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_30);
                    break;
                case 60:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_60);
                    break;
                default:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_15);
                    break;
            }
            _rewindButton.setColors(colors);
        }
        if (_forwardButton != null) {
            switch (_feature.getForwardSkip()) {
                case 30:
                    _forwardButton.setImageResource(R.drawable.ic_forward_30);
                    break;
                case 60:
                    _forwardButton.setImageResource(R.drawable.ic_forward_60);
                    break;
                default:
                    _forwardButton.setImageResource(R.drawable.ic_forward_15);
                    break;
            }
            _forwardButton.setColors(colors);
        }
        if (_autoplayButton != null) {
            _autoplayButton.setTextColor(colors.getButtonText());
            _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
        }
        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setColors(colors);
        }
        // Applies the stored autoplay value to the buttons and to audioManager. Because the value
        // equals _autoplay, no preference is written.
        setAutoplay(_autoplay);
        if (_downloadButton != null) {
            if (_feature.hasDownload()) {
                _downloadButton.setTextColor(colors.getButtonText());
                _downloadButton.setBackground(colors.getButtonBackgroundDrawable());
            } else {
                ((ViewGroup) _autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);
            }
        }
        if (_downloadButtonV5 != null) {
            if (_feature.hasDownload()) {
                _downloadButtonV5.setColors(colors);
            } else {
                // Invisible keeps its space in the full-screen layout; gone collapses it in the
                // compact one.
                _downloadButtonV5.setVisibility(_isFullScreen ? View.INVISIBLE : View.GONE);
            }
        }
        // The progress ring replaces the download button while a download runs; tapping it reaches
        // onClick, which asks to cancel.
        _downloadProgressController = new ProgressRingController(_downloadProgressContainer,
                R.id.audioFeedPlayerDownloadProgress, R.id.audioFeedPlayerDownloadProgressLabel,
                true);
        _downloadProgressController.setMax(100);
        _downloadProgressController.setTextColor(fgColor);
        _downloadProgressController.setProgressColors(colors.getButtonText().getDefaultColor(), colors.getButtonDisabled());
        _downloadProgressController.setOnClickListener(this);

        if (!_isFullScreen) {
            int dividerColor = FeatureColors.getColorOrDefault(colors.getButtonNormal(), Color.BLACK);
            if (_playerTop != null) {
                _playerTop.setBackgroundColor(dividerColor);
            }
            if (_playerBottom != null) {
                _playerBottom.setBackgroundColor(dividerColor);
            }
        } else {
            if (_featureTitle != null) {
                _featureTitle.setTextColor(fgColor);
                _featureTitle.setText(_feature.getName());
            }
            // In full screen, each detail view is shown only when its XML tag is configured as
            // in-content.
            XmlTagSettings title = _feature.getTitleTag();
            if (title == null || !title.isInContent) {
                _title.setVisibility(View.GONE);
            }
            if (_subtitle != null) {
                XmlTagSettings subtitle = _feature.getSubtitleTag();
                if (subtitle == null || !subtitle.isInContent) {
                    _subtitle.setVisibility(View.GONE);
                } else {
                    _subtitle.setTextColor(fgColor);
                }
            }
            if (_date != null) {
                XmlTagSettings date = _feature.getDateTag();
                if (date == null || !date.isInContent) {
                    _date.setVisibility(View.GONE);
                } else {
                    // This is the only place _dateFormat is created, so in compact mode it stays
                    // null and selectItem skips the date.
                    _dateFormat = new SimpleDateFormat(date.outputFormat, Locale.getDefault());
                    _date.setTextColor(fgColor);
                }
            }
            if (_author != null) {
                XmlTagSettings author = _feature.getAuthorTag();
                if (author == null || !author.isInContent) {
                    _author.setVisibility(View.GONE);
                } else {
                    _author.setTextColor(fgColor);
                }
            }
            if (_image != null) {
                _image.setScaleType(_feature.isImageScaleFill() ?
                        ImageView.ScaleType.CENTER_CROP :
                        ImageView.ScaleType.CENTER_INSIDE);
            }
            if (_overlay != null) {
                _overlay.getDrawable().setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
            }
            if (_previousButton != null) {
                _previousButton.setColors(colors);
            }
            if (_nextButton != null) {
                _nextButton.setColors(colors);
            }
            if (_remainingTime != null) {
                _remainingTime.setTextColor(fgColor);
            }
        }

        if (_playButton != null) {
            // Every listener is guarded because each layout includes only some of these controls.
            _playButton.setOnClickListener(v -> onPlayClick());
        }
        if (_previousButton != null) {
            _previousButton.setOnClickListener(v -> onPreviousClick());
        }
        if (_nextButton != null) {
            _nextButton.setOnClickListener(v -> onNextClick());
        }
        if (_autoplayButton != null) {
            _autoplayButton.setOnClickListener(v -> onAutoplayClick());
        }
        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setOnClickListener(v -> onAutoplayClickV5());
        }
        if (_downloadButton != null) {
            _downloadButton.setOnClickListener(v -> onDownloadClick());
        }
        if (_downloadButtonV5 != null) {
            _downloadButtonV5.setOnClickListener(v -> onDownloadClickV5());
        }
        if (_favoriteButton != null) {
            _favoriteButton.setOnClickListener(this::onFavoriteClick);
        }
        if (_shareButton != null) {
            _shareButton.setOnClickListener(v -> onShareClick());
        }
        if (_speedButton != null) {
            _speedButton.setOnClickListener(v -> togglePlaybackSpeed());
        }
        if (_rewindButton != null) {
            _rewindButton.setOnClickListener(v -> onRewindClick());
        }
        if (_forwardButton != null) {
            _forwardButton.setOnClickListener(v -> onForwardClick());
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Selects the saved index. It autoplays unless the arguments set PlayOnCreate to false;
        // with no arguments, it plays.
        selectItem(_feedItemsViewModel.selectedIndex, getArguments() == null ||
                getArguments().getBoolean("com.quavaren.wallaby.PlayOnCreate", true));
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();
        if (context != null) {
            // Binds only when downloads are offered; onStop unbinds only if the connection
            // completed and set _downloadService.
            if (_feature.hasDownload()) {
                context.bindService(new Intent(context, DownloadService.class),
                        _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }
            IntentFilter filter = new IntentFilter();
            if (_feature.hasFavorite()) {
                filter.addAction(FavoriteManager.getIntentActionForId(_feature.getId()));
            }
            if (_feature.hasDownload()) {
                filter.addAction("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED");
            }
            // Registers only when at least one action was added, since an empty filter would match
            // nothing.
            if (filter.countActions() > 0) {
                LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, filter);
            }
            AppSettingsCommon.registerSettingChangeReceiverForSetting(context,
                    AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _settingChangedReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context activity = getActivity();
        if (activity != null) {
            if (_downloadService != null) {
                _downloadService.removeDownloadServiceListener(this);
                activity.unbindService(_downloadServiceConnection);
                _downloadService = null;
            }

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
            // Both receivers are unregistered on every stop, matching the registrations made in
            // onStart.
            manager.unregisterReceiver(_changeReceiver);
            manager.unregisterReceiver(_settingChangedReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the feature and the full-screen flag go into the saved state; items stay in the
        // ViewModel. onCreate checks for the feature key to choose this bundle over the arguments.
        savedInstanceState.putParcelable("com.quavaren.wallaby.Feature", _feature);
        savedInstanceState.putBoolean("com.quavaren.wallaby.FullScreen", _isFullScreen);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the once-a-second ticker first, so that it cannot touch the views nulled below.
        _handler.removeCallbacks(_playerUpdater);
        // Dropping view references releases the destroyed hierarchy. Handlers that null-check
        // these fields then skip UI work until the next onCreateView.
        _progress = null;
        _playButton = null;
        _seekBar = null;
        _sliderV5 = null;
        _title = null;
        _time = null;
        _favoriteButton = null;
        _shareButton = null;
        _autoplayButton = null;
        _autoplayButtonV5 = null;
        _downloadButton = null;
        _downloadButtonV5 = null;
        _downloadProgressContainer = null;
        _playerTop = null;
        _playerBottom = null;
        _speedButton = null;
        _rewindButton = null;
        _forwardButton = null;
        _featureTitle = null;
        _subtitle = null;
        _date = null;
        _author = null;
        _image = null;
        _overlay = null;
        _previousButton = null;
        _nextButton = null;
        _remainingTime = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the download manager and PelrorioUtil that were obtained in onCreate.
        _downloadManager.close();
        if (pelrorioUtil != null) {
            pelrorioUtil.onDestroy();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Ignores programmatic updates from updateTime. A drag to 250 with a duration of 600000 ms
        // seeks to 150000 ms.
        if (fromUser && _isMediaInitialized) {
            long seekTo = audioManager.getDuration() * progress / 1000L;
            audioManager.seekTo(seekTo);
            updateTime();
        }
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        if (fromUser && _isMediaInitialized) {
            // The float value is truncated to a whole thousandth before scaling, so 250.7 seeks as
            // 250.
            long seekTo = audioManager.getDuration() * (long) value / 1000L;
            audioManager.seekTo(seekTo);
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
    public void onFileProgressUpdate(String fileName, int percent) {
        Log.d(TAG, "onFileProgressUpdate: " + fileName + " " + percent + "%");
        // Progress for other files is ignored; the percent is stored on the record so that
        // updatePlayerDownloadProgress can redraw it.
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            _download.percent = percent;
            _downloadProgressController.setProgress(percent);
        }
    }

    @Override
    public void onFileDownloadStarted(String fileName) {
        Log.d(TAG, "onFileDownloadStarted: " + fileName);
        // Looks up the record when none is cached, for example for a download started elsewhere,
        // then shows the ring only if the file belongs to the current item.
        _activeDownloads.add(fileName);
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            updatePlayerDownloadProgress(_download, true);
        }
    }

    @Override
    public void onFileDownloadComplete(String fileName) {
        Log.d(TAG, "onFileDownloadComplete: " + fileName);
        // After removal, the record for the current item switches the button to its downloaded
        // state.
        _activeDownloads.remove(fileName);
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            updatePlayerDownloadProgress(_download, false);
        }
    }

    @Override
    public void onFileDownloadCanceled(String fileName) {
        Log.d(TAG, "onFileDownloadCanceled: " + fileName);
        // A canceled download for the current item drops the record and restores the plain
        // download button.
        _activeDownloads.remove(fileName);
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            _download = null;
            updatePlayerDownloadProgress(null, false);
        }
    }

    @Override
    public void onClick(ProgressRingController controller) {
        cancelDownload();
    }

    @Override
    public void onPelrorioComplete(boolean b) {
        Log.d(TAG, "onPelrorioComplete success 2 = " + b);
        onPlayClick(false);
    }

    public void onPlayClick() {
        onPlayClick(true);
    }

    /**
     * The selected button means playing, so a tap stops playback. Otherwise, media that isn't
     * initialized is started from _lastPosition (through doPreRoll first when preRoll is true and
     * pelrorioUtil exists); initialized media is resumed with play().
     */
    private void onPlayClick(boolean preRoll) {
        Log.d(TAG, "onPlayClick 1");
        if (_item == null) {
            return;
        }
        Log.d(TAG, "onPlayClick 2");
        if (_playButton.isSelected()) {
            audioManager.stop();
        } else if (!_isMediaInitialized) {
            Log.d(TAG, "onPlayClick 3");
            if (preRoll && pelrorioUtil != null) {
                doPreRoll();
            }
            else {
                // Restart playback
                _isMediaInitialized = true;
                _restartPosition = _lastPosition;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                audioManager.setPlaybackSpeed(_playbackSpeed);
                Log.d(TAG, "onPlayClick 4");
            }
        } else {
            Log.d(TAG, "onPlayClick 5");
            audioManager.play();
        }
    }

    /**
     * Without settings or a util, it goes straight to playback. Otherwise it either calls playAd,
     * whose completion comes back through onPelrorioComplete, or skips straight to
     * onPlayClick(false).
     */
    private void doPreRoll() {
        if (pelrorioSettings == null || pelrorioUtil == null) {
            onPlayClick(false);
            return;
        }

        Log.d(TAG, "doPreRoll");

        // A limit of 0 plays every time; -1 plays once per fragment instance; a positive limit is
        // in minutes. For example, with a limit of 5, playAd runs again only after more than
        // 300000 ms.
        if (pelrorioSettings.limit == 0 || (pelrorioSettings.limit == -1 && pelrorioLastPlayed == 0) ||
                (pelrorioSettings.limit > 0 && System.currentTimeMillis() - pelrorioLastPlayed > pelrorioSettings.limit * 60000L)) {
            pelrorioLastPlayed = System.currentTimeMillis();
            pelrorioUtil.playAd();
        } else {
            onPlayClick(false);
        }
    }

    /**
     * selectItem maps any out-of-range index to 0, so previous from the first item and next from
     * the last item both land on index 0. For example, with 5 items, next from index 4 gives 5,
     * which becomes 0.
     */
    public void onPreviousClick() {
        selectItem(_feedItemsViewModel.selectedIndex - 1, true);
    }

    public void onNextClick() {
        selectItem(_feedItemsViewModel.selectedIndex + 1, true);
    }

    /**
     * Toggles, persists and broadcasts the new value. If this fragment's own receiver gets the
     * broadcast, setAutoplay sees an unchanged value and writes nothing.
     */
    public void onAutoplayClick() {
        setAutoplay(!_autoplay);
        AppSettingsCommon.broadcastSettingChange(getActivity(),
                AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onAutoplayClickV5() {
        setAutoplay(!_autoplay);
        AppSettingsCommon.broadcastSettingChange(getActivity(),
                AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    /**
     * With no record, a tap starts a download; with one, it asks before deleting the file.
     */
    public void onDownloadClick() {
        if (_download == null) {
            doDownload();
        } else {
            deleteDownload();
        }
    }

    public void onDownloadClickV5() {
        if (_download == null) {
            doDownload();
        } else {
            deleteDownload();
        }
    }

    /**
     * The button's selected state is the source of truth here, and the manager is updated to match
     * it.
     */
    public void onFavoriteClick(View v) {
        if (v.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            v.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            v.setSelected(true);
        }
    }

    public void onShareClick() {
        _shareProvider.shareItem(_item);
    }

    public void onRewindClick() {
        // Clamps at 0. For example, at 10000 ms with a 15-second skip, 10000 - 15000 is negative,
        // so playback seeks to 0.
        audioManager.seekTo(Math.max(0, audioManager.getPosition() - _feature.getRewindSkip()*1000L));
    }

    public void onForwardClick() {
        // Clamps at the track's duration so a forward skip near the end lands on the last
        // position.
        audioManager.seekTo(Math.min(audioManager.getDuration(), audioManager.getPosition() + _feature.getForwardSkip()*1000L));
    }

    /**
     * Replaces the list, tells the scroller, then selects and plays the given index.
     */
    public void setItems(ArrayList<FeedItem> items, int index) {
        _feedItemsViewModel.items = items;
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(items);
        }
        selectItem(index, true);
    }

    public void setSelectedItem(int index) {
        selectItem(index, true);
    }

    /**
     * Immediately pushes the current items and index so the scroller starts in sync; onCreate
     * repeats this if the ViewModel was not yet available.
     */
    public void setScrollerFragment(AudioFeedScrollerFragment scrollerFragment) {
        _scrollerFragment = scrollerFragment;
        if (_scrollerFragment != null && _feedItemsViewModel != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
            _scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    /**
     * Always pushes the value to the buttons and to audioManager, but writes the preference only
     * when the value actually changes.
     */
    private void setAutoplay(boolean autoplay) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }
        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setSelected(autoplay);
        }
        audioManager.setAutoPlay(autoplay);
        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_sharedPreferences != null) {
                _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", _autoplay).apply();
            }
        }
    }

    /**
     * Any speed above 1 goes to 1; anything else goes to 2. The choice is applied to audioManager
     * and persisted.
     */
    private void togglePlaybackSpeed() {
        if (_playbackSpeed > 1) {
            if (_speedButton != null) {
                _speedButton.setText(R.string.feature_feed_speed_1x);
            }
            _playbackSpeed = 1;
        } else {
            if (_speedButton != null) {
                _speedButton.setText(R.string.feature_feed_speed_2x);
            }
            _playbackSpeed = 2;
        }
        audioManager.setPlaybackSpeed(_playbackSpeed);
        if (_sharedPreferences != null) {
            _sharedPreferences.edit().putFloat("com.quavaren.wallaby.PODCAST_SPEED", _playbackSpeed).apply();
        }
    }

    /**
     * Checks network, then storage, then whether newDownload returns a record, showing one alert
     * for the first failure. On success, the ring appears only when onFileDownloadStarted reports
     * a matching file.
     */
    private void doDownload() {
        DialogFragment errorDialog = null;
        if (!_downloadManager.isNetworkConnected()) {
            errorDialog = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            errorDialog = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
        } else {
            _download = _downloadManager.newDownload(_feature, _item, _eventTracker);
            if (_download == null) {
                errorDialog = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
            }
        }
        if (errorDialog != null) {
            errorDialog.show(getChildFragmentManager(), "alert");
        }
    }

    private void deleteDownload() {
        if (_download == null) {
            return;
        }
        // The confirm button reads _download when it is tapped, deletes that file and resets the
        // download button.
        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                _download.episodeName, getString(R.string.audio_download_delete_confirmation), true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                _downloadManager.deleteDownload(_download.fileName);
                _download = null;
                updatePlayerDownloadProgress(null, false);
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {

            }
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    private void cancelDownload() {
        if (_download == null) {
            return;
        }
        // On confirm, it cancels in the service when bound, then deletes the partial file and
        // resets the download button.
        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                _download.episodeName, getString(R.string.audio_download_cancel_confirmation), true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                if (_downloadService != null) {
                    _downloadService.cancelDownload(_download.fileName);
                }
                _downloadManager.deleteDownload(_download.fileName);
                _download = null;
                updatePlayerDownloadProgress(null, false);
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {

            }
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    /**
     * An empty list does nothing, and any out-of-range index becomes 0. The method then updates
     * the scroller, the ViewModel and _item, the download state, the title, the time reset, the
     * favorite state and the full-screen details, broadcasts now-playing, and finally runs the
     * play flow.
     */
    private void selectItem(int index, final boolean play) {
        int size = _feedItemsViewModel.items.size();
        if (size == 0) {
            return;
        }
        if (index >= size || index < 0) {
            index = 0;
        }
        if (_scrollerFragment != null) {
            _scrollerFragment.onSelectedItemChanged(index);
        }
        _feedItemsViewModel.selectedIndex = index;
        _item = _feedItemsViewModel.items.get(index);

        _download = _downloadManager.getDownload(_item);
        // The log shows the local file path only for a finished download; a download still in
        // progress logs the stream link.
        final boolean downloadActive = _download != null && _activeDownloads.contains(_download.fileName);
        Log.d(TAG, "playing: " + (_download != null && !downloadActive ?
                _download.filePath : _item.getMediaLink()));
        final String title;
        // HTML titles are shown styled in the view but sent as plain text in the now-playing
        // broadcast.
        final boolean titleIsHtml = _feature.getTitleTag() != null && _feature.getTitleTag().isHtml;
        if (titleIsHtml) {
            title = Html.fromHtml(_item.getTitle()).toString();
        } else {
            title = _item.getTitle();
        }
        _title.setText(titleIsHtml ? Html.fromHtml(_item.getTitle()) : title);
        _time.setText(R.string.video_default_time);
        if (_seekBar != null) {
            _seekBar.setProgress(0);
        }
        if (_sliderV5 != null) {
            _sliderV5.setValue(0);
        }
        _lastPosition = 0;

        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

        updatePlayerDownloadProgress(_download, downloadActive);

        if (_isFullScreen) {
            if (_subtitle != null && _feature.getSubtitleTag() != null) {
                _subtitle.setText(_feature.getSubtitleTag().isHtml ? Html.fromHtml(_item.getSubtitle()) : _item.getSubtitle());
            }
            if (_date != null && _dateFormat != null) {
                _date.setText(_item.getDateString(_dateFormat));
            }
            if (_author != null && _feature.getAuthorTag() != null) {
                _author.setText(_feature.getAuthorTag().isHtml ? Html.fromHtml(_item.getAuthor()) : _item.getAuthor());
            }
            if (_remainingTime != null) {
                _remainingTime.setText(R.string.video_default_time);
            }
            if (_image != null) {
                _image.setImageUrl(_item.getImageLink(), _volleyProvider.getImageLoader());
            }
            // For example, with 5 items at index 0, previous is disabled and next is enabled; at
            // index 4, the reverse.
            if (_previousButton != null) {
                _previousButton.setEnabled(index > 0);
            }
            if (_nextButton != null) {
                _nextButton.setEnabled(index < size - 1);
            }
            // The full-screen restore bundle rebuilds this fragment with autoplay on; the compact
            // mode restores the parent AudioRssFeedFragment at this index instead.
            Bundle restoreArguments = makeArguments(_feature, _feedItemsViewModel.items, index, true, true);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                    AudioFeedPlayerFragment.class.getName(), restoreArguments, title, title, null);
        } else {
            Bundle restoreArguments = AudioRssFeedFragment.makeFragmentArguments(_feature, index);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                    AudioRssFeedFragment.class.getName(), restoreArguments, title, title, null);
        }
        _autostart = false;
        if (play) {
            PlayLimitPrompt prompt = null;
            // A null prompt means playback may proceed. A non-null prompt shows a dialog, and the
            // play is counted only on the first pass because checkedPlayLimit is set for the
            // re-entry.
            if (!checkedPlayLimit && registrationClient != null) {
                prompt = registrationClient.checkAndIncrementPlay(true);
            }
            if (prompt == null) {
                checkedPlayLimit = false;
                if (pelrorioUtil != null) {
                    // With PelrorioUtil, the player shows as stopped and not initialized until
                    // doPreRoll either plays through playAd or calls onPlayClick(false).
                    _isMediaInitialized = false;
                    showStopped();
                    doPreRoll();
                }
                else {
                    _isMediaInitialized = true;
                    audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                    audioManager.setPlaybackSpeed(_playbackSpeed);
                }
            } else {
                // When play is allowed, every dialog outcome reselects the same item, and that
                // second pass skips the check. When it is not allowed, nothing plays; the positive
                // button may still open the registration feature.
                checkedPlayLimit = prompt.isPlayAllowed();
                final PlayLimitPrompt finalPrompt = prompt;
                final int finalIndex = index;
                AlertDialogFragment alert = AlertDialogFragment.newInstance(prompt.getMessage(), prompt.getSignUpButton(), prompt.getSkipButton());
                alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                        if (finalPrompt.isPlayAllowed()) {
                            selectItem(finalIndex, true);
                        }
                        if (getContext() instanceof FeatureSupportInterface) {
                            registrationClient.showFeature(getContext(), (FeatureSupportInterface) getContext());
                        }
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
                        if (finalPrompt.isPlayAllowed()) {
                            selectItem(finalIndex, true);
                        }
                    }
                });
                alert.setAlertDialogFragmentCancelListener(alertDialogFragment -> {
                    if (finalPrompt.isPlayAllowed()) {
                        selectItem(finalIndex, true);
                    }
                });
                alert.show(getChildFragmentManager(), "alert");
            }
        }
    }

    /**
     * When active, the buttons are hidden and the ring shows the record's percent, with negatives
     * shown as 0, so callers must pass a non-null download. When inactive, the label reflects
     * whether a record exists.
     */
    private void updatePlayerDownloadProgress(DownloadManager.Download download, boolean active) {
        if (active) {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(false);
                _downloadButton.setText("");
            }
            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.INVISIBLE);
            }
            _downloadProgressController.show();
            _downloadProgressController.setProgress(Math.max(0, download.percent));
        } else {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(true);
                _downloadButton.setText(download == null ? R.string.audio_download : R.string.audio_downloaded);
            }
            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.VISIBLE);
                _downloadButtonV5.setSelected(download != null);
            }
            _downloadProgressController.hide();
        }
    }

    /**
     * Called when the media connection comes up. If the current item is the live stream, the UI
     * mirrors its playing or paused state. Any pending autostart then resumes, starts, or goes
     * through doPreRoll.
     */
    private void checkMediaStatus() {
        if (_item == null) {
            return;
        }

        String streamUrl = audioManager.getStreamUrl();
        if (_item.getMediaLink().equals(streamUrl)) {
            if (audioManager.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                showPlaying(audioManager.isBuffering());
            } else {
                // A paused stream counts as initialized, so the next play tap resumes it instead
                // of restarting from the beginning.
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
                    if (pelrorioUtil != null) {
                        doPreRoll();
                    }
                    else {
                        _isMediaInitialized = true;
                        audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                        audioManager.setPlaybackSpeed(_playbackSpeed);
                    }
                }
            }
        } else if (_autostart) {
            _autostart = false;
            if (pelrorioUtil != null) {
                _isMediaInitialized = false;
                doPreRoll();
            }
            else {
                _isMediaInitialized = true;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                audioManager.setPlaybackSpeed(_playbackSpeed);
            }
        }
    }

    /**
     * Buffering shows only the spinner; steady playback restarts the ticker so the time display
     * updates immediately and then every second.
     */
    private void showPlaying(boolean buffering) {
        _playButton.setSelected(true);
        if (buffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.removeCallbacks(_playerUpdater);
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopped() {
        _handler.removeCallbacks(_playerUpdater);
        // Guards against state callbacks that arrive after onDestroyView has nulled the views.
        if (_playButton != null) {
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTime() {
        if (_seekBar == null && _sliderV5 == null) {
            return;
        }
        // Records the position for restarts. For example, at 90000 ms of 600000 ms, the bar gets
        // 1000 × 90000 / 600000 = 150; an unknown duration leaves the bar and time unchanged.
        long position = audioManager.getPosition();
        _lastPosition = position;
        long duration = audioManager.getDuration();
        if (duration > 0) {
            long seekPosition = 1000L * position / duration;
            if (_seekBar != null) {
                _seekBar.setProgress((int) seekPosition);
            }
            if (_sliderV5 != null) {
                _sliderV5.setValue(seekPosition);
            }
            _time.setText(Formats.formatTime(position));
        }
        if (_remainingTime != null) {
            // Remaining time never shows a negative value. With an unknown duration of 0, it shows
            // 0.
            _remainingTime.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    /**
     * Holds the item list and selected index so they outlast fragment recreation; the fragment
     * reads and writes these fields directly.
     */
    public static class FeedItemsViewModel extends ViewModel {
        ArrayList<FeedItem> items;
        int selectedIndex;
    }
}
