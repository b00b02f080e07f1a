/*
 * Shows a configurable audio player for one AudioPlayer feature: it inflates one of many layouts,
 * places the feature's buttons and optional embedded ad views, and controls playback through an
 * anonymous subclass of the app's own AudioManager, whose callbacks update the UI. Every play
 * request goes through playStream(boolean), which runs in order a play-limit check, an optional
 * one-shot location lookup, an optional preroll, and only then the real stream start. Fields such
 * as _isInPreroll, _didStartPreroll, locationCheckPreroll and checkedPlayLimit carry state across
 * these asynchronous steps. onAttach must build audioManager and restore the stream index before
 * its onConnected callback runs checkMedia, which picks and shows the current stream.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.util.PelrorioUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.tritondigital.ads.AdRequestBuilder;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.Interstitial;
import com.tritondigital.ads.SyncBannerView;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Each implemented interface is a callback channel back into this fragment: the list dialog
 * reports a picked stream, Volley reports the album art link lookup, PrerollManager and the
 * preroll dialog drive the preroll flow, and the Triton interstitial, Triton banners and
 * PelrorioUtil report ad results.
 */
public class AudioPlayerFragment extends FeatureContainerFragment implements ListDialogFragment.ListDialogFragmentListener,
		Response.Listener<String>, Response.ErrorListener, PrerollManager.PrerollListener,
		PrerollDialogFragment.PrerollDialogListener, Interstitial.InterstitialListener,
		BannerView.BannerListener, PelrorioUtil.PelrorioListener {
	private static final String TAG = "AudioPlayerFragment";

	/**
	 * Request code shared by every VideoPlayerActivity launch here (plain, link-button and DFP
	 * video prerolls). onActivityResult cannot tell them apart by code, so it relies on
	 * _prerollButtonLink and _confirmationLink, which each launch path sets or clears first.
	 */
	private static final int RC_PREROLL_VIDEO = 2115;

	private static final String ARG_FEATURE = "com.quavaren.wallaby.feature";
	/**
	 * Key in the saved instance state. It lets checkedPlayLimit survive fragment recreation, so a
	 * play already allowed by a play-limit prompt is not counted a second time.
	 */
	private static final String ARG_DID_CHECK_PLAY_LIMIT = "com.quavaren.wallaby.AudioPlayerFragment.CHECKED_PLAY_LIMIT";
	private static final String ARG_SHOULD_AUTO_START = "com.quavaren.wallaby.ALLOW_AUTOSTART";
	/**
	 * Prefix only; the feature id is appended so each player feature keeps its own last stream,
	 * e.g. feature id 7 stores under the prefix followed by "7".
	 */
	private static final String ARG_LAST_STREAM = "com.quavaren.wallaby.LAST_STREAM_";

	/**
	 * The feature is the only argument. onAttach reads it straight back from getArguments()
	 * without a null check, so fragments must be created through this method and not with the bare
	 * constructor.
	 */
	public static AudioPlayerFragment newInstance(AudioPlayer feature) {
		AudioPlayerFragment fragment = new AudioPlayerFragment();
		Bundle args = new Bundle(1);
		args.putParcelable(ARG_FEATURE, feature);
		fragment.setArguments(args);
		return fragment;
	}

	private ShareProvider _shareProvider;
	private VolleyProvider _volleyProvider;
	private FeatureSupportInterface _featureSupportInterface;
	private EventTrackerInterface _eventTracker;

	private SongManager _songManager;
	private AudioManager _systemAudioManager;
	private ConnectivityManager _connectivityManager;

	private SharedPreferences _sharedPreferences;

	private TextView _displayTextView;
	private ColorableImageButton _playButton;
	private View _progress;
	private ColorableImageButton _selectStreamButton;
	private ColorableImageButton _favoriteButton;
	private ColorableImageButton _shareButton;
	private NetworkImageView _image;
	private View _topOverlay;
	private View _bottomOverlay;
	private View _audioPlayer9Container;
	private ImageView _audioPlayer10PlayButtonBackground;
	private View _audioPlayer100ImageContainer;
	private View _audioPlayer100ButtonContainer;
	private ShapeableImageView _audioPlayer100Image;
	private TextView _audioPlayer100RecentlyPlayed;

	private FrameLayout _button1Container;
	private FrameLayout _button2Container;
	private FrameLayout _button3Container;
	private FrameLayout _button4Container;
	private FrameLayout _button5Container;
	/**
	 * Pixel size used as both width and height for every button that addButton creates.
	 */
	private int _buttonSize;

	private FrameLayout _dfpAdViewContainer;
	private AdManagerAdView _dfpAdView;
	/**
	 * True only when embedding is enabled for the feature and onCreateView found at least one ad
	 * view; the DFP and Triton cue-point callbacks return early while it is false.
	 */
	private boolean _embedAds;
	private SyncBannerView _bannerEmbedAdView;
	private SyncBannerView _rectableEmbedAdView;
	private boolean _backFromPreroll;
	/**
	 * Set once the preroll audio reaches playing or buffering. A later stopped state for the
	 * preroll URL then means the preroll has ended and the real stream may start.
	 */
	private boolean _didStartPreroll;
	/**
	 * Records whether the last Triton request asked for video, so onInterstitialError retries once
	 * with an audio request; building the audio request clears the flag again.
	 */
	private boolean _tritonPrerollWasVideo;
	private Interstitial _tritonInterstitial;
	private PelrorioUtil pelrorioUtil;

	private AudioPlayer _feature;

	private com.quavaren.wallaby.util.AudioManager audioManager;

	/**
	 * Consumed by selectStream: when true, a stream change starts playback right away.
	 * playStream(boolean) resets it once it has started the stream or handed off to a preroll.
	 */
	private boolean _shouldAutoStart = false;
	private boolean _firstLoad = true;
	/**
	 * While true, showStopped does nothing, so stop events caused by the preroll do not reset the
	 * player UI.
	 */
	private boolean _isInPreroll;
	/**
	 * Set when the splash ad finishes while the fragment is not resumed; onResume then turns it
	 * into an auto start.
	 */
	private boolean _playOnResume;
	private int _currentStreamIndex = 0;
	private Stream _currentStream;
	private String _prerollAudioLink;
	private String _confirmationLink;
	private Song _lastSong;
	/**
	 * Main-looper handler; it is used for the preroll-dialog timeout and to defer work in
	 * onPrerollDialogClosed until the next main-thread turn.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	/**
	 * Dismisses the preroll message dialog. playAudioPreroll schedules it 15000 ms (15 s) after
	 * showing a message when no audio preroll is playing; onPrerollDialogClosed removes it.
	 */
	private final Runnable _prerollRunnable = new Runnable() {
		@Override
		public void run() {
			if (_prerollDialogFragment != null) {
				_prerollDialogFragment.dismiss();
				_prerollDialogFragment = null;
			}
		}
	};
	private PrerollDialogFragment _prerollDialogFragment;
	private AlbumArtLinkRequest _artworkLinkRequest;
	private String[] _streamNames;

	/**
	 * True after a play-limit prompt allowed play. The next playStream(boolean) then skips
	 * checkAndIncrementPlay once, and a successful stream start sets it back to false so the next
	 * play is counted again.
	 */
	private boolean checkedPlayLimit;
	private String _prerollButtonLink;
	private boolean _isPrerollButtonLinkExternal;
	/**
	 * Cached coordinates from the first successful fix. Nothing in this class clears it, so later
	 * plays and stream matches reuse the same position.
	 */
	private LatLng locationLatLng;
	private String[] locationPermission;
	/**
	 * Set after any failed location step (permission refused, settings check failed, no client,
	 * location unavailable). It stops the location gate in playStream from trying again for this
	 * fragment instance.
	 */
	private boolean wasPermissionDenied = false;
	/**
	 * Remembers the shouldDoPreroll value across the asynchronous location lookup, so playStream
	 * can be resumed with the same choice once the lookup ends.
	 */
	private boolean locationCheckPreroll = false;

	private RegistrationClient registrationClient;

	/**
	 * True while a location lookup is running. showPlaying shows the connecting text instead of
	 * buffering, and onLocationUnavailable only acts while it is set.
	 */
	private boolean locationRequestActive = false;

	/**
	 * Registered as a field initializer because the Activity Result API needs registration before
	 * the fragment is started. containsValue(TRUE) means any single granted permission is enough:
	 * fine refused but coarse granted still goes on to the location lookup.
	 */
	private final ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
		if (permissions.containsValue(Boolean.TRUE)) {
			continueLocationUpdate();
		} else {
			// On refusal the lookup is abandoned for good via wasPermissionDenied, and playback
			// resumes without location using the stored preroll choice.
			locationRequestActive = false;
			wasPermissionDenied = true;
			playStream(locationCheckPreroll);
		}
	});

	private FusedLocationProviderClient fusedLocationProviderClient;

	/**
	 * Receives the updates started by requestLocationUpdates; the request asks for one update, and
	 * onLocationReceived removes the callback after the first fix.
	 */
	private final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
			Log.d(TAG, "onLocationAvailability: " + locationAvailability);
			if (!locationAvailability.isLocationAvailable()) {
				onLocationUnavailable();
			}
		}

		@Override
		public void onLocationResult(LocationResult locationResult) {
			Log.d(TAG, "onLocationResult: " + locationResult);
			if (locationResult.getLastLocation() != null) {
				onLocationReceived(locationResult.getLastLocation());
			}
		}
	};

	@Override
	public void onAttach(@NonNull Context context) {
		// All four casts must succeed; a host missing any interface fails fast with one message
		// that names all of them.
		super.onAttach(context);
		try {
			_shareProvider = (ShareProvider) context;
			_volleyProvider = (VolleyProvider) context;
			_eventTracker = (EventTrackerInterface) context;
			_featureSupportInterface = (FeatureSupportInterface) context;
			registrationClient = _featureSupportInterface.getRegistrationClient();
		} catch (ClassCastException e) {
			throw new ClassCastException(context + " must implement " + ShareProvider.class.getSimpleName() + ", " +
				VolleyProvider.class.getSimpleName() + ", " + FeatureSupportInterface.class.getSimpleName() +
				", and " + EventTrackerInterface.class.getSimpleName());
		}

		// Everything below needs only the context and arguments, not a view; onCreateView depends
		// on _feature and _buttonSize being set here.
		_songManager = SongManager.getInstance(context);
		_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		_systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		_feature = getArguments().getParcelable(ARG_FEATURE);
		_buttonSize = getResources().getDimensionPixelSize(R.dimen.feature_audio_player_button_size);
		_sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Auto start needs both the feature's autoplay flag and the user setting, which counts as
		// on when it has never been saved.
		_shouldAutoStart = _feature.isAutoplay() && _sharedPreferences.getBoolean(ARG_SHOULD_AUTO_START, true);

		// Restore the last selected stream by its id
		if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
			// A stored id of 0 means nothing was saved. If the saved id no longer matches any
			// stream, _currentStreamIndex stays at 0 and the first stream is used.
			int lastStreamId = _sharedPreferences.getInt(ARG_LAST_STREAM + _feature.getId(), 0);
			if (lastStreamId > 0) {
				List<Stream> streams = _feature.getStreams();
				for (int i = 0; i < streams.size(); ++i) {
					if (lastStreamId == streams.get(i).getId()) {
						_currentStreamIndex = i;
						break;
					}
				}
			}
		}

		// Null when the manifest declares neither location permission; playStream then skips the
		// whole location gate.
		locationPermission = bestLocationPermission(context);

		// The anonymous subclass turns service callbacks into UI updates. onConnected starts
		// checkMedia, which selects and possibly starts the stream.
		audioManager = new com.quavaren.wallaby.util.AudioManager(context, this) {
			@Override
			protected void onConnected() {
				checkMedia();
			}

			@Override
			protected void onPlaybackStateChanged(int state) {
				// Updates are accepted only for a known current stream and URL. When
				// getMediaSource() returns 4, the URL must also equal the preroll link, so only
				// the preroll's own state changes pass through in that case.
				String streamUrl = getStreamUrl();
				if (_currentStream != null && streamUrl != null &&
						(getMediaSource() != 4 || streamUrl.equals(_prerollAudioLink))) {
					// States for the current stream map straight onto the play button; the preroll
					// branches below apply only when the URL is not the current stream.
					if (AudioPlayerFragment.this.isCurrentStream(streamUrl)) {
						switch (state) {
							case 0:
							case 1:
							case 2:
							case 7:
								// none, stopped, paused, error
								showStopped();
								break;
							case 3:
								// playing
								if (_isInPreroll) {
									_didStartPreroll = true;
								}
								showPlaying(false);
								break;
							case 4:
							case 5:
							case 6:
								// seeking or buffering
								if (_isInPreroll) {
									_didStartPreroll = true;
								}
								showPlaying(true);
								break;
							default:
								break;
						}
					} else if (state == 1 && _isInPreroll) {
						if (_didStartPreroll) {
							// The preroll is finished: the callback link is confirmed (rewritten
							// by the registration client when present) and cleared so it is not
							// sent twice, then the real stream starts without preroll and the UI
							// shows buffering.
							PrerollManager.confirm
								(registrationClient != null ? registrationClient.processWebLink(_confirmationLink) : _confirmationLink,
								_volleyProvider.getRequestQueue());
							_confirmationLink = null;
							if (_prerollDialogFragment != null) {
								_prerollDialogFragment.dismiss();
								_prerollDialogFragment = null;
							}
							AudioPlayerFragment.this.playStream(false);
							showPlaying(true);
						} else {
							_didStartPreroll = true;
						}
					} else {
						showStopped();
					}
				} else {
					showStopped();
				}
			}

			@Override
			protected void onNewSong(Song song) {
				String streamUrl = getStreamUrl();
				// Song metadata from any stream other than the current one is dropped, so a stale
				// stream cannot overwrite the display.
				if (streamUrl != null && _currentStream != null && AudioPlayerFragment.this.isCurrentStream(streamUrl)) {
					AudioPlayerFragment.this.onNewSong(song);
				}
			}

			@Override
			protected void onDfpAd(DfpAd ad) {
				// Embedded ads can be turned off in the feature or missing from the layout; cue
				// points are then only logged.
				if (!_embedAds) {
					Log.d(TAG, "Received DFP Ad with embedded ads disabled.");
					return;
				}
				String streamUrl = getStreamUrl();
				if (_dfpAdView != null && streamUrl != null && _currentStream != null &&
						AudioPlayerFragment.this.isCurrentStream(streamUrl)) {
					String adUnit = ad.getAdUnit();
					String size = ad.getSize();
					String cart = ad.getCart();
					if (adUnit != null && size != null) {
						Log.d(TAG, "Received DFP Ad: " + adUnit + ", " + size + ", " + cart);
						// Size strings map to ad sizes: the 300x250 constant gives
						// MEDIUM_RECTANGLE, the 320x320 constant gives FLUID, and any other value
						// falls back to BANNER.
						if (BannerAd.AD_SIZE_300_250.equals(size)) {
							_dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
						} else if (BannerAd.AD_SIZE_320_320.equals(size)) {
							_dfpAdView.setAdSizes(AdSize.FLUID);
						} else {
							_dfpAdView.setAdSizes(AdSize.BANNER);
						}
						_dfpAdView.setAdUnitId(adUnit);
						AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
						// The cart value is sent as custom targeting only when it is non-empty.
						if (!TextUtils.isEmpty(cart)) {
							builder.addCustomTargeting("cart", cart);
						}
						_dfpAdView.loadAd(builder.build());
					} else {
						Log.d(TAG, "Received DFP Ad with no adUnit");
					}
				} else {
					Log.d(TAG, "Received DFP Ad with no ad view");
				}
			}

			@Override
			protected void onTritonAd(Bundle cuePoint) {
				if (!_embedAds) {
					Log.d(TAG, "Received Triton Ad with embedded ads disabled.");
					return;
				}
				String streamUrl = getStreamUrl();
				if (streamUrl != null && _currentStream != null && AudioPlayerFragment.this.isCurrentStream(streamUrl)) {
					Log.d(TAG, "Received Triton Ad");
					// Each Triton view loads the cue point only if it exists in this layout and
					// the stream's Triton values allow its size, so a stream can feed the banner,
					// the rectangle, both or neither.
					Stream.TritonValues tritonValues = _currentStream.getTritonValues();
					if (_bannerEmbedAdView != null && tritonValues.isBannerSize()) {
						_bannerEmbedAdView.loadCuePoint(cuePoint);
					}
					if (_rectableEmbedAdView != null && tritonValues.isRectangleSize()) {
						_rectableEmbedAdView.loadCuePoint(cuePoint);
					}
				} else {
					Log.d(TAG, "Received Triton Ad with no current stream");
				}
			}
		};
	}

	@Override
	@SuppressLint("MissingInflatedId")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A height of 0 keeps the layout's own height; the cases below that set a height size the
		// player from the screen width.
		int containerHeight = 0;
		int layoutId;
		switch (_feature.getPlayerSize()) {
			case LARGE_WITH_ALBUM_ART_ON_TOP:
				layoutId = R.layout.fragment_audio_player_4;
				// Square player: the height equals the screen width, e.g. 1080 px wide gives a
				// 1080 px tall player.
				containerHeight = getResources().getDisplayMetrics().widthPixels;
				break;
			case MEDIUM_WITH_ALBUM_ART_ON_LEFT_JACI:
				layoutId = R.layout.fragment_audio_player_3;
				break;
			case MEDIUM_WITH_ALBUM_ART_ON_LEFT:
				layoutId = R.layout.fragment_audio_player_2;
				break;
			case SMALL_WITH_ALBUM_ART:
				layoutId = R.layout.fragment_audio_player_1;
				break;
			case MEDIUM_RECTANGLE_WITH_ALBUM_ART_ON_LEFT:
				Resources res = getResources();
				layoutId = R.layout.fragment_audio_player_5;
				// Screen width minus a fixed offset dimension, so this rectangle layout is
				// slightly shorter than square.
				containerHeight = res.getDisplayMetrics().widthPixels -
					res.getDimensionPixelSize(R.dimen.feature_audio_player_rectangle_offset);
				break;
			case MEDIUM_WITH_ALBUM_ART_ON_TOP:
				layoutId = R.layout.fragment_audio_player_6;
				containerHeight = getResources().getDisplayMetrics().widthPixels;
				break;
			case SMALL_WITH_ALBUM_ART_ON_RIGHT:
				layoutId = R.layout.fragment_audio_player_7;
				break;
			case SMALL_WITH_ALBUM_ART_ON_LEFT:
				layoutId = R.layout.fragment_audio_player_8;
				break;
			case SMALL_V5:
				layoutId = R.layout.fragment_audio_player_9;
				break;
			case MEDIUM_V5:
				layoutId = R.layout.fragment_audio_player_10;
				Resources res2 = getResources();
				// A ratio of two dimensions applied to the screen width; multiplying before
				// dividing keeps integer precision, e.g. 540 × 1080 / 1080 = 540 px where dividing
				// first could truncate to 0.
				containerHeight = res2.getDimensionPixelSize(R.dimen.feature_audio_player_v5_medium) *
					res2.getDisplayMetrics().widthPixels / res2.getDimensionPixelSize(R.dimen.feature_audio_player_v5_divisor);
				break;
			case LARGE_V5:
				layoutId = R.layout.fragment_audio_player_10;
				Resources res3 = getResources();
				containerHeight = res3.getDimensionPixelSize(R.dimen.feature_audio_player_v5_large) *
					res3.getDisplayMetrics().widthPixels / res3.getDimensionPixelSize(R.dimen.feature_audio_player_v5_divisor);
				break;
			case FULL_SCREEN:
				layoutId = R.layout.fragment_audio_player_100;
				break;
			default:
				layoutId = R.layout.fragment_audio_player_0;
		}

		// Inflated without attaching, so the layout params set below are the ones the parent will
		// use.
		View rootView = inflater.inflate(layoutId, container, false);

		// Consume touches so they do not reach views underneath
		rootView.setOnTouchListener((v, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				v.performClick();
			}
			return true;
		});

		if (containerHeight > 0) {
			ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
			// A root with no params gets new full-width params with the computed height; otherwise
			// only the height is replaced.
			if (layoutParams == null) {
				layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
			} else {
				layoutParams.height = containerHeight;
			}
			rootView.setLayoutParams(layoutParams);
		}

		// Many of these views exist only in some layouts, so later code null-checks each optional
		// view before use.
		_displayTextView = rootView.findViewById(R.id.audioPlayerTextView);
		_playButton = rootView.findViewById(R.id.audioPlayerPlayButton);
		_progress = rootView.findViewById(R.id.audioPlayerProgress);
		_selectStreamButton = rootView.findViewById(R.id.audioPlayerSelectStreamButton);
		_favoriteButton = rootView.findViewById(R.id.audioPlayerFavoriteButton);
		_shareButton = rootView.findViewById(R.id.audioPlayerShareButton);
		_button1Container = rootView.findViewById(R.id.audioPlayerButton1);
		_button2Container = rootView.findViewById(R.id.audioPlayerButton2);
		_button3Container = rootView.findViewById(R.id.audioPlayerButton3);
		_button4Container = rootView.findViewById(R.id.audioPlayerButton4);
		_button5Container = rootView.findViewById(R.id.audioPlayerButton5);
		_image = rootView.findViewById(R.id.audioPlayerImage);
		_topOverlay = rootView.findViewById(R.id.audioPlayer34TopContainer);
		_bottomOverlay = rootView.findViewById(R.id.audioPlayer34BottomContainer);
		_audioPlayer9Container = rootView.findViewById(R.id.audioPlayer9Container);
		_audioPlayer10PlayButtonBackground = rootView.findViewById(R.id.audioPlayer10PlayButtonBackground);
		_audioPlayer100ImageContainer = rootView.findViewById(R.id.audioPlayer100ImageContainer);
		_audioPlayer100ButtonContainer = rootView.findViewById(R.id.audioPlayer100ButtonContainer);
		_audioPlayer100Image = rootView.findViewById(R.id.audioPlayer100Image);
		_audioPlayer100RecentlyPlayed = rootView.findViewById(R.id.audioPlayer100RecentlyPlayed);

		FeatureColors colors = _feature.getColors();
		// Feature colours fall back to black text on a white background when unset.
		int textColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
		int backgroundColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
		ColorStateList buttonColors = _feature.getButtonColorStateList();

		// Player sizes SMALL_V5, MEDIUM_V5, LARGE_V5 and FULL_SCREEN tint the play button with a
		// ColorStateList; every other size colours it through setColors.
		if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_V5) {
			if (_audioPlayer9Container != null) {
				_audioPlayer9Container.setBackgroundColor(backgroundColor);
				rootView.setBackgroundColor(_feature.getSectionPaddingColor());
			} else {
				rootView.setBackgroundColor(backgroundColor);
			}
			_playButton.setImageTintList(buttonColors);
		} else if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.MEDIUM_V5 ||
				_feature.getPlayerSize() == AudioPlayer.PlayerSize.LARGE_V5) {
			rootView.setBackgroundColor(backgroundColor);
			_displayTextView.setBackgroundColor(_feature.getSectionPaddingColor());
			int playButtonBackgroundColor = _feature.getPlayBackgroundColor();
			// A colour value of 0 means no play-button background was set, and the layout's
			// default drawable stays.
			if (playButtonBackgroundColor != 0 && _audioPlayer10PlayButtonBackground != null) {
				_audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
				_audioPlayer10PlayButtonBackground.setImageTintList(ColorStateList.valueOf(playButtonBackgroundColor));
				_playButton.setImageResource(R.drawable.fancy_inner_play_stop);
			}
			_playButton.setImageTintList(buttonColors);
		} else if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.FULL_SCREEN) {
			rootView.setBackgroundColor(backgroundColor);
			_displayTextView.setBackgroundColor(_feature.getSectionPaddingColor());
			if (_audioPlayer100ImageContainer != null) {
				_audioPlayer100ImageContainer.setBackgroundColor(_feature.getSectionPaddingColor());
			}
			if (_audioPlayer100Image != null) {
				_audioPlayer100Image.setStrokeColor(ColorStateList.valueOf(textColor));
			}
			int playButtonBackgroundColor = _feature.getPlayBackgroundColor();
			if (playButtonBackgroundColor != 0 && _audioPlayer10PlayButtonBackground != null) {
				_audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
				_audioPlayer10PlayButtonBackground.setImageTintList(ColorStateList.valueOf(playButtonBackgroundColor));
				_playButton.setImageResource(R.drawable.fancy_inner_play_stop);
			}
			_playButton.setImageTintList(buttonColors);

			// The recently-played link shows only when the feature provides one and the layout has
			// the view; a click opens it in this fragment's own child container.
			RecentlyPlayed recentlyPlayedFeature = _feature.getRecentlyPlayedFeature(_featureSupportInterface);
			if (recentlyPlayedFeature != null && _audioPlayer100RecentlyPlayed != null) {
				_audioPlayer100RecentlyPlayed.setVisibility(View.VISIBLE);
				FeatureColors.setButtonColor(_audioPlayer100RecentlyPlayed, textColor, true);
				_audioPlayer100RecentlyPlayed.setOnClickListener(v -> onRecentlyPlayedClick(recentlyPlayedFeature));
			} else if (_audioPlayer100RecentlyPlayed != null) {
				_audioPlayer100RecentlyPlayed.setVisibility(View.GONE);
			}

			if (_audioPlayer100ButtonContainer != null) {
				Resources res = getResources();
				// Same width-ratio sizing as the V5 players, applied only to the button row of the
				// full-screen layout.
				containerHeight = res.getDimensionPixelSize(R.dimen.feature_audio_player_100_buttons)
						* res.getDisplayMetrics().widthPixels / res.getDimensionPixelSize(R.dimen.feature_audio_player_100_divisor);
				ViewGroup.LayoutParams layoutParams = _audioPlayer100ButtonContainer.getLayoutParams();
				if (layoutParams == null) {
					layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, containerHeight);
				} else {
					layoutParams.height = containerHeight;
				}
				_audioPlayer100ButtonContainer.setLayoutParams(layoutParams);
			}
		} else {
			rootView.setBackgroundColor(backgroundColor);
			_playButton.setColors(colors);
		}

		_displayTextView.setTextColor(textColor);

		AudioPlayer.PlayerSize playerSize = _feature.getPlayerSize();


		// Only the two album-art-on-top sizes give the artwork view its own background colour.
		if (_image != null && (playerSize == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP || playerSize == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP)) {
			_image.setBackgroundColor(_feature.getAlbumArtBackgroundColor());
		}

		// Embeded Ads
		if (_feature.embedAds()) {
			// Album-art-on-top and full-screen sizes fall through from the rectangle view to the
			// banner and DFP views, so they can get all three; the other listed sizes get banner
			// and DFP only, and sizes not listed get none.
			switch (playerSize) {
				case LARGE_WITH_ALBUM_ART_ON_TOP:
				case MEDIUM_WITH_ALBUM_ART_ON_TOP:
				case FULL_SCREEN:
					_rectableEmbedAdView = rootView.findViewById(R.id.audioPlayerRectangleEmbededAd);
					if (_rectableEmbedAdView != null) {
						_rectableEmbedAdView.setListener(this);
						_rectableEmbedAdView.setBannerSize(300, 250, 320, 250);
					}
					// fall through
				case MEDIUM_WITH_ALBUM_ART_ON_LEFT_JACI:
				case MEDIUM_RECTANGLE_WITH_ALBUM_ART_ON_LEFT:
				case MEDIUM_V5:
				case LARGE_V5:
					_bannerEmbedAdView = rootView.findViewById(R.id.audioPlayerBannerEmbededAd);
					if (_bannerEmbedAdView != null) {
						_bannerEmbedAdView.setListener(this);
						_bannerEmbedAdView.setBannerSize(320, 50, 300, 50);
					}
					_dfpAdViewContainer = rootView.findViewById(R.id.audioPlayerDfpAdContainer);
					if (_dfpAdViewContainer != null) {
						// The DFP view is created in code inside the container and starts hidden
						// with it; _adListener reveals the container once an ad loads.
						_dfpAdView = new AdManagerAdView(_dfpAdViewContainer.getContext());
						_dfpAdViewContainer.addView(_dfpAdView);
						_dfpAdView.setAdListener(_adListener);
					}
					// Embedding stays off unless at least one ad view was actually found.
					_embedAds = (_bannerEmbedAdView != null || _rectableEmbedAdView != null || _dfpAdView != null);
					break;
			}
		}

		List<AudioPlayer.AudioPlayerButton> buttons = _feature.getButtons();
		int len = buttons.size();

		// Button placement depends on the layout. Up to four feature buttons are used; extra
		// entries in the list are ignored.
		switch (playerSize) {
			case LARGE_WITH_ALBUM_ART_ON_TOP:
			case MEDIUM_WITH_ALBUM_ART_ON_LEFT_JACI:
				if (_topOverlay != null) {
					_topOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
				}
				if (_bottomOverlay != null) {
					_bottomOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
				}
				// fall through
			case SMALL_WITH_ALBUM_ART:
			case MEDIUM_RECTANGLE_WITH_ALBUM_ART_ON_LEFT:
			case MEDIUM_WITH_ALBUM_ART_ON_TOP:
			case SMALL_WITH_ALBUM_ART_ON_RIGHT:
			case SMALL_WITH_ALBUM_ART_ON_LEFT:
				// INVISIBLE keeps the hidden button's space so the visible one does not move; GONE
				// removes both when neither favourite nor share is enabled.
				if (_feature.hasFavorite()) {
					if (_favoriteButton != null) {
						_favoriteButton.setColors(colors);
					}
					if (_shareButton != null) {
						if (_feature.hasShare()) {
							_shareButton.setColors(colors);
						} else {
							_shareButton.setVisibility(View.INVISIBLE);
						}
					}
				} else if (_feature.hasShare()) {
					if (_favoriteButton != null) {
						_favoriteButton.setVisibility(View.INVISIBLE);
					}
					if (_shareButton != null) {
						_shareButton.setColors(colors);
					}
				} else {
					if (_favoriteButton != null) {
						_favoriteButton.setVisibility(View.GONE);
					}
					if (_shareButton != null) {
						_shareButton.setVisibility(View.GONE);
					}
				}

				if (_feature.isPlayButtonCentered()) {
					// Centred play: buttons fill containers 2, 4, 5 and then 1, leaving container
					// 3 untouched.
					if (len > 0) {
						addButton(buttons.get(0), _button2Container, colors);
					}
					if (len > 1) {
						addButton(buttons.get(1), _button4Container, colors);
					}
					if (len > 2) {
						addButton(buttons.get(2), _button5Container, colors);
					}
					if (len > 3) {
						addButton(buttons.get(3), _button1Container, colors);
					}
				} else {
					// Both layout params are read before the views change. The first child of
					// container 3 is removed and the play button is added to container 1, then the
					// two containers swap params, so the play button sits in the first slot and
					// buttons fill slots 2 to 5.
					if (_button3Container != null && _button1Container != null) {
						ViewGroup.LayoutParams layoutParams2 = _button3Container.getLayoutParams();
						ViewGroup.LayoutParams layoutParams1 = _button1Container.getLayoutParams();
						_button3Container.removeViewAt(0);
						_button3Container.setLayoutParams(layoutParams1);
						_button1Container.addView(_playButton);
						_button1Container.setLayoutParams(layoutParams2);
						if (len > 0) {
							addButton(buttons.get(0), _button2Container, colors);
						}
						if (len > 1) {
							addButton(buttons.get(1), _button3Container, colors);
						}
						if (len > 2) {
							addButton(buttons.get(2), _button4Container, colors);
						}
						if (len > 3) {
							addButton(buttons.get(3), _button5Container, colors);
						}
					}
				}
				break;
			// This size has the same favourite and share rules but fills containers 1 to 4 in
			// order with no play-button move.
			case MEDIUM_WITH_ALBUM_ART_ON_LEFT:
				if (_feature.hasFavorite()) {
					if (_favoriteButton != null) {
						_favoriteButton.setColors(colors);
					}
					if (_shareButton != null) {
						if (_feature.hasShare()) {
							_shareButton.setColors(colors);
						} else {
							_shareButton.setVisibility(View.INVISIBLE);
						}
					}
				} else if (_feature.hasShare()) {
					if (_favoriteButton != null) {
						_favoriteButton.setVisibility(View.INVISIBLE);
					}
					if (_shareButton != null) {
						_shareButton.setColors(colors);
					}
				} else {
					if (_favoriteButton != null) {
						_favoriteButton.setVisibility(View.GONE);
					}
					if (_shareButton != null) {
						_shareButton.setVisibility(View.GONE);
					}
				}

				if (len > 0) {
					addButton(buttons.get(0), _button1Container, colors);
				}
				if (len > 1) {
					addButton(buttons.get(1), _button2Container, colors);
				}
				if (len > 2) {
					addButton(buttons.get(2), _button3Container, colors);
				}
				if (len > 3) {
					addButton(buttons.get(3), _button4Container, colors);
				}
				break;
			case SMALL_V5:
				if (len > 0) {
					addButton(buttons.get(0), _button1Container, colors);
				}
				if (len > 1) {
					addButton(buttons.get(1), _button2Container, colors);
				}
				if (len > 2) {
					addButton(buttons.get(2), _button3Container, colors);
				}
				break;
			// Unused slots 3 and 4 are removed so the remaining buttons spread out; slots 1 and 2
			// stay even when empty.
			case MEDIUM_V5:
			case LARGE_V5:
			case FULL_SCREEN:
				if (len > 0) {
					addButton(buttons.get(0), _button1Container, colors);
				}
				if (len > 1) {
					addButton(buttons.get(1), _button2Container, colors);
				}
				if (len > 2) {
					addButton(buttons.get(2), _button3Container, colors);
				} else if (_button3Container != null) {
					_button3Container.setVisibility(View.GONE);
				}

				if (len > 3) {
					addButton(buttons.get(3), _button4Container, colors);
				} else if (_button4Container != null) {
					_button4Container.setVisibility(View.GONE);
				}
				break;
			default:
				// Older layouts place only the first type 5 button, in slot 1, and hide the slot
				// when there is none.
				if (_button1Container != null) {
					_button1Container.setVisibility(View.GONE);
					for (AudioPlayer.AudioPlayerButton button : buttons) {
						if (button.type == 5) {
							_button1Container.setVisibility(View.VISIBLE);
							addButton(button, _button1Container, colors);
							break;
						}
					}
				}

				if (_selectStreamButton != null) {
					// The built-in stream selector shows only with two or more streams, and takes
					// its icon from the first type 1 button; without one it keeps the default
					// icon.
					if (_feature.getStreams().size() > 1) {
						for (AudioPlayer.AudioPlayerButton button : buttons) {
							if (button.type != 1) {
								continue;
							}
							switch (button.icon) {
								case 2:
									_selectStreamButton.setImageResource(R.drawable.btn_select_stream_2);
									break;
								case 3:
									_selectStreamButton.setImageResource(R.drawable.btn_select_stream_3);
									break;
								case 4:
									_selectStreamButton.setImageResource(R.drawable.btn_select_stream_4);
									break;
								case 5:
									_selectStreamButton.setImageResource(R.drawable.btn_select_stream_5);
									break;
								default:
									_selectStreamButton.setImageResource(R.drawable.btn_select_stream);
									break;
							}
							break;
						}
						_selectStreamButton.setColors(colors);
						_selectStreamButton.setOnClickListener(_selectStreamClickListener);
					} else {
						_selectStreamButton.setVisibility(View.GONE);
					}
				}
				break;
		}

		// Listeners are attached last, after the play button may have moved to another container.
		if (_playButton != null) {
			_playButton.setOnClickListener(v -> onPlayClick());
		}

		if (_favoriteButton != null) {
			_favoriteButton.setOnClickListener(this::onFavoriteClick);
		}

		if (_shareButton != null) {
			_shareButton.setOnClickListener(v -> onShareClick());
		}

		return rootView;
	}




	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The advertising id is passed on before any stream starts.
		audioManager.setAdvertisingId(_featureSupportInterface.getAdvertisingId(true));
		// checkedPlayLimit is only restored from saved state; a fresh view starts with false.
		checkedPlayLimit = savedInstanceState != null && savedInstanceState.getBoolean(ARG_DID_CHECK_PLAY_LIMIT);
		Log.d(TAG, "onViewCreated: checkedPlayLimit = " + checkedPlayLimit);

		// Only create the location client when at least one stream uses location
		if (_feature.getStreams().stream().anyMatch(Stream::isLocationEnabled)) {
			if (getActivity() != null) {
				fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Ad views follow the fragment's resume and pause so they stop loading while hidden.
		if (_bannerEmbedAdView != null) {
			_bannerEmbedAdView.onResume();
		}
		if (_rectableEmbedAdView != null) {
			_rectableEmbedAdView.onResume();
		}
		if (_dfpAdView != null) {
			_dfpAdView.resume();
		}

		// Resumes a play deferred by the splash ad. If the service is not connected yet,
		// onConnected runs checkMedia later and picks up _shouldAutoStart.
		if (_playOnResume) {
			Log.d(TAG, "playOnResume true");
			_playOnResume = false;
			_shouldAutoStart = true;
			if (audioManager.isConnected()) {
				checkMedia();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (_bannerEmbedAdView != null) {
			_bannerEmbedAdView.onPause();
		}
		if (_rectableEmbedAdView != null) {
			_rectableEmbedAdView.onPause();
		}
		if (_dfpAdView != null) {
			_dfpAdView.pause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The button is unselected, pending preroll requests are cancelled and location updates
		// stop, so no lookup result starts a stream while the fragment is stopped.
		_playButton.setSelected(false);
		PrerollManager.cancelAll(_volleyProvider.getRequestQueue());
		locationRequestActive = false;
		if (fusedLocationProviderClient != null) {
			fusedLocationProviderClient.removeLocationUpdates(locationCallback);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(ARG_DID_CHECK_PLAY_LIMIT, checkedPlayLimit);
		Log.d(TAG, "onSaveInstanceState: checkedPlayLimit = " + checkedPlayLimit);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Several callbacks check _playButton for null, so clearing the views makes them skip UI
		// work between onDestroyView and a new onCreateView; the ad views are kept and released in
		// onDestroy.
		_displayTextView = null;
		_playButton = null;
		_progress = null;
		_selectStreamButton = null;
		_favoriteButton = null;
		_shareButton = null;
		_button1Container = null;
		_button2Container = null;
		_button3Container = null;
		_button4Container = null;
		_button5Container = null;
		_image = null;
		_topOverlay = null;
		_bottomOverlay = null;
		_audioPlayer9Container = null;
		_audioPlayer10PlayButtonBackground = null;
		_audioPlayer100ImageContainer = null;
		_audioPlayer100ButtonContainer = null;
		_audioPlayer100Image = null;
		_audioPlayer100RecentlyPlayed = null;
	}

	@Override
	public void onDestroy() {
		// Releases the pending artwork request and every ad object before the fragment goes away.
		if (_artworkLinkRequest != null) {
			_artworkLinkRequest.cancel();
		}

		if (_tritonInterstitial != null) {
			_tritonInterstitial.release();
		}
		if (_bannerEmbedAdView != null) {
			_bannerEmbedAdView.release();
		}
		if (_rectableEmbedAdView != null) {
			_rectableEmbedAdView.release();
		}
		if (_dfpAdView != null) {
			_dfpAdView.destroy();
		}
		if (pelrorioUtil != null) {
			pelrorioUtil.onDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every video preroll path returns here. A button tap opens the stored link, any other
		// result confirms the preroll callback, and in both cases the stream then starts with
		// preroll skipped.
		if (requestCode == RC_PREROLL_VIDEO) {
			Log.d(TAG, "back from video preroll with result " + resultCode);
			// Result 1: the user tapped the preroll link button
			if (resultCode == 1) {
				openPrerollLink();
				_prerollButtonLink = null;
			} else {
				PrerollManager.confirm
					(registrationClient != null ? registrationClient.processWebLink(_confirmationLink) : _confirmationLink,
					_volleyProvider.getRequestQueue());
				_confirmationLink = null;
			}
			playStream(false);
		}
	}

	@Override
	public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType detailDisplayType) {
		// Child fragments go into the recently-played container of the full-screen layout, slide
		// in and are put on the back stack so Back closes them.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.setCustomAnimations(R.anim.slide_up_in, R.anim.hold, R.anim.hold, R.anim.slide_down_out);
		transaction.replace(R.id.audioPlayer100RecentlyPlayedContainer, fragment);

		if (fragment instanceof FeatureWithNav) {
			transaction.setPrimaryNavigationFragment(fragment);
		}

		transaction.commit();
	}

	@Override
	public int getContentAreaHeight() {
		View v = getView();
		return v != null ? v.getHeight() : 0;
	}

	@Override
	public void onListItemSelected(ListDialogFragment dialog, int item) {
		// The first selection of the fragment's life does not force auto start; later selections
		// always start playback.
		if (_firstLoad) {
			_firstLoad = false;
		} else {
			_shouldAutoStart = true;
		}
		selectStream(item);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// An error falls back to onResponse with null, which uses the stream's own image instead.
		Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
		onResponse(null);
	}

	@Override
	public void onResponse(String response) {
		// An empty response falls back to the stream image. The song is taken from the request
		// itself, so the update always belongs to the song that asked for it.
		String artUrl = TextUtils.isEmpty(response) ? _currentStream.getImageLink() : response;
		if (_audioPlayer100Image != null) {
			Glide.with(this)
				.load(artUrl)
				.centerCrop()
			.into(_audioPlayer100Image);
		} else if (_image != null) {
			_image.setImageUrl(artUrl, _volleyProvider.getImageLoader());
		}
		Song song = _artworkLinkRequest.getSong();
		song.setImageLink(artUrl);
		updateLastSong(song);
		sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), artUrl);
	}

	//
	// PrerollListener
	//

	@Override
	public void playNoPreroll() {
		// Clears both preroll flags so showStopped and the state callback behave normally, then
		// starts the stream with preroll skipped.
		_didStartPreroll = false;
		_isInPreroll = false;
		playStream(false);
	}

	@Override
	public void playAudioPreroll(String url, String message, String callbackUrl, boolean immediatelyDismissable) {
		_didStartPreroll = false;
		// An empty URL skips the audio part and starts the stream at once, but the message dialog
		// and confirmation link below are still handled.
		if (TextUtils.isEmpty(url)) {
			playNoPreroll();
		} else {
			_isInPreroll = true;
			_prerollAudioLink = url;
			audioManager.playPreroll(_feature, _currentStream, url, "Audio Pre-roll", _currentStream.getImageLink());
		}

		_confirmationLink = callbackUrl;

		if (!TextUtils.isEmpty(message)) {
			// Any older dialog is dismissed first; dismissAllowingStateLoss avoids a crash if
			// state was already saved.
			if (_prerollDialogFragment != null) {
				_prerollDialogFragment.dismissAllowingStateLoss();
			}
			// The dialog is shown only while resumed, since showing a fragment after state is
			// saved can throw.
			if (isResumed()) {
				FeatureColors colors = _feature.getColors();
				_prerollDialogFragment =
						PrerollDialogFragment.newInstance(message, immediatelyDismissable,
								FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE),
								FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
				_prerollDialogFragment.setListener(this);
				_prerollDialogFragment.show(getChildFragmentManager(), "preroll");
			} else {
				_prerollDialogFragment = null;
			}

			// Without audio preroll the dialog closes itself after 15 s; with audio preroll it
			// stays until the preroll ends or the user closes it.
			if (!_isInPreroll) {
				_handler.postDelayed(_prerollRunnable, 15000L);
			}
		}
	}

	@Override
	public void playVideoPreroll(String url, String callbackUrl) {
		// Live audio stops before the video activity starts; the callback link is kept for
		// onActivityResult to confirm.
		audioManager.stop();
		_confirmationLink = callbackUrl;
		Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(), VideoPlayerActivity.class);
		startActivityForResult(videoIntent, RC_PREROLL_VIDEO);
	}

	@Override
	public void playVideoWithLinkPreroll(String url, String buttonLink, String buttonTitle, boolean isExternalUrl) {
		audioManager.stop();
		// This path has no confirmation link; the button link and its external flag are kept for
		// openPrerollLink on result 1.
		_confirmationLink = null;
		_prerollButtonLink = buttonLink;
		_isPrerollButtonLinkExternal = isExternalUrl;
		Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getContext(), VideoPlayerActivity.class);
		videoIntent.putExtra("com.talvetix.BUTTON_TEXT", buttonTitle);
		startActivityForResult(videoIntent, RC_PREROLL_VIDEO);
	}

	@Override
	public void playXappPreroll(String xappUrl) {
		// Not currently supported
		playNoPreroll();
	}

	@Override
	public void playDfpVideoPreroll(String videoTagUrl) {
		audioManager.stop();
		_confirmationLink = null;
		startActivityForResult(VideoPlayerActivity.createDfpVideoIntent(getContext(), videoTagUrl), RC_PREROLL_VIDEO);
	}

	@Override
	public void playTritonInterstitial() {
		// Only Triton streams with a live context can use the interstitial; anything else plays
		// with no preroll.
		if (_currentStream == null || !_currentStream.isTritonStream() || getContext() == null) {
			playNoPreroll();
			return;
		}

		AdRequestBuilder builder = buildTritonAdRequestBuilder(true);
		if (builder == null) {
			playNoPreroll();
			return;
		}

		// One interstitial is created lazily and reused for later prerolls; onDestroy releases it.
		if (_tritonInterstitial == null) {
			_tritonInterstitial = new Interstitial(getContext());
			_tritonInterstitial.setListener(this);
		}

		_tritonInterstitial.showAd(builder);
	}

	@Override
	public void playPelrorio() {
		// PelrorioUtil exists only after selectStream met a stream with such a preroll; otherwise
		// playback goes on without one.
		if (pelrorioUtil != null) {
			pelrorioUtil.playAd();
		} else {
			playNoPreroll();
		}
	}

	@Override
	public void onPrerollDialogClosed() {
		// Cancels the auto-dismiss timer, then marks the preroll as active so the posted block can
		// tell if something cleared it in the meantime.
		_handler.removeCallbacks(_prerollRunnable);
		_isInPreroll = true;

		// Runs on the next main-thread turn. If playStream or playNoPreroll reset _isInPreroll
		// first, the block only shows the stopped state; otherwise it confirms the preroll and
		// starts the stream.
		_handler.post(() -> {
			if (_isInPreroll) {
				PrerollManager.confirm
					(registrationClient != null ? registrationClient.processWebLink(_confirmationLink) : _confirmationLink,
					_volleyProvider.getRequestQueue());
				_confirmationLink = null;
				if (_prerollDialogFragment != null) {
					_prerollDialogFragment = null;
				}
				playStream(false);
				showPlaying(true);
			} else {
				showStopped();
			}
		});
	}

	//
	// TritonInterstitialListener
	//

	@Override
	public void onInterstitialClosed(Interstitial interstitial) {
		Log.d(TAG, "onInterstitialClosed");
		// The stream starts when the interstitial closes, whether or not the ad played through.
		playStream(false);
	}

	@Override
	public void onInterstitialError(Interstitial interstitial, int i) {
		Log.d(TAG, "onInterstitialError: " + Interstitial.debugErrorToStr(i));

		// A failed video request is retried once as audio. The audio build clears
		// _tritonPrerollWasVideo, so a second error falls through and starts the stream.
		if (_tritonPrerollWasVideo) {
			AdRequestBuilder builder = buildTritonAdRequestBuilder(false);
			if (builder != null) {
				interstitial.showAd(builder);
				return;
			}
		}

		playStream(false);
	}

	@Override
	public void onInterstitialFinished(Interstitial interstitial) {
		Log.d(TAG, "onInterstitialFinished");
	}

	@Override
	public void onInterstitialStarted(Interstitial interstitial) {
		Log.d(TAG, "onInterstitialStarted");
	}

	//
	// BannerListener
	//

	@Override
	public void onBannerLoaded(BannerView bannerView) {
		Log.d(TAG, "onBannerLoaded: " + ((bannerView == _bannerEmbedAdView) ? "banner" : "rectangle"));
		// A loaded banner replaces the artwork; the full-screen image is preferred when the layout
		// has it.
		bannerView.setVisibility(View.VISIBLE);
		if (_audioPlayer100Image != null) {
			_audioPlayer100Image.setVisibility(View.INVISIBLE);
		} else if (_image != null) {
			_image.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onBannerCleared(BannerView bannerView) {
		Log.d(TAG, "onBannerCleared: " + ((bannerView == _bannerEmbedAdView) ? "banner" : "rectangle"));
		// A cleared banner hides every embedded ad and brings back the artwork.
		hideEmbededAds();
	}

	@Override
	public void onBannerError(BannerView bannerView, int errorCode) {
		Log.d(TAG, "onBannerError: " +
				((bannerView == _bannerEmbedAdView) ? "banner" : "rectangle") + " - " +
				BannerView.debugErrorToStr(errorCode));
	}

	//
	// PelrorioListener
	//

	@Override
	public void onPelrorioComplete(boolean success) {
		// The stream starts whatever the outcome.
		Log.d(TAG, "onPelrorioComplete success = " + success);
		playStream(false);
	}

	//
	// Event Handlers
	//

	public void onPlayClick() {
		// The selected state of the play button stands for playing; stopping logs a stop event
		// with the metered state measured now.
		if (_playButton.isSelected()) {
			audioManager.stop();
			logStreamEvent(false, null);
			showStopped();
		} else  {
			playStream();
		}
	}

	public void onFavoriteClick(View button) {
		// Favourites change only while playing a known song; the button's selected state tracks
		// membership.
		if (_lastSong != null && _playButton.isSelected()) {
			if (button.isSelected()) {
				_songManager.removeFavorite(_lastSong);
				button.setSelected(false);
			} else {
				_songManager.addFavorite(_lastSong);
				button.setSelected(true);
			}
		}
	}

	public void onShareClick() {
		if (_lastSong != null && _playButton.isSelected()) {
			// Streams without their own share link use the store URL from the host.
			String shareLink = _currentStream.getAlternateShareLink();
			if (TextUtils.isEmpty(shareLink)) {
				shareLink = _shareProvider.getStoreUrl();
			}
			_shareProvider.shareItem(new SimpleShareable(getString(R.string.feature_audio_player_share_song_format,
				_lastSong.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format)),
				_currentStream.getName()), shareLink, false));
		}
	}

	//
	// Private Methods
	//

	@SuppressWarnings("deprecation")
	private void setStreamMute(boolean shouldMute) {
		// Flags of 0 change the music stream without showing the system volume UI.
		_systemAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, shouldMute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
	}

	private void onRecentlyPlayedClick(RecentlyPlayed recentlyPlayed) {
		// Logs the click under the recently-played feature's name before showing its fragment.
		_eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, recentlyPlayed.getName());
		showFeatureContentFragment(recentlyPlayed.fragmentForPlayer(), recentlyPlayed.getDetailDisplayType());
	}

	private void openPrerollLink() {
		// Routes the button link by kind: mailto links open a send intent, tel links the dialer,
		// video files the in-app player, audio files an external viewer, and anything else a web
		// view inside the app or an external browser.
		if (TextUtils.isEmpty(_prerollButtonLink)) {
			return;
		}

		if (MailTo.isMailTo(_prerollButtonLink)) {
			MailTo mailTo = MailTo.parse(_prerollButtonLink);
			// The mailto fields are copied into a send intent; To and Cc are added only when
			// present.
			Intent intent = new Intent(Intent.ACTION_SEND);
			if (mailTo.getTo() != null) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
			}
			intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
			intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
			if (mailTo.getCc() != null) {
				intent.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
			}
			intent.setType("message/rfc822");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Nothing to be done here
			}
		}
		else if (_prerollButtonLink.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(_prerollButtonLink));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Nothing to be done here
			}
		} else {
			// The type is guessed from the file extension, e.g. a link ending in .mp4 gives a
			// video type and opens VideoPlayerActivity; unknown extensions give null and fall
			// through to the web handling.
			String mimeType = MimeTypeMap.getSingleton().
				getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(_prerollButtonLink));
			if (mimeType != null) {
				if (mimeType.startsWith("video/")) {
					Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
					intent.setData(Uri.parse(_prerollButtonLink));
					startActivity(intent);
					return;
				}

				if (mimeType.startsWith("audio/")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(_prerollButtonLink), Intent.normalizeMimeType(mimeType));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// Nothing to be done here
					}
					return;
				}
			}
			// The registration client may rewrite the link; without a client the link is used as
			// it is.
			String registrationUrl =  registrationClient != null ? registrationClient.processWebLink(_prerollButtonLink) : _prerollButtonLink;
			// External links and any link not starting with "http" in any case go to an outside
			// app; a missing handler shows an alert instead of crashing.
			if (_isPrerollButtonLinkExternal || !_prerollButtonLink.toLowerCase(Locale.US).startsWith("http")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registrationUrl));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false)
						.show(getChildFragmentManager(), "alert");
				}
			} else {
				FeatureColors colors = _feature.getColors();
				try {
					((FeatureSupportInterface) requireActivity()).showFeatureContentFragment(
						_feature, Feature.DetailDisplayType.FULLSCREEN, WebLinkFragment.newInstance(
							registrationUrl, colors.getBackground(), colors.getForeground()));
				} catch (ClassCastException e) {
					throw new ClassCastException(requireActivity() + " must implement " +
						FeatureSupportInterface.class.getSimpleName());
				}
			}
		}
	}

	private AdRequestBuilder buildTritonAdRequestBuilder(boolean isVideo) {
		Context context = getContext();
		// Non-Triton streams or a detached fragment get null, and the video flag is cleared so
		// onInterstitialError does not retry.
		if (_currentStream == null || !_currentStream.isTritonStream() || context == null) {
			_tritonPrerollWasVideo = false;
			return null;
		}

		_tritonPrerollWasVideo = isVideo;
		Stream.TritonValues tritonValues = _currentStream.getTritonValues();

		// The host comes from the stream's cmod domain via a format string; the query marks the
		// request as a preroll of the given type for the stream's tap id.
		AdRequestBuilder builder = new AdRequestBuilder(context)
			.setHost(getString(R.string.feature_audio_player_triton_preroll_host_format, tritonValues.cmodDomain))
			.addQueryParameter("type", "preroll")
			.addQueryParameter("at", isVideo ? "video" : "audio")
			.addQueryParameter("stid", tritonValues.tapId);

		// Location tracking is enabled only when either location permission is already granted.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			builder.enableLocationTracking(true);
		}

		return builder;
	}

	private void hideEmbededAds() {
		// Hides all three ad kinds and shows the artwork again, the full-screen image first.
		if (_rectableEmbedAdView != null) {
			_rectableEmbedAdView.setVisibility(View.GONE);
		}
		if (_bannerEmbedAdView != null) {
			_bannerEmbedAdView.setVisibility(View.GONE);
		}
		if (_dfpAdViewContainer != null) {
			_dfpAdViewContainer.setVisibility(View.GONE);
		}

		if (_audioPlayer100Image != null) {
			_audioPlayer100Image.setVisibility(View.VISIBLE);
		} else if (_image != null) {
			_image.setVisibility(View.VISIBLE);
		}
	}

	private void showPlaying(boolean isBuffering) {
		// Skipped when detached or without a view. Buffering shows connecting during a location
		// lookup, otherwise buffering; when not buffering it shows the current song or the
		// stream's playing text.
		if (getActivity() != null && _playButton != null) {
			Log.d(TAG, "showPlaying: running");

			_playButton.setSelected(true);
			if (isBuffering) {
				_displayTextView.setText(locationRequestActive ? R.string.feature_audio_player_connecting :
						R.string.feature_audio_player_buffering);
				_progress.setVisibility(View.VISIBLE);
			} else if (_currentStream != null) {
				_displayTextView.setText(_lastSong == null ?
						_currentStream.getPlayingDisplayText() :
						_lastSong.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format)));
				_progress.setVisibility(View.GONE);
			}
		} else {
			Log.d(TAG, "showPlaying: not running");
		}
	}

	private void showStopped() {
		// Ignored during preroll so the preroll's own stop events do not reset the player.
		// Otherwise it cancels artwork work, restores the stream image and text, and forgets the
		// current song.
		if (!_isInPreroll && _playButton != null) {
			hideEmbededAds();
			if (_artworkLinkRequest != null) {
				_artworkLinkRequest.cancel();
			}

			_playButton.setSelected(false);
			if (_currentStream != null) {
				if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
					if (_audioPlayer100Image != null) {
						Glide.with(this)
							.load(_currentStream.getImageLink())
							.centerCrop()
						.into(_audioPlayer100Image);
					} else if (_image != null) {
						_image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
					}
				}
				_displayTextView.setText(_currentStream.getStoppedDisplayText());
			}
			_progress.setVisibility(View.GONE);
			_lastSong = null;
			if (_favoriteButton != null) {
				_favoriteButton.setSelected(false);
			}
		}
	}

	private void onNewSong(Song song) {
		// Ads are hidden on every song change, and any pending artwork lookup is cancelled so a
		// late reply cannot show the wrong art.
		hideEmbededAds();

		if (_artworkLinkRequest != null) {
			_artworkLinkRequest.cancel();
		}

		// A null song just refreshes the playing text.
		if (song == null) {
			showPlaying(false);
		} else if (_currentStream.isHasAlbumArt()) {
			// Streams with album art look the art up over the network when the song has no link;
			// the reply arrives in onResponse or onErrorResponse.
			if (TextUtils.isEmpty(song.getImageLink())) {
				_artworkLinkRequest = new AlbumArtLinkRequest(song, this, this);
				_volleyProvider.getRequestQueue().add(_artworkLinkRequest);
			} else {
				if (_audioPlayer100Image != null) {
					Glide.with(this)
						.load(song.getImageLink())
						.centerCrop()
					.into(_audioPlayer100Image);
				} else if (_image != null) {
					_image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
				}
				updateLastSong(song);
				sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), song.getImageLink());
			}
		} else {
			// Streams without album art always show the stream image; the song only takes that
			// image when it has none of its own.
			if (TextUtils.isEmpty(song.getImageLink())) {
				song.setImageLink(_currentStream.getImageLink());
			}
			updateLastSong(song);
			sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), _currentStream.getImageLink());
		}
	}

	private void updateLastSong(Song song) {
		// The favourite button is reset from the song manager so it matches the new song.
		_lastSong = song;
		_displayTextView.setText(buildSongString(song));
		if (_favoriteButton != null) {
			_favoriteButton.setSelected(_songManager.isFavorite(song));
		}
	}

	private String buildSongString(Song song) {
		// An empty artist or title returns the other part alone. Triton streams join with " - ";
		// others use the stream's delimiter and order, e.g. artist "A", title "T", delimiter "/"
		// and title first give "T / A". SMALL_WITH_ALBUM_ART always uses a line break instead.
		String artist = song.getArtistName();
		String title = song.getTitle();
		if (TextUtils.isEmpty(artist)) {
			return title;
		} else if (TextUtils.isEmpty(title)) {
			return artist;
		}
		else {
			if (_currentStream.isTritonStream()) {
				return artist + (_feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : " - ") + title;
			} else {
				String delimiter = (_feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ?  "\n" : " " + _currentStream.getMetadataDelimiter() + " ");
				return _currentStream.isArtistFirst() ? artist + delimiter + title : title + delimiter + artist;
			}
		}
	}

	private void selectStream(int index) {
		// The index must be in range for the feature's streams. The chosen stream id is saved at
		// once, so the next onAttach restores it.
		_currentStreamIndex = index;
		_currentStream = _feature.getStreams().get(index);
		_sharedPreferences.edit()
			.putInt(ARG_LAST_STREAM + _feature.getId(), _currentStream.getId())
			.apply();
		_lastSong = null;
		if (_favoriteButton != null) {
			_favoriteButton.setSelected(false);
		}
		if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
			if (_audioPlayer100Image != null) {
				Glide.with(this)
					.load(_currentStream.getImageLink())
					.centerCrop()
				.into(_audioPlayer100Image);
			} else if (_image != null) {
				_image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
				_image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
			}
		}
		// A Pelrorio preroll creates PelrorioUtil once and refreshes its settings each time such a
		// stream is selected.
		if (_currentStream.getPreroll() != null && _currentStream.getPreroll().isPelrorio()) {
			if (pelrorioUtil == null && getContext() != null) {
				pelrorioUtil = new PelrorioUtil(getContext(), true, this);
			}
			if (pelrorioUtil != null) {
				pelrorioUtil.setSettings(_currentStream.getPreroll().getPelrorioSettings());
			}
		}

		// Plays when auto start is pending or something was already playing, so switching streams
		// during playback keeps playing.
		if (_shouldAutoStart || _playButton.isSelected()) {
			playStream();
		} else {
			showStopped();
		}
	}

	private void playStream() {
		// If the splash ad is not done, the lambda runs later: it plays at once when resumed, or
		// defers to onResume through _playOnResume.
		if (_featureSupportInterface.isSplashAdComplete(() -> {
			Log.d(TAG, "playStream after splash ad: " + isResumed());
			if (isResumed()) {
				playStream(!_backFromPreroll);
			} else {
				_playOnResume = true;
			}
		})) {
			playStream(!_backFromPreroll);
		}
	}

	private void playStream(boolean shouldDoPreroll) {
		// Each call begins with the play-limit check; the location lookup and the preroll steps
		// call back into this method when they finish, so one play can pass through it several
		// times.
		Log.d(TAG, "playStream: checkedPlayLimit = " +
				checkedPlayLimit + ", checkPreroll = " + shouldDoPreroll);
		PlayLimitPrompt playLimitPrompt;
		// A prompt already answered or no registration client skips the check; otherwise the play
		// is counted and may return a prompt.
		if (checkedPlayLimit || registrationClient == null) {
			playLimitPrompt = null;
		} else {
			playLimitPrompt = registrationClient.checkAndIncrementPlay(false);
		}

		if (playLimitPrompt == null) {
			_isInPreroll = false;
			_prerollAudioLink = null;
			// Null values make the broadcast fall back to the stream's playing text and image.
			sendNowPlayingBroadcast(null, null, null);

			boolean isMetered = isNetworkMetered();
			// Fast means unmetered plus a fast network type, so Wi-Fi-only prerolls never run on
			// metered connections.
			boolean isFast = (!isMetered && isNetworkFast());
			// The location gate runs only while no position is cached, no earlier step failed, the
			// manifest declares a location permission and the stream uses location.
			if (locationPermission != null && locationLatLng == null && !wasPermissionDenied && _currentStream.isLocationEnabled()) {
				Log.d(TAG, "in location permissions");

				// With permission granted, the lookup starts and this call returns; the lookup
				// result calls playStream again with the stored preroll choice.
				if (checkLocationPermission()) {
					locationCheckPreroll = shouldDoPreroll;
					locationRequestActive = true;
					showPlaying(true);
					continueLocationUpdate();
					return;
				} else if (_currentStream.isPromptForLocation()) {
					locationCheckPreroll = shouldDoPreroll;
					locationRequestActive = true;
					showPlaying(true);

					requestPermissionLauncher.launch(locationPermission);
					return;
				}
			}

			Preroll preroll = _currentStream.getPreroll();
			// The preroll is skipped when coming back from one, when the caller asked to skip it,
			// when the stream has none, or when it is Wi-Fi-only and the network is not fast.
			if (_backFromPreroll || !shouldDoPreroll || preroll == null ||
					(preroll.isWifiOnly() && !isFast)) {
				_backFromPreroll = false;
				// Clearing the flag here means the next separate play is counted against the limit
				// again.
				checkedPlayLimit = false;

				StreamLocationParameters streamLocationParameters =
						(locationLatLng == null ? null :
						new StreamLocationParameters(_currentStream.getLatParam(), _currentStream.getLonParam(), locationLatLng));
				audioManager.playStream(_feature, _currentStream, isFast, AudioPlayer.getStreamQuality(_sharedPreferences),
						streamLocationParameters);
				logStreamEvent(true, isMetered);
			} else {
				Log.d(TAG, "in preroll");
				// The UI shows playing while PrerollManager picks a preroll and calls one of the
				// PrerollListener methods above.
				showPlaying(false);
				PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), this);
			}

			_shouldAutoStart = false;
		} else {
			// The prompt's allowed flag is stored first, so replaying after any dialog answer
			// skips the check and is not counted twice.
			checkedPlayLimit = playLimitPrompt.isPlayAllowed();
			Log.d(TAG, "playStream: playLimitPrompt isPlayAllowed = " + checkedPlayLimit);
			AlertDialogFragment alert = AlertDialogFragment.newInstance(playLimitPrompt.getMessage(),
				playLimitPrompt.getSignUpButton(), playLimitPrompt.getSkipButton());
			alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
				@Override
				public void onAlertDialogPositiveButton(AlertDialogFragment dialog) {
					if (playLimitPrompt.isPlayAllowed()) {
						playStream(shouldDoPreroll);
					}
					// The positive button also opens the registration feature, if the host
					// implements FeatureSupportInterface.
					if (getContext() instanceof FeatureSupportInterface) {
						registrationClient.showFeature(getContext(), (FeatureSupportInterface) getContext());
					}
				}

				@Override
				public void onAlertDialogNegativeButton(AlertDialogFragment dialog) {
					if (playLimitPrompt.isPlayAllowed()) {
						playStream(shouldDoPreroll);
					}
				}
			});
			// Cancelling the dialog counts like the negative button: play resumes only if the
			// prompt allows it.
			alert.setAlertDialogFragmentCancelListener(dialog -> {
				if (playLimitPrompt.isPlayAllowed()) {
					playStream(shouldDoPreroll);
				}
			});
			alert.show(getChildFragmentManager(), "alert");
		}
	}

	private void sendNowPlayingBroadcast(String artistName, String trackName, String artwork) {
		// Artist and track are joined with a line break, e.g. "A" and "T" give "A\nT"; one alone
		// is used as it is, and neither falls back to the stream's playing text. An empty artwork
		// uses the stream image.
		String artist = null;
		if (!TextUtils.isEmpty(artistName)) {
			if (TextUtils.isEmpty(trackName)) {
				artist = artistName;
			} else {
				artist = artistName + "\n" + trackName;
			}
		} else if (!TextUtils.isEmpty(trackName)) {
			artist = trackName;
		} else {
			artist = _currentStream.getPlayingDisplayText();
		}
		NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioPlayerFragment.class.getName(), getArguments(),
			artist, _currentStream.getStoppedDisplayText(), TextUtils.isEmpty(artwork) ? _currentStream.getImageLink() : artwork);
	}

	private void logStreamEvent(final boolean started, final Boolean isMetered) {
		// Nothing is logged without a current stream. A null metered value is measured now; the
		// label is "Mobile Data" for metered and "WiFi" otherwise.
		if (_currentStream != null) {
			Boolean metered = isMetered;
			if (metered == null) {
				metered = isNetworkMetered();
			}
			_eventTracker.logEvent(started ? EventTrackerInterface.EventType.STREAM_START :
							EventTrackerInterface.EventType.STREAM_STOP,
				_currentStream.getName(), metered ? "Mobile Data" : "WiFi");
		}
	}

	private void checkMedia() {
		// Runs when the service connects or on a deferred resume; without a view there is nothing
		// to show.
		if (_playButton == null) {
			// No view to update
			return;
		}

		// If the service is already playing, the fragment adopts the matching stream instead of
		// starting one, and auto start is cancelled so nothing restarts.
		if (audioManager.isPlaying()) {
			_shouldAutoStart = false;
			String url = audioManager.getStreamUrl();

			int i = 0;
			List<Stream> streams = _feature.getStreams();
			for (Stream stream : streams) {
				// Location parameters are built only for location-enabled streams so they match
				// how the playing URL was made.
				StreamLocationParameters streamLocationParameters = (locationLatLng == null || !stream.isLocationEnabled() ?  null :
						new StreamLocationParameters(stream.getLatParam(), stream.getLonParam(), locationLatLng));
				if (audioManager.isMatchingStream(stream, url, streamLocationParameters)) {
					_currentStreamIndex = i;
					_currentStream = stream;
					showPlaying(audioManager.isBuffering());

					if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
						if (_audioPlayer100Image != null) {
							Glide.with(this)
								.load(_currentStream.getImageLink())
								.centerCrop()
							.into(_audioPlayer100Image);
						} else if (_image != null) {
							_image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
							_image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
						}
					}

					Song song = audioManager.getSong();
					if (song != null) {
						onNewSong(song);
					}
					break;
				}
				++i;
			}
			// If no stream matched and none was chosen before, the restored index is selected as
			// usual.
			if (_currentStream == null) {
				selectStream(_currentStreamIndex);
			}
		} else {
			selectStream(_currentStreamIndex);
		}
	}

	private void addButton(AudioPlayer.AudioPlayerButton buttonInfo, FrameLayout container, FeatureColors colors) {
		// Button type picks the icon, handler and description; unknown types add nothing.
		ColorableImageButton button = new ColorableImageButton(getActivity());
		switch (buttonInfo.type) {
			case 1:
				// Select stream
				switch (buttonInfo.icon) {
					case 2:
						button.setImageResource(R.drawable.btn_select_stream_2);
						break;
					case 3:
						button.setImageResource(R.drawable.btn_select_stream_3);
						break;
					case 4:
						button.setImageResource(R.drawable.btn_select_stream_4);
						break;
					case 5:
						button.setImageResource(R.drawable.btn_select_stream_5);
						break;
					default:
						button.setImageResource(R.drawable.btn_select_stream);
						break;
				}
				button.setOnClickListener(_selectStreamClickListener);
				button.setContentDescription(getString(R.string.feature_audio_player_select_stream));
				break;
			case 2:
				// Buy song
				button.setImageResource(R.drawable.btn_buy_song);
				button.setOnClickListener(_buySongClickListener);
				button.setContentDescription(getString(R.string.feature_audio_player_buy));
				break;
			case 3:
				// Mute
				button.setImageResource(R.drawable.btn_mute);
				button.setOnClickListener(_muteClickListener);
				button.setContentDescription(getString(R.string.feature_audio_player_mute));
				// The mute button starts selected when the music stream is already muted.
				button.setSelected(_systemAudioManager.isStreamMute(AudioManager.STREAM_MUSIC));
				break;
			case 4:
				// Song info
				button.setImageResource(R.drawable.btn_song_info);
				button.setOnClickListener(_infoClickListener);
				button.setContentDescription(getString(R.string.feature_audio_player_info));
				break;
			case 5:
				// Voice
				if (!getResources().getBoolean(R.bool.settings_google_assistant)) {
					return;
				}
				button.setImageResource(R.drawable.btn_voice);
				button.setOnClickListener(_voiceClickListener);
				button.setContentDescription(getString(R.string.feature_audio_player_voice));
				break;
			default:
				// Unexpected button type
				return;
		}
		// The default background is removed so only the coloured icon shows, centred at the fixed
		// button size.
		button.setBackground(null);
		button.setColors(colors);
		container.addView(button, new FrameLayout.LayoutParams(_buttonSize, _buttonSize, Gravity.CENTER));
	}

	//
	// Dfp Ad Listener
	//

	private final AdListener _adListener = new AdListener() {
		// Indexed by the error code; codes at or past the array length are logged as the plain
		// number.
		private final String[] errors = {"internal error", "invalid request", "network error", "no fill"};

		@Override
		public void onAdFailedToLoad(LoadAdError adError) {
			int code = adError.getCode();
			Log.d(TAG, "onDfpAdFailedToLoad: " + adError.getMessage() + " / " + (code < errors.length ? errors[code] : code));
		}

		@Override
		public void onAdLoaded() {
			Log.d(TAG, "onDfpAdLoaded");
			// A loaded DFP ad shows its container and hides the artwork, like a Triton banner.
			_dfpAdViewContainer.setVisibility(View.VISIBLE);
			if (_audioPlayer100Image != null) {
				_audioPlayer100Image.setVisibility(View.INVISIBLE);
			} else if (_image != null) {
				_image.setVisibility(View.INVISIBLE);
			}
		}
	};

	//
	// Button listeners
	//

	private final OnClickListener _selectStreamClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The names are built once on first use and then reused.
			if (_streamNames == null) {
				List<Stream> streams = _feature.getStreams();
				_streamNames = new String[streams.size()];
				for (int i = 0; i < _streamNames.length; ++i) {
					_streamNames[i] = streams.get(i).getName();
				}
			}

			ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.feature_audio_player_select_stream,
				_streamNames, true);
			dialog.setListDialogFragmentListener(AudioPlayerFragment.this);
			dialog.show(getChildFragmentManager(), "list");
		}
	};

	private final OnClickListener _buySongClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

		}
	};

	private final OnClickListener _muteClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The selected state tracks mute, so each click flips both the system mute and the
			// icon.
			if (view.isSelected()) {
				setStreamMute(false);
				view.setSelected(false);
			} else {
				setStreamMute(true);
				view.setSelected(true);
			}
		}
	};

	private final OnClickListener _voiceClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Context context = getContext();
			if (context == null) return;

			LayoutInflater inflater = LayoutInflater.from(context);
			View dialog = inflater.inflate(R.layout.dialog_actions_play_command, (ViewGroup)_playButton.getParent(), false);

			String appName = getString(R.string.app_name);
			// One phrase per stream, from the play-command format with the app name, joined by
			// line breaks.
			String streamNames = _feature.getStreams().stream()
					.map(stream -> getString(R.string.action_play_command_format, appName, stream.getName()))
					.collect(Collectors.joining("\n"));

			TextView subheader = dialog.findViewById(R.id.text_actions_dialog_phrases);
			subheader.setText(streamNames);

			new MaterialAlertDialogBuilder(context)
					.setView(dialog)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	};

	private final OnClickListener _infoClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			// Works only while playing a known song. A TuneGenie link on the stream is only
			// logged; the song's info link opens in a web page activity.
			if ((_lastSong != null) && _playButton.isSelected()) {

				if ((_currentStream!= null) && !TextUtils.isEmpty(_currentStream.getTuneGenieLink())) {

					_eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_INFO_BUTTON);
				}

				if (!TextUtils.isEmpty(_lastSong.getInfoLink())) {

					FeatureColors colors = _feature.getColors();
					Bundle args = WebLinkFragment.createArguments(_lastSong.getInfoLink(), colors.getBackground(), colors.getForeground());
					startActivity(FragmentContainerActivity.createIntent(getActivity(),
						WebLinkFragment.class.getName(), args));

				}
			}
		}
	};

	private boolean isCurrentStream(String streamUrl) {
		// The location parameters must be built the same way as when the stream started, or a
		// location stream's URL would not match.
		StreamLocationParameters streamLocationParameters = (locationLatLng == null || !_currentStream.isLocationEnabled() ? null :
				new StreamLocationParameters(_currentStream.getLatParam(), _currentStream.getLonParam(), locationLatLng));
		return _currentStream != null && streamUrl != null && audioManager.isMatchingStream(_currentStream, streamUrl, streamLocationParameters);
	}

	//
	// Network utils
	//

	private boolean isNetworkMetered() {
		// Delegates to the compat helper so the metered check works across API levels.
		return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
	}

	private boolean isNetworkFast() {
		// No connection counts as slow. Ethernet, Wi-Fi and WiMAX are fast; on mobile only the
		// listed 3G and 4G subtypes are fast, e.g. LTE is fast while an unlisted subtype falls to
		// false.
		NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}

		switch (info.getType()) {
			case ConnectivityManager.TYPE_ETHERNET:
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
				return true;
			case ConnectivityManager.TYPE_MOBILE:
				switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return true;
				}
		}
		return false;
	}


	//
	// Location Stream Handling
	//

	private static String[] bestLocationPermission(Context context) {
		// Reads the app's own requested permissions. Fine is listed before coarse when both exist;
		// a lookup error leaves both flags false and the method returns null.
		boolean fineLocationFound = false, courseLocationFound = false;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (packageInfo.requestedPermissions != null) {
				for (String permission : packageInfo.requestedPermissions) {
					if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
						fineLocationFound = true;
					} else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
						courseLocationFound = true;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while checking for permissions: " + e.getMessage(), e);
		}

		if (fineLocationFound) {
			return courseLocationFound ? new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION
				} : new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		} else if (courseLocationFound) {
			return new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
		} else {
			return null;
		}
	}

	private boolean checkLocationPermission() {
		// Either location permission is enough, matching how the permission result is handled.
		return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private void continueLocationUpdate() {
		// A missing client is treated like a refused permission, so playback goes on without
		// location.
		if (fusedLocationProviderClient == null) {
			// Location client is only created when some stream uses location
			Log.d(TAG, "continueLocationUpdate with null location client");
			locationRequestActive = false;
			wasPermissionDenied = true;
			playStream(locationCheckPreroll);
		} else {
			// Any earlier update request is removed before a new one, so one callback never runs
			// two requests at once.
			fusedLocationProviderClient.removeLocationUpdates(locationCallback);
			LocationRequest locationRequest = buildLocationRequest();
			LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder()
					.addLocationRequest(locationRequest)
					.build();

			SettingsClient settingsClient = LocationServices.getSettingsClient(requireActivity());
			Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequest);
			// A settings check that fails marks the lookup as failed and plays without location.
			task.addOnCompleteListener(requireActivity(), response -> {
				try {
					response.getResult(ApiException.class);
					continueLocationUpdateWithSettingsVerified(locationRequest);
				} catch (ApiException e) {
					Log.d(TAG, "checkSettingsLocation failed", e);
					locationRequestActive = false;
					wasPermissionDenied = true;
					playStream(locationCheckPreroll);
				}
			});
		}
	}

	@SuppressLint("MissingPermission") // Essentially, we must have a location permission to get here
	private void continueLocationUpdateWithSettingsVerified(LocationRequest locationRequest) {
		// A last location is reused only when it is at most one hour old: 60 × 60 × 1,000,000,000
		// ns = 3,600,000,000,000 ns, so a fix 30 minutes old is used and a 2-hour-old one leads to
		// a fresh request.
		fusedLocationProviderClient.getLastLocation().addOnCompleteListener(requireActivity(), task -> {

			// If the fragment is no longer resumed, the lookup is dropped and playback is not
			// started from here.
			if (isResumed()) {
				if (task.isSuccessful()) {
					Location location = task.getResult();
					Log.d(TAG, "getLastLocation successful: " + location);
					if (location != null && (location.getElapsedRealtimeNanos() + 60 * 60 * 1000000000L >= SystemClock.elapsedRealtimeNanos())) {
						onLocationReceived(location);
						return;
					}
				} else {
					Log.d(TAG, "getLastLocation failed", task.getException());
				}

				// Reached on failure, on a null result or on a stale fix.
				requestLocationUpdates(locationRequest);
			} else {
				locationRequestActive = false;
			}
		});
	}

	@SuppressLint("MissingPermission") // Essentially, we must have a location permission to get here
	private void requestLocationUpdates(LocationRequest locationRequest) {
		Log.d(TAG, "requesting location updates");
		fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
	}

	private void onLocationReceived(Location location) {
		Log.d(TAG, "Geolocation Result - Accuracy: " + location.getAccuracy() + ", Age: " + (System.currentTimeMillis() - location.getTime()));

		// Updates stop after the first fix, the position is cached, and play resumes with the
		// stored preroll choice.
		locationRequestActive = false;
		fusedLocationProviderClient.removeLocationUpdates(locationCallback);
		locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		playStream(locationCheckPreroll);
	}

	private void onLocationUnavailable() {
		Log.d(TAG, "location unavailable");
		// Only acts while a lookup is active, so availability changes after a fix are ignored.
		if (locationRequestActive) {
			locationRequestActive = false;
			wasPermissionDenied = true;
			fusedLocationProviderClient.removeLocationUpdates(locationCallback);
			playStream(locationCheckPreroll);
		}
	}

	private static LocationRequest buildLocationRequest() {
		// Balanced accuracy with a 500 ms interval and a single update, enough for a quick
		// one-time position.
		return LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
				.setInterval(500L)
				.setFastestInterval(500L)
				.setNumUpdates(1); // Only need one
	}
}
