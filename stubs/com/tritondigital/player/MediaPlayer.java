// Stand-in for the Triton Digital SDK's com.tritondigital.player.MediaPlayer (not served on Maven Central): the
// base of TritonPlayer. It keeps the player state and reports every change to the OnStateChangedListener.
// No stream is played and no error occurs; a cue point (the stream's sideband metadata) is reported only when a
// test hands one to receiveCuePoint.
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_RELEASED = 204;
    public static final int STATE_STOPPED = 205;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer mp, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer mp, int state);
    }

    private OnStateChangedListener _stateChangedListener;
    private OnCuePointReceivedListener _cuePointReceivedListener;
    private int _state = STATE_STOPPED;

    public static String debugErrorToStr(int errorCode) {
        return "Unknown error " + errorCode;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _cuePointReceivedListener = listener;
    }

    /** Stand-in only: reports a cue point (cue_type, ad_type, custom_scast_1, ...) as the playing stream would. */
    public void receiveCuePoint(Bundle cuePoint) {
        if (_cuePointReceivedListener != null && _state == STATE_PLAYING) {
            _cuePointReceivedListener.onCuePointReceived(this, cuePoint);
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _stateChangedListener = listener;
    }

    public int getState() {
        return _state;
    }

    public int getErrorCode() {
        return 0;
    }

    /**
     * @return the duration in milliseconds, -1 for a live stream
     */
    public int getDuration() {
        return -1;
    }

    protected void setState(int state) {
        if (_state != state) {
            _state = state;
            if (_stateChangedListener != null) {
                _stateChangedListener.onStateChanged(this, state);
            }
        }
    }
}
