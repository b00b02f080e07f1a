/*
 * Plays the items of a feed as video, either through a MediaPlayer drawing onto a SurfaceView for
 * plain media files or through a YTPlayerView for YouTube items, depending on the feed's file
 * type. onCreate unpacks the bundle built by createIntent or createMediaModeIntent, styles the
 * overlay controls from the feed colors, requests audio focus and calls selectItem. selectItem
 * loads the YouTube video directly; for plain files it re-runs surfaceCreated, which resets and
 * prepares the MediaPlayer once the surface exists. A main-looper MessageHandler hides the
 * controls on a timer, refreshes progress about once a second and refits the surface. _wasPlaying,
 * _lastPosition and _wasRestarted carry playback state across pauses, audio focus changes and
 * recreation, and onPrepared and onReady read them to decide whether to resume or start fresh.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.databinding.ActivityVideoBinding;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.talvetix.util.Formats;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class VideoActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener,
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		SeekBar.OnSeekBarChangeListener, YTPlayerView.YTPlayerViewListener, ShareProvider {
	private static final String TAG = "VideoActivity";

	/**
	 * Player parameters sent with every load in selectItem; controls set to 0 turns off the
	 * YouTube player's own controls, so playback is driven by this activity's overlay buttons and
	 * seek bar.
	 */
	private static final Map<String, String> YT_PLAYER_VARS;
	static {
		YT_PLAYER_VARS = new HashMap<>(5);
		YT_PLAYER_VARS.put("playsinline", "1");
		YT_PLAYER_VARS.put("controls", "0");
		YT_PLAYER_VARS.put("autohide", "1");
		YT_PLAYER_VARS.put("showinfo", "0");
		YT_PLAYER_VARS.put("rel", "0");
	}

	private ActivityVideoBinding binding;

	private AppConfig _appConfig;

	/**
	 * Set once in onCreate; NORMAL routes playback through _mediaPlayer and the SurfaceView, while
	 * YOUTUBE and YOUTUBE_JSON go through the YouTube player view.
	 */
	private VideoRssFeed.FileType _fileType;
	private MediaPlayer _mediaPlayer;
	/**
	 * Set true only in onPrepared and false at the start of every initializeMediaPlayer; it guards
	 * the calls that need a prepared player, such as isPlaying, getDuration and start.
	 */
	private boolean _mediaPlayerPrepared = false;
	/**
	 * Whether playback should be running: selectItem and the play actions set it, the pause
	 * actions, permanent focus loss and the end of the list clear it. It is saved in instance
	 * state and read on focus gain, in onPrepared and in onReady.
	 */
	private boolean _wasPlaying = false;
	/**
	 * True after onRestart or recreation from saved state, which makes onPrepared and onReady
	 * restore _wasPlaying and _lastPosition instead of starting playback outright; both of them
	 * set it back to false.
	 */
	private boolean _wasRestarted = false;
	/**
	 * Last playback position captured when pausing; a value of 0 or less means no seek is done
	 * when playback is restored.
	 */
	private int _lastPosition;

	/**
	 * Last state reported to onStateChanged; selectItem resets it to UNKNOWN for each new video,
	 * and the YouTube branches treat UNKNOWN as a player that is not ready yet.
	 */
	private YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;

	/**
	 * Set by surfaceCreated and never cleared, so selectItem knows it can prepare the next item on
	 * the existing surface.
	 */
	private boolean _surfaceCreated = false;
	private List<FeedItem> _items;
	private int _selectedIndex;
	/**
	 * Current item, assigned by selectItem; it stays null if onCreate finished before loading
	 * anything, which the favorite and share handlers check for.
	 */
	private FeedItem _item;

	private ShareUtil _shareUtil;
	private boolean _autoPlay;
	/**
	 * Stays null when the date tag is hidden, and selectItem then leaves the date text unset.
	 */
	private SimpleDateFormat _dateFormat;
	private FavoriteManager _favoriteManager;
	private SharedPreferences _sharedPreferences;
	private RequestQueue _requestQueue;
	private CacheImageLoader _imageLoader;

	/**
	 * Whether the overlay controls are visible; the progress loop only reschedules itself while
	 * this is true.
	 */
	private boolean _isShowing;
	/**
	 * True while the user drags the seek bar; setProgress returns early and the loop stops
	 * rescheduling, so timed updates don't move the thumb under the finger.
	 */
	private boolean _isDragging;

	/**
	 * Runs on the main looper and reaches the activity only through a WeakReference, so delayed
	 * messages still queued after the activity is gone are dropped instead of touching it.
	 */
	private static class MessageHandler extends Handler {
		private static final int HIDE_CONTROLS = 1;
		private static final int UPDATE_PROGRESS = 2;
		private static final int UPDATE_DIMENSIONS = 3;

		private final WeakReference<VideoActivity> _activity;

		public MessageHandler(VideoActivity activity) {
			super(Looper.getMainLooper());
			_activity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final VideoActivity activity = _activity.get();
			if (activity == null) {
				// no activity reference, don't do anything
				return;
			}
			// For plain files nothing is done until initializeMediaPlayer has created a player;
			// YouTube items never have one and pass this check.
			if (activity._fileType == VideoRssFeed.FileType.NORMAL && activity._mediaPlayer == null) {
				// no media player, don't do anything
				return;
			}

			switch (msg.what) {
				case HIDE_CONTROLS:
					activity.hideControls();
					break;
				case UPDATE_PROGRESS:
					// Clearing pending updates first keeps at most one UPDATE_PROGRESS queued,
					// even though showControls and onStateChanged also send them.
					removeMessages(UPDATE_PROGRESS);
					final int position = activity.setProgress();
					// Aligns the next refresh to the next whole second of playback: at position
					// 2350 ms the delay is 1000 - 350 = 650 ms. For YouTube setProgress returns 0,
					// so the delay is always 1000.
					final int delay = 1000 - (position % 1000);
					Log.d(TAG, "show progress update in ms: " + delay);
					// The loop keeps running only while controls are shown, no drag is in progress
					// and media is actually playing or buffering; otherwise it stops until
					// something sends UPDATE_PROGRESS again.
					if (!activity._isDragging && activity._isShowing &&
							(activity._mediaPlayer != null && activity._mediaPlayer.isPlaying() ||
							activity._playerState == YTPlayerView.PlayerState.PLAYING ||
							activity._playerState == YTPlayerView.PlayerState.BUFFERING)) {
						sendMessageDelayed(obtainMessage(UPDATE_PROGRESS), delay);
					}
					break;
				case UPDATE_DIMENSIONS:
					activity.updateVideoSize();
					break;
			}
		}
	}

	private final Handler _handler = new MessageHandler(this);

	/**
	 * Receives auto play changes broadcast through AppSettingsCommon, including this activity's
	 * own onAutoPlayClick; it is registered in onResume and unregistered in onPause, and a null
	 * value is ignored.
	 */
	private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Boolean autoPlay = AppSettingsCommon.getBooleanBroadcastValueForSetting(
					AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, intent);
			if (autoPlay != null) {
				setAutoPlay(autoPlay);
			}
		}
	};

	/**
	 * Packs the feed, the item list and the start index into one Bundle stored under the Items
	 * key; onCreate reads it in list mode and clamps an index past the end to the last item.
	 */
	public static Intent createIntent(Context context, VideoRssFeed feature, ArrayList<FeedItem> items, int selectedIndex) {
		final Intent intent = new Intent(context, VideoActivity.class);
		final Bundle args = new Bundle(3);
		args.putParcelable("com.quavaren.wallaby.Feature", feature);
		args.putParcelableArrayList("com.quavaren.wallaby.Items", items);
		args.putInt("com.quavaren.wallaby.SelectedIndex", selectedIndex);
		intent.putExtra("com.quavaren.wallaby.Items", args);
		return intent;
	}

	/**
	 * Uses the same extra key but stores a single item parcel under Items and sets MEDIA_MODE;
	 * onCreate then uses the YouTube player when the feed's getMediaType() returns 1 and the
	 * MediaPlayer otherwise.
	 */
	public static Intent createMediaModeIntent(Context context, RssFeed feature, FeedItem item) {
		final Intent intent = new Intent(context, VideoActivity.class);
		final Bundle args = new Bundle(3);
		args.putParcelable("com.quavaren.wallaby.Feature", feature);
		args.putParcelable("com.quavaren.wallaby.Items", item);
		args.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);
		intent.putExtra("com.quavaren.wallaby.Items", args);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		binding = ActivityVideoBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		setSupportActionBar(binding.toolbar);

		// A missing bundle throws instead of finishing with an error, unlike the checks that
		// follow for a missing feed or items.
		final Bundle args = getIntent().getBundleExtra("com.quavaren.wallaby.Items");
		if (args == null) {
			throw new IllegalArgumentException("missing args");
		}

		final RssFeed feature;
		boolean mediaMode = args.getBoolean("com.quavaren.wallaby.MEDIA_MODE");
		if (mediaMode) {
			// The class loader is set before each read so the bundle can resolve the Parcelable
			// classes when it unparcels them.
			args.setClassLoader(RssFeed.class.getClassLoader());
			feature = args.getParcelable("com.quavaren.wallaby.Feature");
			final FeedItem item = args.getParcelable("com.quavaren.wallaby.Items");
			if (feature == null || item == null) {
				finishWithError();
				return;
			}
			_fileType = feature.getMediaType() == 1 ?
					VideoRssFeed.FileType.YOUTUBE : VideoRssFeed.FileType.NORMAL;
			// A one-item immutable list; selectItem then disables both previous and next, and auto
			// play never advances.
			_items = Collections.singletonList(item);
			_selectedIndex = 0;
		}
		else {
			args.setClassLoader(VideoRssFeed.class.getClassLoader());
			final VideoRssFeed videoFeature = args.getParcelable("com.quavaren.wallaby.Feature");
			if (videoFeature == null) {
				finishWithError();
				return;
			}
			feature = videoFeature;
			_fileType = videoFeature.getFileType();
			args.setClassLoader(FeedItem.class.getClassLoader());
			_items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
			_selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex", 0);
			if (_items == null || _items.size() == 0) {
				finishWithError();
				return;
			}
			// Only an index past the end is clamped here; a negative index is left for selectItem,
			// which maps it to 0.
			if (_selectedIndex >= _items.size()) {
				_selectedIndex = _items.size() - 1;
			}
		}
		_favoriteManager = FavoriteManager.getInstance(this, feature.getId());

		_sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
		_autoPlay = _sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);

		_appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();

		// Saved state overrides the index from the intent and marks the activity as restarted, so
		// the first prepare or ready callback restores the saved play state and position.
		if (savedInstanceState != null) {
			_selectedIndex = savedInstanceState.getInt("com.quavaren.wallaby.SelectedIndex");
			_wasPlaying = savedInstanceState.getBoolean("com.quavaren.wallaby.WAS_PLAYING");
			_lastPosition = savedInstanceState.getInt("com.quavaren.wallaby.LAST_POSITION");
			_wasRestarted = true;
		}
		else {
			_wasRestarted = false;
		}

		initializeVolley();
		configureActionBar();

		final FeatureColors colors = feature.getColors();
		final int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
		final int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

		binding.videoMain.setBackgroundColor(background);
		// MULTIPLY tints the gradient overlay drawables with the feed's background color.
		binding.videoTopOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
		binding.videoBottomOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

		final XmlTagSettings titleTag = feature.getTitleTag();
		if (titleTag == null || !titleTag.isInContent) {
			binding.videoTitle.setVisibility(View.GONE);
		}
		else {
			binding.videoTitle.setTextColor(foreground);
		}

		final XmlTagSettings subtitleTag = feature.getSubtitleTag();
		if (subtitleTag == null || !subtitleTag.isInContent) {
			binding.videoSubtitle.setVisibility(View.GONE);
		}
		else {
			binding.videoSubtitle.setTextColor(foreground);
		}

		final XmlTagSettings dateTag = feature.getDateTag();
		if (dateTag == null || !dateTag.isInContent) {
			// INVISIBLE rather than GONE keeps the date's space in the layout; the author check
			// below collapses both only when the author is hidden too.
			binding.videoDate.setVisibility(View.INVISIBLE);
		}
		else {
			_dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
			binding.videoDate.setTextColor(foreground);
		}

		final XmlTagSettings authorTag = feature.getAuthorTag();
		if (authorTag == null || !authorTag.isInContent) {
			if (binding.videoDate.getVisibility() == View.INVISIBLE) {
				// neither date nor author
				binding.videoDate.setVisibility(View.GONE);
				binding.videoAuthor.setVisibility(View.GONE);
			}
			else {
				binding.videoAuthor.setVisibility(View.INVISIBLE);
			}
		}
		else {
			binding.videoAuthor.setTextColor(foreground);
		}

		binding.videoTime.setTextColor(foreground);
		binding.videoTimeRemaining.setTextColor(foreground);
		if (mediaMode) {
			// auto play not supported in media mode
			binding.videoAutoPlay.setVisibility(View.INVISIBLE);
		}
		else {
			binding.videoAutoPlay.setTextColor(foreground);
			// Applies the loaded value to the label and writes it back to preferences; the whole
			// control stays hidden in media mode.
			setAutoPlay(_autoPlay);
		}

		binding.videoPlayButton.setColors(colors);
		binding.videoPrevButton.setColors(colors);
		binding.videoNextButton.setColors(colors);

		// hide favorites in media mode
		if (mediaMode || !feature.hasFavorite()) {
			binding.videoFavoriteButton.setVisibility(View.INVISIBLE);
		}
		else {
			binding.videoFavoriteButton.setColors(colors);
		}

		if (!feature.hasShare()) {
			binding.videoShareButton.setVisibility(View.INVISIBLE);
		}
		else {
			binding.videoShareButton.setColors(colors);
		}

		binding.videoSeekBar.setOnSeekBarChangeListener(this);
		// The seek bar works in thousandths of the duration; setProgress and onProgressChanged
		// scale positions to and from 0..1000.
		binding.videoSeekBar.setMax(1000);
		binding.videoSeekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
		binding.videoSeekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

		// The layout listener keeps the last container size and posts UPDATE_DIMENSIONS only when
		// the width or height changes, such as after rotation, so the surface is refitted to the
		// new size.
		if (_fileType == VideoRssFeed.FileType.NORMAL) {
			// monitor surfaceview size
			binding.videoMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				private int _height = 0;
				private int _width = 0;

				@Override
				public void onGlobalLayout() {
					// Guards against a layout pass arriving after the binding has been cleared.
					if (binding == null) {
						return;
					}
					final int height = binding.videoMain.getHeight();
					final int width = binding.videoMain.getWidth();
					if ((height != _height) || (width != _width)) {
						_height = height;
						_width = width;
						_handler.sendEmptyMessage(MessageHandler.UPDATE_DIMENSIONS);
					}
				}
			});

			// The MediaPlayer is only created once the surface exists, in surfaceCreated, and not
			// here.
			binding.videoSurface.getHolder().addCallback(this);
		}
		else {
			binding.videoYTPlayer.setListener(this);
		}

		// start the video playing
		if (!hasAudioFocus()) {
			// audio focus denied
			finish();
		}
		else {
			// Reached only when the focus request above was granted; if it is denied the activity
			// finishes without loading any item.
			selectItem(_selectedIndex);
		}

		// Click handlers are attached after the first item starts loading; each one delegates to a
		// public on...Click method below.
		binding.videoPlayButton.setOnClickListener(view -> onPlayClick());
		binding.videoPrevButton.setOnClickListener(view -> onPreviousClick());
		binding.videoNextButton.setOnClickListener(view -> onNextClick());
		binding.videoAutoPlay.setOnClickListener(view -> onAutoPlayClick());
		binding.videoFavoriteButton.setOnClickListener(this::onFavoriteClick);
		binding.videoShareButton.setOnClickListener(view -> onShareClick());
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart");
		super.onRestart();
		// ensure this is set even if onCreate isn't re-run because the activity wasn't destroyed
		_wasRestarted = true;
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Starts both the progress loop and the five-second hide timer each time the activity
		// comes to the front.
		showControls();

		AppSettingsCommon.registerSettingChangeReceiverForSetting(this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO,
				_settingChangedReceiver);
	}

	@Override
	protected void onPause(){
		Log.d(TAG, "onPause");
		super.onPause();
		// onPause can be called before the full player view/threads have been created
		pauseVideo();

		// Focus is given up whenever the activity pauses; it is requested again the next time
		// hasAudioFocus runs, for example in onPrepared, onReady or a play key.
		final AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		am.abandonAudioFocus(this);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
	}

	@Override
	protected void onSaveInstanceState(@NonNull final Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Only the index, the play intention and the position are saved; the player itself is
		// rebuilt and prepared again after recreation.
		outState.putInt("com.quavaren.wallaby.SelectedIndex", _selectedIndex);
		outState.putBoolean("com.quavaren.wallaby.WAS_PLAYING", _wasPlaying);
		outState.putInt("com.quavaren.wallaby.LAST_POSITION", _lastPosition);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// All handler messages are dropped so none run against a destroyed activity.
		_handler.removeMessages(MessageHandler.UPDATE_PROGRESS);
		_handler.removeMessages(MessageHandler.HIDE_CONTROLS);
		_handler.removeMessages(MessageHandler.UPDATE_DIMENSIONS);
		// stopVideo is sent only once the YouTube view has reported a state, meaning a video was
		// loaded.
		if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
			binding.videoYTPlayer.stopVideo();
		}
		if (_mediaPlayer != null) {
			_mediaPlayer.release();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Landscape hides the action bar and turns on the fullscreen window flag; portrait undoes
		// both.
		enableFullScreen(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// show the controls and refresh the hide delay
		showControls();
		// Returning false leaves the touch unconsumed while still showing the controls and
		// restarting their hide delay.
		return false;	// pass the event on
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key is swallowed while a plain-file player has not been created yet, so back and
		// volume keys do nothing either.
		if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
			// no player, don't send any key events
			return true;
		}
		final int keyCode = event.getKeyCode();
		// Only the first ACTION_DOWN counts, so a held key or the matching up event does not
		// toggle twice; the event is still consumed either way.
		final boolean uniqueDown = event.getRepeatCount() == 0 &&
				event.getAction() == KeyEvent.ACTION_DOWN;
		switch (keyCode) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_SPACE:
				if (uniqueDown) {
					doPauseResume();
					showControls(5000);
					binding.videoPlayButton.requestFocus();
				}
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				if (uniqueDown) {
					if (_fileType == VideoRssFeed.FileType.NORMAL) {
						// For plain files playback starts only if the player is prepared,
						// currently paused and focus is granted.
						if(_mediaPlayerPrepared && !_mediaPlayer.isPlaying() && hasAudioFocus()) {
							_wasPlaying = true;
							_mediaPlayer.start();
							updatePausePlay();
							showControls(5000);
						}
						// else player already playing
					}
					else {
						// For YouTube a play is sent only when a loaded video is in a state other
						// than playing or buffering, and focus is granted.
						if (_playerState != YTPlayerView.PlayerState.UNKNOWN &&
								_playerState != YTPlayerView.PlayerState.BUFFERING &&
								_playerState != YTPlayerView.PlayerState.PLAYING &&
								hasAudioFocus()) {
							_wasPlaying = true;
							binding.videoYTPlayer.playVideo();
							showControls(5000);
							// else player already playing, buffering, or not ready
						}
					}
				}
				return true;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
				if (uniqueDown) {
					// Stop is handled like pause: the position is captured by pauseVideo and the
					// play intention is cleared.
					_wasPlaying = false;
					pauseVideo();
					updatePausePlay();
					showControls();
				}
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				// allow system to deal with volume keys
				return super.dispatchKeyEvent(event);
			default:
				// Any other key shows the controls before normal dispatch.
				showControls(5000);
				return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d(TAG, "onAudioFocusChange: gain " + (_wasPlaying ? "(was playing)" : "(not playing)"));
				// Only resumes when playback was intended; the YouTube player is resumed only from
				// PAUSED, and the MediaPlayer only when it is prepared and idle.
				if (_wasPlaying) {
					if (_playerState == YTPlayerView.PlayerState.PAUSED) {
						binding.videoYTPlayer.playVideo();
					}
					if (_mediaPlayer != null && _mediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
						_mediaPlayer.start();
					}
					updatePausePlay();
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				// Permanent loss clears the play intention so a later gain does not resume
				// playback; transient losses keep it and only pause.
				_wasPlaying = false;
				// falls through
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.d(TAG, "onAudioFocusChange: " +
						(focusChange == AudioManager.AUDIOFOCUS_LOSS ? "loss" :
						(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ? "loss transient" :
								"loss can duck")));
				pauseVideo();
				updatePausePlay();
				break;

			default:
				Log.d(TAG, "onAudioFocusChange: " + focusChange);
		}
	}

	// surface listeners
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Log.d(TAG, "surfaceCreated");

		// Also called directly by selectItem with the existing holder, which is how each new
		// plain-file item is prepared.
		_surfaceCreated = true;
		initializeMediaPlayer();
		// initializeMediaPlayer calls finishWithError if setting the data source fails, so
		// playback setup stops here.
		if (isFinishing()) {
			return;
		}
		_mediaPlayer.setDisplay(surfaceHolder);
		_mediaPlayer.setScreenOnWhilePlaying(true);
		// Playback continues in onPrepared once preparation completes.
		_mediaPlayer.prepareAsync();	// prepare asynchronously to not block main thread
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d(TAG, "surfaceDestroyed");
	}

	// media player listeners
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.d(TAG, "onPrepared");
		_mediaPlayerPrepared = true;
		// The video size is only known after preparation, so the surface is refitted here.
		updateVideoSize();
		// _wasPlaying saves the playback state when the Activity was stopped/destroyed
		if (_wasRestarted) {
			// When restoring, playback starts only if it was running and focus is granted, while
			// the saved position is applied in either case.
			if (_wasPlaying && hasAudioFocus()) {
				mediaPlayer.start();
			}
			if (_lastPosition > 0) {
				mediaPlayer.seekTo(_lastPosition);
			}
		}
		else {
			// play a new video
			mediaPlayer.start();
		}
		// Clearing both flags makes the next prepare, for example after selectItem, start fresh
		// from the beginning.
		_wasRestarted = false;
		_lastPosition = 0;
		showControls();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion");
		// With auto play on, the next item is loaded unless this was the last one; otherwise
		// playback stays stopped at the end.
		if (_autoPlay && _selectedIndex < _items.size() - 1) {
			selectItem(_selectedIndex + 1);
		}
		else {
			// stopped playing
			_wasPlaying = false;
			_lastPosition = 0;
		}
	}

	// seek bar listener
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser filters out the programmatic setProgress calls, so only user drags seek.
		// Example: progress 250 with a 200000 ms duration seeks to 50000 ms; long arithmetic
		// avoids int overflow.
		if (_mediaPlayer != null && _mediaPlayerPrepared && fromUser) {
			final long duration = _mediaPlayer.getDuration();
			final long newPosition = (progress * duration) / 1000L;
			_mediaPlayer.seekTo((int) newPosition);
			updateTimes((int) newPosition, (int) duration);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// prevent controls from auto-hiding
		showControls(3600000);
		// The one-hour hide timeout above keeps the controls up for the whole drag.
		_isDragging = true;
		_handler.removeMessages(MessageHandler.UPDATE_PROGRESS);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Plain files already seek live in onProgressChanged, so releasing only ends the drag and
		// restarts the progress loop.
		if (_fileType != VideoRssFeed.FileType.YOUTUBE_JSON && _fileType != VideoRssFeed.FileType.YOUTUBE) {
			// non-YouTube videos respond immediately
			_isDragging = false;
			setProgress();
			updatePausePlay();

			showControls();
			_handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
		}
		else {
			// YouTube seeks only on release; the progress is read now because the duration arrives
			// later in a callback. Example: progress 500 with a duration of 240 seeks to 120.
			final int progress = seekBar.getProgress();
			binding.videoYTPlayer.getDuration(integer -> {
				_handler.removeMessages(MessageHandler.UPDATE_PROGRESS);
				_isDragging = false;
				long newPosition = (integer.longValue() * progress) / 1000L;
				binding.videoYTPlayer.seekTo((int) newPosition, true);
				updateTimes((int) newPosition, integer);
				showControls();
				_handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
			});
		}
	}

	// YTPlayerViewListener
	@Override
	public void onReady(YTPlayerView ytPlayerView) {
		Log.d(TAG, "onReady");
		// Playback starts automatically unless the activity was restored with playback paused, and
		// only if audio focus is granted.
		if (!_wasRestarted || _wasPlaying) {
			if (hasAudioFocus()) {
				// simulate a tap on the player view
				_handler.postDelayed(() -> {
                    final long downTime = SystemClock.uptimeMillis();
                    final long upTime = SystemClock.uptimeMillis() + 100;
                    // The synthetic down and up events land at (1, 1) inside the player view, 100
                    // ms apart, and are recycled once dispatched.
                    final MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1.0f, 1.0f, 0);
                    final MotionEvent upEvent = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, 1.0f, 1.0f, 0);
                    binding.videoYTPlayer.dispatchTouchEvent(downEvent);
                    binding.videoYTPlayer.dispatchTouchEvent(upEvent);
                    downEvent.recycle();
                    upEvent.recycle();
                    showControls();
                }, 10L);
				// The position is copied into a local because _lastPosition is reset to 0 at the
				// end of this method, before the delayed seek runs; the 510 ms delay runs the seek
				// after the synthetic tap.
				final int position = _lastPosition;
				if (position > 0) {
					// seek to the last position after a delay
					_handler.postDelayed(() -> {
                        binding.videoYTPlayer.seekTo(position, true);
                        showControls();
                    }, 510L);
				}
			}
		}
		_wasRestarted = false;
		_lastPosition = 0;
	}

	@Override
	public void onStateChanged(YTPlayerView ytPlayerView, YTPlayerView.PlayerState playerState) {
		Log.d(TAG, "onStateChanged: " + playerState.name());
		// The stored state drives doPauseResume, pauseVideo, updatePausePlay and the progress
		// loop.
		_playerState = playerState;
		if (playerState == YTPlayerView.PlayerState.ENDED) {
			// ENDED behaves like onCompletion for plain files: with auto play on, the next item is
			// loaded unless this was the last.
			if (_autoPlay && _selectedIndex < _items.size() - 1) {
				selectItem(_selectedIndex + 1);
			}
			else {
				// stopped playing
				_wasPlaying = false;
			}
		}
		else {
			binding.videoPlayButton.setSelected(
					playerState == YTPlayerView.PlayerState.PLAYING ||
					playerState == YTPlayerView.PlayerState.BUFFERING);
			// Every state change restarts the progress loop; the handler only reschedules it while
			// the player is playing or buffering.
			_handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
		}
	}

	@Override
	public void onQualityChanged(YTPlayerView ytPlayerView, YTPlayerView.PlaybackQuality playbackQuality) {
		Log.d(TAG, "onQualityChanged: " + playbackQuality.name());
	}

	@Override
	public void onError(YTPlayerView ytPlayerView, YTPlayerView.PlayerError playerError) {
		Log.e(TAG, "onError: " + playerError.name());
	}

	@Override
	public void onTouch(YTPlayerView ytPlayerView) {
		showControls();
	}

	@Override
	public void shareItem(Shareable item) {
		if (_shareUtil == null) {
			// Created on first share and reused afterwards.
			_shareUtil = new ShareUtil(this);
		}
		_shareUtil.shareItem(item);
	}

	@Nullable
	@Override
	public String getStoreUrl() {
		// Null when no app config was loaded.
		return _appConfig != null ? _appConfig.getSettings().storeUrl : null;
	}

	// button click handlers
	public void onPlayClick() {
		doPauseResume();
		showControls(5000);
	}

	public void onPreviousClick() {
		// Previous from index 0 passes -1, which selectItem maps to 0; the button is disabled at
		// the first item anyway.
		selectItem(_selectedIndex - 1);
	}

	public void onNextClick() {
		selectItem(_selectedIndex + 1);
	}

	public void onAutoPlayClick() {
		setAutoPlay(!_autoPlay);
		// The broadcast also reaches this activity's own receiver while it is resumed, which
		// simply applies the same value again.
		AppSettingsCommon.broadcastSettingChange(this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, _autoPlay);
	}

	public void onFavoriteClick(@NonNull View view) {
		if (_item == null) {
			return;
		}
		// The button's selected state stands for the current favorite status; selectItem syncs it
		// from the manager for each item.
		if (view.isSelected()) {
			_favoriteManager.removeFavorite(_item);
			view.setSelected(false);
		}
		else {
			_favoriteManager.addFavorite(_item);
			view.setSelected(true);
		}
	}

	public void onShareClick() {
		if (_item == null) {
			return;
		}
		shareItem(_item);
	}

	// helpers
	private void pauseVideo() {
		// pauseVideo leaves _wasPlaying untouched, so callers decide whether playback should
		// resume later. For YouTube the position is read asynchronously and the pause is sent from
		// that callback.
		if (_playerState == YTPlayerView.PlayerState.PLAYING ||
				_playerState == YTPlayerView.PlayerState.BUFFERING) {
			binding.videoYTPlayer.getCurrentPosition(integer -> {
				_lastPosition = integer;
				binding.videoYTPlayer.pauseVideo();
			});
		}
		if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
			_lastPosition = _mediaPlayer.getCurrentPosition();
			_mediaPlayer.pause();
		}
	}

	/**
	 * Toggles playback for either player type and records the new intention and, when pausing, the
	 * position.
	 */
	private void doPauseResume() {
		if (_fileType == VideoRssFeed.FileType.NORMAL) {
			//noinspection ConstantConditions
			if (_mediaPlayer == null || !_mediaPlayerPrepared) {
				return;
			}
			if (_mediaPlayer.isPlaying()) {
				// pauses
				_wasPlaying = false;
				_lastPosition = _mediaPlayer.getCurrentPosition();
				_mediaPlayer.pause();
			}
			else {
				// plays
				_wasPlaying = true;
				_mediaPlayer.start();
			}
		}
		else {
			if (_playerState == YTPlayerView.PlayerState.UNKNOWN) {
				return;
			}

			if (_playerState == YTPlayerView.PlayerState.PLAYING ||
					_playerState == YTPlayerView.PlayerState.BUFFERING) {
				// pause
				_wasPlaying = false;
				// The pause is sent only after the position arrives, so _lastPosition holds the
				// point where playback stopped.
				binding.videoYTPlayer.getCurrentPosition(integer -> {
					_lastPosition = integer;
					binding.videoYTPlayer.pauseVideo();
				});
			}
			else {
				// play
				_wasPlaying = true;
				binding.videoYTPlayer.playVideo();
			}
		}
		// For YouTube the button shows the old state until onStateChanged reports the new one and
		// updates it again.
		updatePausePlay();
	}

	private void showControls() {
		showControls(5000);
	}

	/**
	 * A timeout of 0 leaves the controls up until hideControls runs; any other value replaces the
	 * pending HIDE_CONTROLS message with a new one. The first show after hiding also refreshes
	 * progress and focuses the play button.
	 */
	private void showControls(int timeout) {
		if (!_isShowing) {
			setProgress();
			binding.videoPlayButton.requestFocus();
			binding.videoControlsTop.setVisibility(View.VISIBLE);
			binding.videoControlsBottom.setVisibility(View.VISIBLE);
		}
		updatePausePlay();
		// Every call restarts the progress loop, so the display updates as soon as controls
		// appear.
		_handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
		if (timeout != 0) {
			final Message msg = _handler.obtainMessage(MessageHandler.HIDE_CONTROLS);
			_handler.removeMessages(MessageHandler.HIDE_CONTROLS);
			_handler.sendMessageDelayed(msg, timeout);
		}
		// Set last, so the first block runs once per hidden-to-shown change.
		_isShowing = true;
	}

	private void hideControls() {
		binding.videoControlsTop.setVisibility(View.INVISIBLE);
		binding.videoControlsBottom.setVisibility(View.INVISIBLE);
		// Stops the progress loop while nothing is visible.
		_handler.removeMessages(MessageHandler.UPDATE_PROGRESS);
		_isShowing = false;
	}

	private void enableFullScreen(boolean enable) {
		final ActionBar actionBar = getSupportActionBar();
		// Without an action bar neither the bar nor the fullscreen window flag changes.
		if (actionBar != null) {
			if (enable) {
				actionBar.hide();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			else {
				actionBar.show();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * For plain files returns the current position in ms and updates the bar and times
	 * synchronously. Example: 45000 ms of 180000 ms gives progress 250. For YouTube it fetches
	 * both values asynchronously and returns 0.
	 */
	private int setProgress() {
		if (_isDragging) {
			return 0;
		}
		if (_fileType == VideoRssFeed.FileType.NORMAL) {
			//noinspection ConstantConditions
			if (_mediaPlayer != null && _mediaPlayerPrepared) {
				final int position = _mediaPlayer.getCurrentPosition();
				final int duration = _mediaPlayer.getDuration();
				// A duration of 0 or less leaves the seek bar where it is but still updates the
				// time labels.
				if (duration > 0) {
					final long pos = (1000L * position) / duration;
					binding.videoSeekBar.setProgress((int) pos);
				}
				updateTimes(position, duration);
				return position;
			}
		}
		else {
			binding.videoYTPlayer.getDurationAndPosition(positionDuration -> {
                if (positionDuration != null) {
                    // positionDuration[0] is duration; [1] is position
                    final int position = positionDuration[1];
                    final int duration = positionDuration[0];
                    if (duration > 0) {
                        final long pos = (1000L * position) / duration;
                        binding.videoSeekBar.setProgress((int) pos);
                    }
                    updateTimes(position, duration);
                }
            });
		}

		return 0;
	}

	/**
	 * Updates the field and its label, and persists the value; persisting is skipped while
	 * preferences are not loaded yet.
	 */
	private void setAutoPlay(boolean autoPlay) {
		_autoPlay = autoPlay;
		binding.videoAutoPlay.setText(autoPlay ? R.string.video_auto_play_on : R.string.video_auto_play_off);

		if (_sharedPreferences != null) {
			_sharedPreferences.edit()
					.putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", autoPlay)
					.apply();
		}
	}

	private void updatePausePlay() {
		if (_fileType == VideoRssFeed.FileType.NORMAL) {
			if (_mediaPlayer != null && _mediaPlayerPrepared) {
				binding.videoPlayButton.setSelected(_mediaPlayer.isPlaying());
			}
		}
		else {
			binding.videoPlayButton.setSelected(
					_playerState == YTPlayerView.PlayerState.PLAYING ||
							_playerState == YTPlayerView.PlayerState.BUFFERING);
		}
	}

	/**
	 * Any index out of range maps to 0, so next from the last item would wrap to the first; the
	 * buttons are disabled at both ends. Each selection resets the position and sets the play
	 * intention so the new item plays.
	 */
	private void selectItem(int index) {
		final int count = _items.size();
		if (count == 0) {
			return;
		}

		if (index >= count || index < 0) {
			index = 0;
		}

		_selectedIndex = index;
		_item = _items.get(_selectedIndex);
		binding.videoTitle.setText(_item.getTitle());
		binding.videoSubtitle.setText(_item.getSubtitle());
		if (_dateFormat != null) {
			binding.videoDate.setText(_item.getDateString(_dateFormat));
		}
		binding.videoAuthor.setText(_item.getAuthor());
		binding.videoFavoriteButton.setSelected(_favoriteManager.isFavorite(_item));
		binding.videoPrevButton.setEnabled(index > 0);
		binding.videoNextButton.setEnabled(index < (count - 1));

		_wasPlaying = true;
		_lastPosition = 0;
		if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON ||
				_fileType == VideoRssFeed.FileType.YOUTUBE) {
			// The old video is stopped only if it is playing or buffering, and the state is reset
			// so play controls wait for the new video to report.
			if (_playerState == YTPlayerView.PlayerState.PLAYING ||
					_playerState == YTPlayerView.PlayerState.BUFFERING) {
				binding.videoYTPlayer.stopVideo();
			}
			_playerState = YTPlayerView.PlayerState.UNKNOWN;
			// A media link beginning with "http" is loaded as a URL; anything else is passed as a
			// video id.
			if (_item.getMediaLink().startsWith("http")) {
				Log.d(TAG, "loadVideoWithUrl(" + _item.getMediaLink() + ')');
				binding.videoYTPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS);
			}
			else {
				Log.d(TAG, "loadVideoWithId(" + _item.getMediaLink() + ')');
				binding.videoYTPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
			}
		}
		else {
			// Before the surface exists nothing happens here; surfaceCreated prepares the item
			// when the surface arrives, reading the _item set above.
			if (_surfaceCreated) {
				surfaceCreated(binding.videoSurface.getHolder());	// force surfaceCreated()
			}
		}
	}

	private void updateTimes(int position, int duration) {
		binding.videoTime.setText(Formats.formatTime(position));
		// The remaining time is clamped at 0 when the position passes the duration or the duration
		// is unknown.
		binding.videoTimeRemaining.setText(Formats.formatTime(Math.max(duration - position, 0)));
	}

	/**
	 * Fits the surface inside the container while keeping the video's aspect ratio. Example: a
	 * 1920x1080 video (ratio 1.78) in a 1080x1920 container (ratio 0.56) is limited by width: 1080
	 * wide and 607 high.
	 */
	private void updateVideoSize() {
		//noinspection ConstantConditions
		if (_mediaPlayer == null) {
			return;
		}
		final int videoWidth = _mediaPlayer.getVideoWidth();
		final int videoHeight = _mediaPlayer.getVideoHeight();
		// A zero video height gives a ratio of 0, which takes the height branch and sets the
		// surface width to 0 until onPrepared calls this again with a known size.
		final float videoProportion = videoHeight == 0 ? 0 : (float) videoWidth / (float) videoHeight;

		final int ctrWidth = binding.videoMain.getWidth();
		final int ctrHeight = binding.videoMain.getHeight();
		final float ctrProportion = (float) ctrWidth / (float) ctrHeight;
		
		final ViewGroup.LayoutParams layoutParams = binding.videoSurface.getLayoutParams();
		if (videoProportion > ctrProportion) {
			// limited by parent width
			layoutParams.width = ctrWidth;
			layoutParams.height = (int) (ctrWidth / videoProportion);
		}
		else {
			// limited by parent height
			layoutParams.width = (int) (ctrHeight * videoProportion);
			layoutParams.height = ctrHeight;
		}
		binding.videoSurface.setLayoutParams(layoutParams);
	}

	/** @noinspection deprecation*/
	private boolean hasAudioFocus() {
		// Requests focus for the music stream on every call, with this activity as the listener
		// that receives onAudioFocusChange; the result is true unless the request failed.
		final AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		if (am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			Log.d(TAG, "Check Audio Focus: failed");
			return false;
		}
		else {
			Log.d(TAG, "Check Audio Focus: granted");
			return true;
		}
	}

	private void initializeMediaPlayer() {
		Log.d(TAG, "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());

		// One MediaPlayer is reused; reset returns it to the idle state so a new data source can
		// be set.
		if (_mediaPlayer == null) {
			_mediaPlayer = new MediaPlayer();
		}
		else {
			_mediaPlayer.reset();
		}
		_mediaPlayerPrepared = false;

		try {
			// Uses the same music stream that hasAudioFocus requests focus for.
			_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			_mediaPlayer.setDataSource(_item.getMediaLink());
			_mediaPlayer.setOnPreparedListener(this);
			_mediaPlayer.setOnCompletionListener(this);
		} catch (IllegalArgumentException e) {
			// Each setup failure shows the error toast and finishes the activity; surfaceCreated
			// checks isFinishing before using the player.
			Log.e(TAG, "IllegalArgumentException initializing media player: " + e.getMessage(), e);
			finishWithError();
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException initializing media player: " + e.getMessage(), e);
			finishWithError();
		} catch (IllegalStateException e) {
			Log.e(TAG, "IllegalStateException initializing media player: " + e.getMessage(), e);
			finishWithError();
		} catch (IOException e) {
			Log.e(TAG, "IOException initializing media player: " + e.getMessage(), e);
			finishWithError();
		}
	}

	private void configureActionBar() {
		// Depends on initializeVolley having created _imageLoader first, which onCreate ensures by
		// its order of calls; without an app config the toolbar is built from shared preferences.
		if (_appConfig != null) {
			ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader, _appConfig.getSettings());
		}
		else {
			// configure the action bar from the shared preferences
			ActionBarConfigurator.configureToolbar(this, binding.toolbar, _imageLoader, _sharedPreferences);
		}

		// hide the action bar if we're in landscape
		enableFullScreen(getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE);
	}

	private void initializeVolley() {
		// Both the queue and the loader are created lazily and kept for the life of the activity.
		if (_requestQueue == null) {
			_requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
		}
		if (_imageLoader == null) {
			_imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
		}
	}

	private void finishWithError() {
		// Shows the initialization error toast and then closes the activity.
		Toast.makeText(VideoActivity.this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
		finish();
	}
}
