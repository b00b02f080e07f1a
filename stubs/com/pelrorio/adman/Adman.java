// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.Adman (not served by any registry): preload
// answers its listeners on the main thread with AdmanEvent.Type.NONE (no ad for the request), so nothing is
// ever READY to start; it plays nothing, records nothing and uses no network.
package com.pelrorio.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.module.IAdmanModule;

import java.util.ArrayList;
import java.util.List;

public class Adman {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<AdmanEvent.Listener> _listeners = new ArrayList<>();

    public Adman(Context context, AdmanRequest request) {
    }

    public void addListener(AdmanEvent.Listener listener) {
        _listeners.add(listener);
    }

    public void bindModule(IAdmanModule module) {
    }

    public void unbindModule(IAdmanModule module) {
    }

    public void preload() {
        _handler.post(() -> {
            AdmanEvent event = new AdmanEvent(AdmanEvent.Type.NONE);
            for (AdmanEvent.Listener listener : new ArrayList<>(_listeners)) {
                listener.onAdmanEvent(event);
            }
        });
    }

    // Reports the ad's chance to be shown; the stand-in has no ad server to report to
    public void sendCanShow() {
    }

    // Starts a READY ad; the stand-in never has one
    public void start() {
    }

    public void skip() {
        _handler.removeCallbacksAndMessages(null);
    }

    public void reset() {
        _handler.removeCallbacksAndMessages(null);
    }
}
