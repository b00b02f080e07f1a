/*
 * Plays no sound and only simulates playback of a given duration. A background thread moves the
 * state from null through PREPARE to READY and starts playing if autoplay is set. While playing, a
 * Timer task adds period to position on each tick and reports progress; once position reaches
 * duration it stops the task and reports STOPPED and completion. Every state change passes through
 * changeState, which notifies the state listener.
 */
package com.pelrorio.player;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SilencePlayer implements IAudioPlayer
{
	private static final String TAG = "Adman." + SilencePlayer.class.getSimpleName();

	Timer timer;
	/**
	 * Used both as the Timer period in milliseconds and as the step added to position, so position
	 * counts elapsed milliseconds.
	 */
	private long period = 500;
	TimerTask tTask;

	IAudioPlayer.State state;
	private long duration;
	private long position;
	private boolean autoplay;

	private IAudioPlayer.StateListener stateListener;
	private IAudioPlayer.ProgressListener progressListener;
	private IAudioPlayer.CompleteListener completeListener;

    public SilencePlayer(final long duration,
                         final boolean autoplay,
                         final IAudioPlayer.StateListener stateListener,
                         final IAudioPlayer.ProgressListener progressListener,
                         final IAudioPlayer.CompleteListener completeListener) {
        this.autoplay = autoplay;

        // While state is null or PREPARE, play, pause and stop do nothing.
        state = null;
        this.duration = duration;
        position = 0;

        this.stateListener = stateListener;
        this.progressListener = progressListener;
        this.completeListener = completeListener;

        // Listeners may receive PREPARE, READY and PLAYING on this thread after the constructor
        // has returned.
        new Thread(new Runnable() {
            public void run() {
                initScheduler();
            }
        }).start();
    }

    @Override
	public void setVolume(float amount) {}

	@Override
	public void setDispatchEnabled(boolean enable) {}

    @Override
    public IAudioPlayer.State getState() {
        return state;
    }

    @Override
    public int getPosition() {
        // A long above the int range wraps when cast.
        return (int)position;
    }

    @Override
    public int getDuration() {
        return (int)duration;
    }

    public void play() {
        Log.d(TAG, "play, state: " + state);
        // Only READY or PAUSED start the timer, so a second call while PLAYING schedules no extra
        // task.
        if (state == IAudioPlayer.State.PAUSED ||
                state == IAudioPlayer.State.READY) {
            startScheduler();
            changeState(IAudioPlayer.State.PLAYING);
        }
    }

    @Override
    public void pause() {
        if (state == IAudioPlayer.State.PLAYING) {
            stopScheduler();
            changeState(IAudioPlayer.State.PAUSED);
        }
    }

    @Override
    public void resume() {
        play();
    }

    @Override
    public void rewind() {
		// Only resets position; the next tick reports the new progress.
		if (state == IAudioPlayer.State.PLAYING ||
				state == IAudioPlayer.State.PAUSED) {
			position = 0;
		}
    }

    @Override
    public void stop() {
		// Position is kept, and play will not restart from STOPPED.
		if (state == IAudioPlayer.State.PLAYING ||
                state == IAudioPlayer.State.PAUSED)	{
			stopScheduler();
			changeState(IAudioPlayer.State.STOPPED);
		}
    }

    /**
     * Runs on the Timer thread when the task sees the end.
     */
    public void complete() {
        stopScheduler();
        onCompletion();
    }

    /**
     * Method 'dispose' used only as destructor.
     * It is not recommended to call the method,
     * if an instance of the player will continue to be used.
     */
    @Override
    public void dispose() {
		// Listeners are cleared first, so the STOPPED change caused by stop is not reported.
		stateListener = null;
		progressListener = null;
		completeListener = null;

        stop();

		if (null != timer) {
			timer.purge();
			timer = null;
		}
    }

    protected void changeState(IAudioPlayer.State newState) {
		Log.d(TAG, "changeState: " + newState);
        // A repeated state is not reported, and onChangeState sees the old state before the field
        // changes.
        if (state != newState) {
            onChangeState(state, newState);
            state = newState;

            if (stateListener != null) {
				stateListener.onStateChange(newState);
			}
        }
    }

    private boolean checkValidParameter() {
    	// Example: duration 500 with period 500 fails because period must be strictly smaller;
    	// duration 3000 passes.
    	return duration > 0 && period > 0 && period < duration;
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onChangeState(IAudioPlayer.State oldState, IAudioPlayer.State newState) {
	}

    protected void onChangeProgress(int position, int duration) {
		if (progressListener != null) {
			progressListener.onProgressChange(position, duration);
		}
	}

    public void onCompletion() {
        changeState(IAudioPlayer.State.STOPPED);
		if (completeListener != null)
			completeListener.onComplete();
    }

    private void initScheduler() {
 		changeState(IAudioPlayer.State.PREPARE);
        timer = new Timer();

		changeState(IAudioPlayer.State.READY);
        if (autoplay) {
			play();
		}
    }

    private void startScheduler() {
		if (!checkValidParameter()) {
			Log.w(TAG, "duration: " + duration + "; period: " + period);
			changeState(IAudioPlayer.State.ERROR);
			return;
		}

        tTask = new TimerTask() {
            public void run() {
				// Example: duration 1200, period 500 reports 500, 1000, then 1500, and the next
				// tick completes, so the last report can pass duration by less than one period.
				if (position >= duration) {
					complete();
				} else {
					position += period;
					onChangeProgress(getPosition(), getDuration());
				}
            }
        };

        // A delay of 0 runs the first tick at once, so the first report already shows one period
        // played.
        timer.scheduleAtFixedRate(tTask, 0, period);
    }

    private void stopScheduler() {
		if (null != tTask) {
			// Position is kept, so resume continues from the same point with a fresh task.
			tTask.cancel();
			tTask = null;
		}
    }
}
