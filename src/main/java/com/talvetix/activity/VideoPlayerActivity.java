/*
 * Runs one of two separate playback paths, chosen in onCreate. With a DFP tag URL extra, it
 * requests an IMA ad and gives the video view no content. Otherwise, it plays the intent's data
 * URI directly. Both paths share the progress container, which is hidden once the media is
 * prepared or the ad has loaded, and the lifecycle callbacks pause and resume whichever path is
 * active. The field _position carries the playback offset from onPause to onResume, while
 * _adsManager stays null until the ad loader hands over a manager.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.talvetix.webactivity.R;

/**
 * Plays the video of the intent's data URI full screen and finishes with RESULT_OK when it completes.
 * With the extra {@link #EXTRA_BUTTON_TEXT} it shows a button with that text, which finishes with
 * RESULT_FIRST_USER so the caller can open its link. A DFP video ad plays through the IMA SDK in the ad UI
 * container over the video view, and finishes with RESULT_OK when it ends or fails.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener,
        AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, ContentProgressProvider {
    private static final String TAG = "VideoPlayerActivity";

    private static final String EXTRA_BUTTON_TEXT = "com.talvetix.BUTTON_TEXT";
    /**
     * The presence of this extra alone picks the ad path in onCreate, which then ignores the
     * button text and the data URI.
     */
    private static final String EXTRA_DFP_VIDEO_TAG_URL = "com.talvetix.DFP_VIDEO_TAG_URL";

    private VideoView _videoView;
    private View _progressContainer;
    /**
     * Playback offset in milliseconds, saved in onPause; zero means there is nothing to restore,
     * so onResume leaves the first start from onCreate alone.
     */
    private int _position;
    /**
     * Null until onAdsManagerLoaded runs, and always null on the plain video path, hence the null
     * checks in onResume and onPause.
     */
    private AdsManager _adsManager;

    /**
     * Intent for a DFP (Google Ad Manager) video ad from its VAST tag URL.
     */
    public static Intent createDfpVideoIntent(Context context, String videoTagUrl) {
        return new Intent(context, VideoPlayerActivity.class)
                .putExtra(EXTRA_DFP_VIDEO_TAG_URL, videoTagUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        setContentView(R.layout.activity_video_player);
        _progressContainer = findViewById(R.id.progressContainer);
        _videoView = findViewById(R.id.videoView);
        // These listeners are set before setVideoURI, so preparation, completion and errors reach
        // this activity.
        _videoView.setOnPreparedListener(this);
        _videoView.setOnCompletionListener(this);
        _videoView.setOnErrorListener(this);

        // The ad path returns early: the button keeps its layout state and the video view gets no
        // URI, so the end of the activity comes from the ad callbacks.
        if (intent.hasExtra(EXTRA_DFP_VIDEO_TAG_URL)) {
            requestDfpAd(intent.getStringExtra(EXTRA_DFP_VIDEO_TAG_URL));
            return;
        }

        Button button = findViewById(R.id.videoButton);
        String buttonText = intent.getStringExtra(EXTRA_BUTTON_TEXT);
        if (!TextUtils.isEmpty(buttonText)) {
            button.setText(buttonText);
            button.setOnClickListener(this);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        _videoView.setVideoURI(intent.getData());
        _videoView.start();
    }

    /**
     * Builds the IMA request: the ad UI is drawn in the container over the video view, errors and
     * the loaded manager come back to this activity, and the video view supplies content progress.
     * The answer arrives later in onAdsManagerLoaded or onAdError.
     */
    private void requestDfpAd(String videoTagUrl) {
        ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();
        AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(findViewById(R.id.videoAdUiContainer));
        AdsLoader adsLoader = sdkFactory.createAdsLoader(this);
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);

        AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(videoTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        request.setContentProgressProvider(this);
        adsLoader.requestAds(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_adsManager != null) {
            _adsManager.resume();
        }
        // Example: paused at 12,000 ms, the video seeks back there and starts again; a first
        // resume sees 0 and does nothing.
        if (_position > 0) {
            _videoView.seekTo(_position);
            _videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        _position = _videoView.getCurrentPosition();
        _videoView.pause();
        if (_adsManager != null) {
            _adsManager.pause();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        _progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // No result is set, so the caller receives RESULT_CANCELED rather than RESULT_OK;
        // returning true marks the error as handled, so onCompletion is not also called.
        Log.e(TAG, "playback error " + what + "/" + extra + " for " + getIntent().getData());
        Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_LONG).show();
        finish();
        return true;
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        _adsManager = event.getAdsManager();
        // Listeners are added before init so that events following it, such as LOADED, reach
        // onAdEvent.
        _adsManager.addAdErrorListener(this);
        _adsManager.addAdEventListener(this);
        _adsManager.init();
    }

    @Override
    public void onAdEvent(AdEvent event) {
        // Only the types below are acted on; any other event type is ignored.
        switch (event.getType()) {
            case LOADED:
                _progressContainer.setVisibility(View.GONE);
                _adsManager.start();
                break;
            case COMPLETED:
            case SKIPPED:
            case ALL_ADS_COMPLETED:
                // Whichever of these end events comes first destroys the manager and finishes with
                // RESULT_OK.
                _adsManager.destroy();
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onAdError(AdErrorEvent event) {
        // An ad failure is not reported to the caller, which gets RESULT_OK as if the ad had
        // played.
        Log.e(TAG, "DFP video ad error: " + event.getError().getMessage());
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public VideoProgressUpdate getContentProgress() {
        // Until the video view reports a positive duration, the SDK is told the time is not ready.
        // Example: at 5,000 ms of a 60,000 ms video, it reports 5,000 of 60,000.
        return _videoView.getDuration() > 0
                ? new VideoProgressUpdate(_videoView.getCurrentPosition(), _videoView.getDuration())
                : VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }

    @Override
    public void onClick(View view) {
        // RESULT_FIRST_USER signals the button press, so the caller can tell it apart from
        // RESULT_OK on completion.
        setResult(RESULT_FIRST_USER);
        finish();
    }
}
