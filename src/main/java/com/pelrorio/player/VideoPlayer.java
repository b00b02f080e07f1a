/*
 * Plays an HLS video stream through ExoPlayer, choosing the portrait or landscape media by the
 * device's current orientation, and reports state, progress and completion to listeners. The
 * constructor builds the player and adds a listener that maps ExoPlayer's READY and ENDED states
 * onto this class's own State values. prepare, called from init or from a background thread when
 * autoplay is set and both media are present, loads the stream and enters PREPARE. play, pause,
 * rewind and stop each act only from certain states. While playing, a Timer posts progress reports
 * every 500 ms to the handler's thread, and dispose releases the player and timer on the main
 * looper.
 */
package com.pelrorio.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.pelrorio.adman.Utils;
import com.pelrorio.vast.model.VASTMedia;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements IAudioPlayer {
    private static final String TAG = "Adman." + VideoPlayer.class.getSimpleName();

    /**
     * Created once in the constructor and shared by every scheduling cycle; tTask is the current
     * repeating task, replaced by startScheduler and cancelled by stopScheduler.
     */
    Timer timer;
    /**
     * Milliseconds between progress reports while playing.
     */
    private long period = 500;
    TimerTask tTask;

    /**
     * Null until the first changeState, so the first transition, normally to PREPARE, is never
     * filtered out as a duplicate.
     */
    private IAudioPlayer.State state;

    /**
     * Offset in milliseconds applied by seekTo before each prepare; init resets it to 0.
     */
    private int position;
    private VASTMedia portrait;
    private VASTMedia landscape;
    private boolean autoplay;
    private boolean hasNext;
    private boolean needToStart = false;
    private float volume;
    private int timeoutPrepare;
    private int streamType;
    private String name;
    /**
     * Used only by prepare's error log; it stays null until setName is called.
     */
    private String tag_name;

    private IAudioPlayer.StateListener stateListener;
    private IAudioPlayer.ProgressListener progressListener;
    private IAudioPlayer.CompleteListener completeListener;

    protected Context context;
    protected ExoPlayer exoPlayer;
    private final DefaultTrackSelector mTrackSelector;
    /**
     * Bound to the looper of the thread that runs the constructor, so progress callbacks are
     * delivered on that thread.
     */
    private Handler handler;

    public VideoPlayer(final Context context,
                       final VASTMedia portrait,
                       final VASTMedia landscape,
                       final boolean hasNext,
                       final boolean autoplay,
                       int streamType,
                       final IAudioPlayer.StateListener stateListener,
                       final IAudioPlayer.ProgressListener progressListener,
                       final IAudioPlayer.CompleteListener completeListener) {
        this.context = context;
        this.autoplay = autoplay;
        this.streamType = streamType;

        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext = hasNext;

        state = null;
        volume = 1.0f;
        timeoutPrepare = 5;

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        mTrackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
        DefaultLoadControl loadControl = new DefaultLoadControl();
        // Rebuilding from the selector's own parameters keeps the default track constraints.
        mTrackSelector.setParameters(mTrackSelector.buildUponParameters());

        exoPlayer = new ExoPlayer.Builder(context)
                .setTrackSelector(mTrackSelector)
                .setLoadControl(loadControl)
                .setHandleAudioBecomingNoisy(true)
                .build();
        // Preparation must not start playback by itself; play and the autoplay branch below decide
        // when playback begins.
        exoPlayer.setPlayWhenReady(false);
        exoPlayer.setVolume(volume);

        handler = new Handler(Looper.myLooper());
        timer = new Timer();

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "onPlayerError", error);
                rewind();
                stop();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.d(TAG, "onPlaybackStateChanged playbackState " + playbackState);
                switch (playbackState) {
                    case Player.STATE_READY:
                        // READY can be reported again after seeks or rebuffering, and this check
                        // lets only the first one move to READY and trigger autoplay.
                        if (state == State.PREPARE) {
                            changeState(State.READY);
                            if (VideoPlayer.this.autoplay) {
                                play();
                            }
                        }
                        break;
                    case ExoPlayer.STATE_ENDED:
                        stop();
                        // stop changes the state only from PLAYING or PAUSED; this call covers the
                        // other states, and changeState ignores it when stop already set STOPPED.
                        changeState(IAudioPlayer.State.STOPPED);
                        if (completeListener != null)
                            completeListener.onComplete();
                        break;
                }
            }
        });

        // Runs prepare on a new thread, and only when both media exist, because getMediaUrl reads
        // the url of whichever one matches the orientation.
        new Thread(new Runnable() {
            public void run() {
                if (autoplay && null != portrait && null != landscape) {
                    prepare();
                }
            }
        }).start();
    }

    /**
     * Replaces the media and restarts from position 0, preparing whether or not autoplay is set.
     */
    public void init(VASTMedia portrait, VASTMedia landscape, boolean hasNext) {
        this.portrait = portrait;
        this.landscape = landscape;
        this.hasNext = hasNext;
        position = 0;
        prepare();
    }

    public void setName(String name) {
        this.name = name;
        // For example, the name "pre" gives TAG + ".pre", while a null or empty name gives plain
        // TAG.
        tag_name = name != null && !name.isEmpty() ? TAG + "." + name : TAG;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public int getPosition() {
        // Narrowed from ExoPlayer's long millisecond value.
        return (int)exoPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return (int)exoPlayer.getDuration();
    }

    public void setStateListener(IAudioPlayer.StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setDispatchEnabled(boolean enable) {
    }

    @Override
    public void setVolume(float amount) {
        volume = amount;
        exoPlayer.setVolume(volume);
    }

    private String getMediaUrl() {
        // The orientation is checked at call time, and the media chosen for it must not be null.
        return Utils.isPortraitOrientation(context) ? portrait.url : landscape.url;
    }

    public void play() {
        Log.d(TAG, "play, state: " + state);
        // The state is set to PLAYING before the player starts, so onChangeState sends its
        // immediate progress report first.
        if (state == State.PAUSED ||
                state == State.READY) {
            changeState(State.PLAYING);
            exoPlayer.play();
            startScheduler();
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        // The timer task is cancelled even when the state is not PLAYING.
        stopScheduler();
        if (state == State.PLAYING) {
            exoPlayer.pause();
            changeState(State.PAUSED);
        }

    }

    @Override
    public void resume() {
        Log.d(TAG, "resume");
        play();
    }

    @Override
    public void rewind() {
        Log.d(TAG, "rewind");
        if (state == State.PLAYING ||
                state == State.PAUSED) {
            exoPlayer.seekTo(0);
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop");
        stopScheduler();
        if (state == State.PLAYING ||
                state == State.PAUSED)	{
            exoPlayer.stop();
            changeState(State.STOPPED);
        }
    }

    @Override
    public void dispose() {
        Log.d(TAG, "dispose");
        // Listeners are cleared before stop, so the final STOPPED transition is not reported to
        // them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                stateListener = null;
                progressListener = null;
                completeListener = null;

                stop();

                if (null != exoPlayer) {
                    exoPlayer.release();
                    exoPlayer = null;
                }

                if (null != timer) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        });
    }

    /**
     * A repeated state is ignored; the onChangeState hook sees the old state before the field
     * changes, and the listener is told afterwards.
     */
    protected void changeState(State newState) {
        Log.d(TAG, "changeState: " + newState);
        if (state != newState) {
            onChangeState(state, newState);
            state = newState;

            if (stateListener != null) {
                stateListener.onStateChange(newState);
            }
        }
    }

    private void prepare() {
        final String url = getMediaUrl();
        Log.d(TAG, "prepare, url: " + url);
        // The state is entered before loading so the READY callback's PREPARE check can succeed;
        // only an IllegalStateException is turned into ERROR.
        changeState(IAudioPlayer.State.PREPARE);
        try {

            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            DefaultHlsExtractorFactory hlsExtractorFactory = new DefaultHlsExtractorFactory();
            // Chunkless preparation lets the player prepare from the playlist without first
            // downloading segments, and the policy allows a minimum of 3 retries per failed load.
            HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3))
                    .setExtractorFactory(hlsExtractorFactory)
                    .createMediaSource(MediaItem.fromUri(url));

            exoPlayer.setMediaSource(mediaSource);
            // The seek is queued before prepare, so playback begins at the stored offset.
            exoPlayer.seekTo(position);
            exoPlayer.prepare();
        } catch (IllegalStateException e) {
            Log.e(tag_name, "Fail to prepare mp3", e);
            changeState(IAudioPlayer.State.ERROR);
        }
    }

    /**
     * Sends one report per call; the timer supplies the repetition, and the null checks cover
     * ticks that arrive after dispose has released the player.
     */
    private void startPlayProgressUpdater() {
        Log.d(TAG, "startPlayProgressUpdater");

        if (null != exoPlayer)
        onChangeProgress((int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
        if (progressListener != null && null != exoPlayer)
            progressListener.onProgressChange((int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
    }

    /**
     * Hook for subclasses; it receives each report before the listener does.
     */
    protected void onChangeProgress(int position, int duration) {
    }

    /**
     * Entering PLAYING pushes an immediate progress report so listeners do not wait for the first
     * timer tick.
     */
    protected void onChangeState(State oldState, State newState) {
        Log.d(TAG, "state: " + newState);
        if (newState == State.PLAYING) {
            startPlayProgressUpdater();
        }
    }

    /**
     * A first delay of 0 means the first tick fires at once, then every 500 ms, so a 10 s clip
     * gets about 20 reports.
     */
    private void startScheduler() {
        if (handler == null) {
            handler = new Handler();
        }

        // Timer thread only posts; progress is read on the handler's thread
        tTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        startPlayProgressUpdater();
                    }
                });
            }
        };

        timer.scheduleAtFixedRate(tTask, 0, period);
    }

    /**
     * Only the task is cancelled; the Timer thread is kept for the next play.
     */
    private void stopScheduler() {
        if (null != tTask) {
            tTask.cancel();
            tTask = null;
        }
    }
}
