/*
 * Shows one feed entry as a scrollable detail page: title, subtitle, author, date, image and HTML
 * body in a WebView, plus an optional video or audio control and a link to the next entry.
 * newInstance packs the feed, index and source flag into arguments, and onAttach resolves them
 * into the entry, its media link and the next entry's title. onCreateView then builds the page
 * from the feed's tag settings and colors. For audio feeds, the AudioManager subclass reports
 * playback states that drive the play button, spinner and seek bar. A main-thread Handler
 * refreshes the seek bar and remaining time once per second while playing.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.util.Formats;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to show news.
 */
public class RssFeedItemFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private RssFeed _feature;
	private FeedItem _feedItem;
	/**
	 * Position of this entry in whichever list onAttach loaded; onClick asks the parent to show
	 * _index + 1.
	 */
	private int _index;
	/**
	 * Media URL of the entry; playback events count for this page only when the manager's stream
	 * URL equals it.
	 */
	private String _linkUri;
	/**
	 * True once this page's stream has been started or found paused, so a play tap resumes instead
	 * of reloading the file.
	 */
	private boolean _isMediaInitialized = false;
	/**
	 * Position to seek to once the reloaded stream reports STATE_PLAYING; it is reset to 0 after
	 * that one seek.
	 */
	private long _restartPosition = 0;
	/**
	 * Last position read by updateTime, copied into _restartPosition when a stopped stream is
	 * started again.
	 */
	private long _lastPosition = 0;
	/**
	 * Title of the following entry, left null when this entry is last or the feed has no title
	 * tag, which hides the next-article views.
	 */
	private CharSequence _nextTitle;
    private TextView _time;
    private View _progress;
    private SeekBar _seekBar;
	private ColorableImageButton _playButton;
	/**
	 * Bound to the main looper so the updater touches views on the UI thread.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private AudioManager audioManager;

	/**
	 * Runs every second while playing; showPlaying only starts it when playback is not loading,
	 * and showStopped and onDestroyView cancel it.
	 */
	private final Runnable _playerUpdater = new Runnable() {
		public void run() {
			// Drops any queued copy first, so calling showPlaying again leaves exactly one pending
			// run instead of stacking extra ticks.
			_handler.removeCallbacks(this);
			updateTime();
			_handler.postDelayed(this, 1000);
		}
	};

    private VolleyProvider _volleyProvider;

    /**
     * The three argument keys written here are the ones onAttach reads back; fromFavorites picks
     * the favorites list over the feed's cached list.
     */
    public static RssFeedItemFragment newInstance(RssFeed feature, int index, boolean fromFavorites) {
		RssFeedItemFragment f = new RssFeedItemFragment();
        Bundle args = new Bundle(3);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.INDEX", index);
        args.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", fromFavorites);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
        // The host context must implement VolleyProvider, otherwise the cast throws
        // ClassCastException; its image loader feeds the NetworkImageView.
        this._volleyProvider = (VolleyProvider)context;

		Bundle args = getArguments();
		if (args == null) {
			// Arguments are required; newInstance always sets them, so a bare constructor call
			// fails here.
			throw new IllegalArgumentException("missing data");
		} else {
			this._feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
			if (this._feature == null) {
				throw new IllegalArgumentException("missing data");
			}

            this._index = args.getInt("com.quavaren.wallaby.INDEX");
            List<FeedItem> entries;
            if (args.getBoolean("com.quavaren.wallaby.FROM_FAVORITES")) {
                FavoriteManager favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
                entries = favoriteManager.getFavorites();
            } else {
                entries = _feature.getCachedList(false);
            }

            // An index at or past the list size, or a null list, leaves _feedItem null, and
            // onCreateView then returns no view.
            if (entries != null && _index < entries.size()) {
                this._feedItem = entries.get(_index);
                this._linkUri = this._feedItem.getMediaLink();

                if (this._index + 1 < entries.size()) {
                    XmlTagSettings titleTag = _feature.getTitleTag();
                    if (titleTag != null) {
                        // The next title is parsed as HTML only when the feed's title tag says so,
                        // matching how the current title is shown.
                        this._nextTitle = titleTag.isHtml ? Html.fromHtml(entries.get(this._index + 1).getTitle()) : entries.get(this._index + 1).getTitle();
                    }
                }
			}
        }

		// media type 3 is audio
		if (this._feedItem != null && this._feedItem.hasMediaLink() && _feature.getMediaType() == 3) {
			// The manager is created only for audio feeds whose entry has a media link; for every
			// other page audioManager stays null and the player methods do nothing.
			audioManager = new AudioManager(context, this) {
				@Override
				protected void onConnected() {
					// Once the service connects, the UI is synced with whatever the manager is
					// already playing.
					checkMediaStatus();
				}

				@Override
				protected void onPlaybackStateChanged(int state) {
					// States for another stream, or arriving with no link, reset this page to
					// stopped, since one manager serves all pages.
					if (audioManager != null
							&& _linkUri != null
							&& _linkUri.equals(audioManager.getStreamUrl())) {
						switch (state) {
							case PlaybackStateCompat.STATE_STOPPED:
							case PlaybackStateCompat.STATE_ERROR:
							case PlaybackStateCompat.STATE_NONE:
								_isMediaInitialized = false;
								showStopped();
								break;

							case PlaybackStateCompat.STATE_PLAYING:
								_isMediaInitialized = true;
								// Continues a restarted stream from where it was left, e.g.
								// stopped at 42000 with _lastPosition 42000 seeks back there once
								// playback begins.
								if (_restartPosition > 0) {
									audioManager.seekTo(_restartPosition);
									_restartPosition = 0;
								}

								showPlaying(false);
								break;

							case PlaybackStateCompat.STATE_PAUSED:
								showStopped();
								break;

							case PlaybackStateCompat.STATE_BUFFERING:
							case PlaybackStateCompat.STATE_FAST_FORWARDING:
							case PlaybackStateCompat.STATE_REWINDING:
								_isMediaInitialized = true;
								showPlaying(true);
								break;
						}
					} else {
						_isMediaInitialized = false;
						showStopped();
					}
				}
			};
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this._feedItem == null) {
			return null;
		}

		View v = inflater.inflate(R.layout.fragment_rss_feed_item, container, false);
		// Consumes every touch on the root and turns a finger lift into a click, so touches do not
		// fall through to views beneath the page.
		v.setOnTouchListener((v1, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				v1.performClick();
			}
			return true;
		});

		FeatureColors colors = _feature.getColors();
		v.setBackgroundColor(colors.getBackground());

		int foregroundColorInt = colors.getForeground();

		TextView title = v.findViewById(R.id.feedItemDetailTitle);
		initializeTextView(title, this._feature.getTitleTag(), this._feedItem.getTitle(), foregroundColorInt);

		TextView subtitle = v.findViewById(R.id.feedItemDetailSubtitle);
		initializeTextView(subtitle, this._feature.getSubtitleTag(), this._feedItem.getSubtitle(), foregroundColorInt);

		TextView author = v.findViewById(R.id.feedItemDetailAuthor);
		initializeTextView(author, this._feature.getAuthorTag(), this._feedItem.getAuthor(), foregroundColorInt);

		XmlTagSettings dateTagSettings = this._feature.getDateTag();
		SimpleDateFormat dateFormat = null;
		// A date format is built only when the date tag is shown; otherwise an empty string is
		// passed and initializeTextView hides the view anyway.
		if (dateTagSettings != null && dateTagSettings.isInContent) {
			dateFormat = new SimpleDateFormat(dateTagSettings.outputFormat, Locale.getDefault());
		}
		TextView date = v.findViewById(R.id.feedItemDetailDate);
		initializeTextView(date, dateTagSettings, (dateFormat != null) ? this._feedItem.getDateString(dateFormat) : "", foregroundColorInt);

		NetworkImageView image = v.findViewById(R.id.feedItemDetailImage);
		XmlTagSettings imageSettings = this._feature.getImageTag();
		// The image is hidden unless the image tag exists and is marked as in content.
		if (imageSettings == null || !imageSettings.isInContent) {
			image.setVisibility(View.GONE);
		} else {
			image.setImageUrl(this._feedItem.getImageLink(), _volleyProvider.getImageLoader());
		}

		WebView content = v.findViewById(R.id.feedItemDetailContent);
		WebSettings webSettings = content.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		content.setWebChromeClient(new MyWebChromeClient());

		// Allows for links to be handled properly
		content.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in each handled branch stops the WebView from loading the URL
				// itself; a missing handler app is swallowed silently.
				if (MailTo.isMailTo(url)) {
					// handle mailto: links
					MailTo mailTo = MailTo.parse(url);
					Intent i = new Intent(Intent.ACTION_SEND);
					if (mailTo.getTo() != null) {
						i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
					}
					i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
					i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
					if (mailTo.getCc() != null) {
						i.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
					}
					// This MIME type asks for an email app rather than any text-sharing target.
					i.setType("message/rfc822");
					try {
						startActivity(i);
					} catch (android.content.ActivityNotFoundException ignored) {
					}
					return true;
				} else if (url.startsWith("tel:")) {
					// handle tel: links
					Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					try {
						startActivity(i);
					} catch (android.content.ActivityNotFoundException ignored) {
					}
					return true;
				} else {
					// The type is guessed from the URL's file extension only, so a link such as
					// clip.mp4 maps to a video type while a page URL without a known extension
					// falls through to normal loading.
					String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
					if (mimeType != null) {
						if (mimeType.startsWith("video/")) {
							// handle video links
							Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
							i.setData(Uri.parse(url));
							startActivity(i);
							return true;
						} else if (mimeType.startsWith("audio/")) {
							// handle audio links
							Intent i = new Intent(Intent.ACTION_VIEW);
							// The guessed type is normalized before it is matched against apps,
							// see normalizeMimeType.
							i.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
							try {
								startActivity(i);
							} catch (android.content.ActivityNotFoundException ignored) {
							}
							return true;
						}
					}

					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});

		// The mask drops the alpha byte so the color prints as six hex digits, e.g. 0xFF336699
		// becomes 336699 for links and body text. The regex rewrites three-digit widths from 400
		// to 699, so width="560" becomes width="100%" while width="300" or width="700" stay
		// unchanged.
		String formattedContent = String.format(Locale.US
      	        , "<html><head><style type=\"text/css\">A:link {color:#%1$06X} A:visited {color:#%1$06X} html {margin:0;padding:0;} body {background-color: transparent;color:#%1$06X;font-size:14px;line-height:22px; margin: 0; padding:0;}</style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body>%2$s</body></html>"
  	        , (0xFFFFFF & foregroundColorInt)
 	        , this._feedItem.getContent().replaceAll("width=\"(4\\d{2}|5\\d{2}|6\\d{2})\"", "width=\"100%\""));
		Log.d(RssFeedItemFragment.class.getSimpleName(), formattedContent);
		// The entry link is the base URL so relative links and images in the body resolve against
		// the article's own address.
		content.loadDataWithBaseURL(this._feedItem.getLink(), formattedContent, "text/html", "utf-8", null);
		// Transparent so the fragment's feed background color shows behind the HTML body.
		content.setBackgroundColor(Color.TRANSPARENT);

		Fragment parent = getParentFragment();
		// The next-article row is shown only inside RssFeedContainerFragment, since only that
		// parent can handle onClick.
		if (this._nextTitle == null || !(parent instanceof RssFeedContainerFragment)) {
			v.findViewById(R.id.feedItemDetailNextDivider).setVisibility(View.GONE);
			v.findViewById(R.id.feedItemDetailNextArticle).setVisibility(View.GONE);
			v.findViewById(R.id.feedItemDetailNextArticleTitle).setVisibility(View.GONE);
		} else {
			ImageView divider = v.findViewById(R.id.feedItemDetailNextDivider);
			divider.setColorFilter(foregroundColorInt, PorterDuff.Mode.MULTIPLY);

			TextView nextArticle = v.findViewById(R.id.feedItemDetailNextArticle);
			nextArticle.setTextColor(foregroundColorInt);
			// Both the label and the title route to onClick, which moves to the following entry.
			nextArticle.setOnClickListener(this);
			String nextName = _feature.getNextName();
			if (!TextUtils.isEmpty(nextName)) {
				nextArticle.setText(nextName);
			}

			TextView nextArticleTitle = v.findViewById(R.id.feedItemDetailNextArticleTitle);
			nextArticleTitle.setTextColor(foregroundColorInt);
			nextArticleTitle.setOnClickListener(this);
			nextArticleTitle.setText(this._nextTitle);
		}

		if (this._feedItem.hasMediaLink()) {
			int mediaType = this._feature.getMediaType();
			// Media types 1 and 2 both use the video control and type 3 the audio player; any
			// other type adds nothing.
			switch (mediaType) {
				case 1:
				case 2:
					addVideoView(inflater, (ViewGroup) v, container);
					break;

				case 3:
					addAudioView(inflater, (ViewGroup) v, container);
					break;
			}
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		// Stops the once-per-second updater so it no longer writes to views of the destroyed
		// layout.
		_handler.removeCallbacks(_playerUpdater);
		super.onDestroyView();
	}

	public void onClick(View v) {
		Fragment parent = getParentFragment();
		if (parent instanceof RssFeedContainerFragment) {
			((RssFeedContainerFragment)parent).showFeedItem(this._index + 1);
		}
	}

	/**
	 * Only user drags move playback, and only after the stream is initialized. The bar runs from 0
	 * to 1000, so progress 250 with duration 200000 seeks to 250 * 200000 / 1000 = 50000; progress
	 * is widened to long before multiplying, so large durations do not overflow int.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && audioManager != null && _isMediaInitialized) {
			long duration = audioManager.getDuration();
			long position = progress * duration / 1000;
            audioManager.seekTo(position);
			updateTime();
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Opens VideoActivity in media mode for this feed and entry; both the button and the inline
	 * control call it.
	 */
	private void showVideo() {
        startActivity(VideoActivity.createMediaModeIntent(getActivity(), _feature, _feedItem));
    }

	private void addVideoView(LayoutInflater inflater, ViewGroup v, ViewGroup container) {

		FeatureColors colors = _feature.getColors();
		View.OnClickListener listener = v1 -> showVideo();

        // display type 1 shows a button in place of the inline video view
        if (_feature.getMediaDisplayType() == 1) {
            ColorableImageButton playButton = v.findViewById(R.id.feedItemDetailWatchVideoButton);
            playButton.setVisibility(View.VISIBLE);
            playButton.getBackground().setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
            playButton.setColors(colors);
            playButton.setOnClickListener(listener);
        } else {
            int primaryColorInt = colors.getForeground();
            View videoContainer = inflater.inflate(R.layout.rss_feed_media_video, container, false);

            ImageView divider = videoContainer.findViewById(R.id.feedItemMediaVideoDivider1);
            divider.setColorFilter(primaryColorInt, PorterDuff.Mode.MULTIPLY);
            divider = videoContainer.findViewById(R.id.feedItemMediaVideoDivider2);
            divider.setColorFilter(primaryColorInt, PorterDuff.Mode.MULTIPLY);

            ColorableImageButton playButton = videoContainer.findViewById(R.id.feedItemMediaVideoPlayButton);
            playButton.setColors(colors);
            playButton.setOnClickListener(listener);

            TextView watchVideo = videoContainer.findViewById(R.id.feedItemMediaVideoWatch);
            if (!TextUtils.isEmpty(_feature.getMediaWatchName())) {
                watchVideo.setText(_feature.getMediaWatchName());
            }
            // The watch label takes a state list built from the four button colors so it reacts to
            // pressed, disabled and selected states.
            watchVideo.setTextColor(FeatureColors.createColorStateList(
            		colors.getButtonNormal(),
                    colors.getButtonDisabled(),
                    colors.getButtonPressed(),
                    colors.getButtonSelected()));
            watchVideo.setOnClickListener(listener);

            // 2: top, 3: bottom, 4: before the content
            switch (_feature.getMediaDisplayType()) {
                case 2:
                    v.addView(videoContainer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;

                case 3:
                    v.addView(videoContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;

                // Inserting at the WebView's index places the control directly above the article
                // body inside the detail container.
                case 4:
                    ViewGroup parent = v.findViewById(R.id.feedItemDetailContainer);
                    parent.addView(videoContainer, parent.indexOfChild(parent.findViewById(R.id.feedItemDetailContent)), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
            }
        }
	}

	/**
	 * Assigns the time, progress, play button and seek bar fields that updateTime, showPlaying and
	 * showStopped later use, so it must run before playback callbacks touch them.
	 */
	private void addAudioView(LayoutInflater inflater, ViewGroup v, ViewGroup container) {
		FeatureColors colors = _feature.getColors();
		int primaryColorInt = colors.getForeground();
		View audioContainer = inflater.inflate(R.layout.rss_feed_media_player, container, false);

		ImageView divider = audioContainer.findViewById(R.id.feedItemMediaPlayerDivider1);
		divider.setColorFilter(primaryColorInt, PorterDuff.Mode.MULTIPLY);
		divider = audioContainer.findViewById(R.id.feedItemMediaPlayerDivider2);
		divider.setColorFilter(primaryColorInt, PorterDuff.Mode.MULTIPLY);

		this._time = audioContainer.findViewById(R.id.feedItemMediaPlayerTime);
		this._time.setTextColor(primaryColorInt);

		this._progress = audioContainer.findViewById(R.id.feedItemMediaPlayerProgress);

        this._playButton = audioContainer.findViewById(R.id.feedItemMediaPlayerPlayButton);
        this._playButton.setColors(colors);
		this._playButton.setOnClickListener(v1 -> onPlayClick());

        this._seekBar = audioContainer.findViewById(R.id.feedItemMediaPlayerSeekBar);
        this._seekBar.setOnSeekBarChangeListener(this);
        // A maximum of 1000 makes progress parts per thousand of the duration, the scale used by
        // onProgressChanged and updateTime.
        this._seekBar.setMax(1000);
        this._seekBar.getThumb().setColorFilter(primaryColorInt, PorterDuff.Mode.MULTIPLY);
        this._seekBar.getProgressDrawable().setColorFilter(primaryColorInt, PorterDuff.Mode.MULTIPLY);

        // 2: top, 3: bottom, 4: before the content
        switch (_feature.getMediaDisplayType()) {
            case 2:
                v.addView(audioContainer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;

            case 3:
                v.addView(audioContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;

            case 4:
                ViewGroup parent = v.findViewById(R.id.feedItemDetailContainer);
                parent.addView(audioContainer, parent.indexOfChild(parent.findViewById(R.id.feedItemDetailContent)), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
	}
	
    /**
     * A selected play button means playing, so the tap stops playback; otherwise it either starts
     * this entry's file or resumes a paused stream.
     */
    private void onPlayClick() {
		if (audioManager != null && this._linkUri != null) {
            if (this._playButton.isSelected()) {
            	audioManager.stop();
            } else {
				if (!this._isMediaInitialized) {
                    _isMediaInitialized = true;
					// Starting from scratch resumes at the last seen position once STATE_PLAYING
					// arrives.
					_restartPosition = _lastPosition;

					String title;
					XmlTagSettings titleTag = this._feature.getTitleTag();
					if (titleTag != null && titleTag.isHtml) {
						// HTML titles are reduced to plain text for the player and broadcast.
						title = Html.fromHtml(this._feedItem.getTitle()).toString();
					} else {
						title = this._feedItem.getTitle();
					}

					String image;
					// An entry without its own image falls back to the feed's default image.
					if (TextUtils.isEmpty(this._feedItem.getImageLink())) {
						image = _feature.getDefaultImage();
					} else {
						image = this._feedItem.getImageLink();
					}

                    audioManager.playFile(
                    	Uri.parse(this._linkUri),
						title,
						image
					);

                    // Passes the fragment class name and its arguments together with the title and
                    // image to the now-playing broadcast.
                    NowPlayingBroadcast.sendNowPlayingBroadcast(
                    	getActivity(),
						_feature,
						RssFeedItemFragment.class.getName(),
						getArguments(),
						title,
						title,
						image
					);

				} else {
                    audioManager.play();
				}
			}
		}
    }

	/**
	 * Restores this page's player state when it reconnects to a stream that is already running for
	 * the same link.
	 */
	private void checkMediaStatus() {
		if (audioManager != null && this._linkUri != null) {
			String audioUrl = audioManager.getStreamUrl();

			if (this._linkUri.equals(audioUrl)) {
				if (audioManager.isPlaying()) {
                    this._isMediaInitialized = true;
                    showPlaying(audioManager.isBuffering());

				} else {
                    // A paused stream still counts as initialized, so the next play tap resumes
                    // it, and updateTime shows its current position.
                    this._isMediaInitialized = audioManager.isPaused();
					showStopped();

                    if (this._isMediaInitialized) {
						updateTime();
					}
				}
			}
		}
	}

	/**
	 * While loading, the spinner shows and the updater is not started; a later non-loading state
	 * starts the ticking.
	 */
	private void showPlaying(boolean isLoading) {
		this._playButton.setSelected(true);

        if (isLoading) {
			_progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
			_progress.setVisibility(View.INVISIBLE);
		}
	}

	private void showStopped() {
        _handler.removeCallbacks(_playerUpdater);

        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Converts position to parts per thousand, e.g. 30000 of 120000 gives 250, and shows the
	 * remaining time, clamped at 0 if the position passes the duration. A duration of 0 or less
	 * skips the update, avoiding division by zero.
	 */
	private void updateTime() {
		if (audioManager != null && _seekBar != null) {
			long currentPosition = audioManager.getPosition();
			_lastPosition = currentPosition;

			long duration = audioManager.getDuration();
			if (duration > 0) {
				long progress = currentPosition * 1000 / duration;
				_seekBar.setProgress((int) progress);

				long timeLeft = Math.max(duration - currentPosition, 0);
				_time.setText(Formats.formatTime(timeLeft));
			}
		}
	}

	/**
	 * A missing or hidden tag hides the view; a null text shows as empty, and HTML tags are parsed
	 * only when the tag setting says so.
	 */
	private static void initializeTextView(TextView textView, XmlTagSettings settings, String text, int textColor) {
		if (settings == null || settings.isInContent == false) {
			textView.setVisibility(View.GONE);
		} else {
			if (text == null) {
				text = "";
			}

			if (settings.isHtml) {
				textView.setText(Html.fromHtml(text));
			} else {
				textView.setText(text);
			}
			textView.setTextColor(textColor);
		}
	}

    /**
     * Uses Intent.normalizeMimeType, which lowercases the type and strips parameters so apps
     * matching on the plain type receive the intent.
     */
    private static String normalizeMimeType(String type) {
		return Intent.normalizeMimeType(type);
    }

	/**
	 * Full-screen host for web video: opaque black and swallowing all touches so the page
	 * underneath cannot be scrolled or tapped.
	 */
	private static class FullscreenLayout extends FrameLayout {
		public FullscreenLayout(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
		}

		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent evt) {
			// noop consume touch events so they don't get dispatched to the view beneath this view.
			return true;
		}
	}

	/**
	 * Handles full-screen requests from web content by placing the provided view over the whole
	 * activity window.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private View _customView;
		private CustomViewCallback _customViewCallback;

		private FullscreenLayout _fullscreenContainer;
		private int _originalOrientation;

		@Override
		public void onHideCustomView() {
			// Nothing to hide if no custom view is showing.
			if (_customView == null) {
				return;
			}

			Activity a = getActivity();
			if (a != null) {
				// Remove the custom view
				FrameLayout decorView = (FrameLayout) a.getWindow().getDecorView();
				decorView.removeView(_fullscreenContainer);

				_customView = null;

				// Call the custom view callback
				_customViewCallback.onCustomViewHidden();

				// Restore the old orientation
				a.setRequestedOrientation(_originalOrientation);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// A second request while one view is showing is answered at once as hidden, so only
			// one full-screen view exists at a time.
			if (_customView != null) {
				callback.onCustomViewHidden();
				return;
			}

			Activity activity = getActivity();
			// With no attached activity nothing is shown and _customView stays null, so a later
			// hide request is ignored.
			if (activity != null) {
				// Save the current orientation
				_originalOrientation = activity.getRequestedOrientation();

				// Add the custom view to the view hierarchy
				FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
				// The view is wrapped in FullscreenLayout and added to the decor view, covering
				// the whole window; onHideCustomView removes the same container.
				_fullscreenContainer = new FullscreenLayout(activity);
				_fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				decorView.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				_customView = view;
				_customViewCallback = callback;

				// Set the orientation to the original
				activity.setRequestedOrientation(_originalOrientation);
			}
		}
	}
}
