// Stand-in for the Triton Digital SDK's com.tritondigital.player.CuePointHistory (not served on Maven Central):
// the history of a mount's cue points. Without the Triton servers there is no history: request() answers on the
// main thread through CuePointHistoryListener.onCuePointHistoryReceived with an empty list.
package com.tritondigital.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class CuePointHistory {

    public interface CuePointHistoryListener {
        void onCuePointHistoryReceived(CuePointHistory cuePointHistory, List<Bundle> itemList);

        void onCuePointHistoryFailed(CuePointHistory cuePointHistory, int errorCode);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final Runnable _responseRunnable = this::onResponse;
    private CuePointHistoryListener _listener;

    public static String debugErrorToStr(int errorCode) {
        return "Unknown error " + errorCode;
    }

    public void setListener(CuePointHistoryListener listener) {
        _listener = listener;
    }

    public void setCueTypeFilter(String cueTypeFilter) {
    }

    public void setMaxItems(int maxItems) {
    }

    public void setMount(String mount) {
    }

    public void request() {
        _handler.removeCallbacks(_responseRunnable);
        _handler.post(_responseRunnable);
    }

    public void cancelRequest() {
        _handler.removeCallbacks(_responseRunnable);
    }

    private void onResponse() {
        if (_listener != null) {
            _listener.onCuePointHistoryReceived(this, Collections.emptyList());
        }
    }
}
