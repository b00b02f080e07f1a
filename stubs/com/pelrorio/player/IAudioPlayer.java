// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.player.IAudioPlayer (not served by any registry): the
// player interface that the app's SilencePlayer and VideoPlayer implement.
package com.pelrorio.player;

public interface IAudioPlayer {
    enum State {
        PREPARE, READY, PLAYING, PAUSED, STOPPED, ERROR
    }

    interface StateListener {
        void onStateChange(State state);
    }

    interface ProgressListener {
        void onProgressChange(int position, int duration);
    }

    interface CompleteListener {
        void onComplete();
    }

    void setVolume(float amount);

    void setDispatchEnabled(boolean enable);

    State getState();

    int getPosition();

    int getDuration();

    void pause();

    void resume();

    void rewind();

    void stop();

    void dispose();
}
