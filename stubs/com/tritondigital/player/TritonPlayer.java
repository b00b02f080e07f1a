// Stand-in for the Triton Digital SDK's com.tritondigital.player.TritonPlayer (not served on Maven Central):
// plays nothing, but goes through the states a station player would: play() -> connecting, then playing on
// the main thread; stop() -> stopped; release() -> released.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TritonPlayer extends MediaPlayer {

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _connectedRunnable = () -> setState(STATE_PLAYING);

    public TritonPlayer(Context context, Bundle settings) {
    }

    public void play() {
        if (getState() != STATE_RELEASED && getState() != STATE_PLAYING) {
            setState(STATE_CONNECTING);
            _handler.post(_connectedRunnable);
        }
    }

    public void stop() {
        _handler.removeCallbacks(_connectedRunnable);
        if (getState() != STATE_RELEASED) {
            setState(STATE_STOPPED);
        }
    }

    public void release() {
        _handler.removeCallbacks(_connectedRunnable);
        setState(STATE_RELEASED);
    }
}
