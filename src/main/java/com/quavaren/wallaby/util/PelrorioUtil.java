/*
 * Drives an Adman ad instance through its preload and play cycle and reports each outcome to a
 * PelrorioListener. setSettings builds the ad request, binds the voice module (and a view module
 * when allowed) and starts a preload. Adman events arrive in onAdmanEvent, which records the last
 * event type and whether a result is ready. playAd then acts on that result, or defers until the
 * next ready event. playAd reports failure until setSettings has built an instance, and onDestroy
 * releases the instance and its modules.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.Region;
import com.pelrorio.adman.Type;
import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.view.generic.DefaultAdmanView;
import com.pelrorio.adman.voice.AdmanVoice;
import com.quavaren.wallaby.data.PelrorioSettings;

import java.util.Locale;

public class PelrorioUtil implements AdmanEvent.Listener, AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = PelrorioUtil.class.getSimpleName();

    private final Context context;
    private final boolean canShowView;
    private final PelrorioListener listener;
    private Adman adman;
    private DefaultAdmanView admanView;
    private AdmanVoice admanVoice;
    /**
     * True once the current preload has ended (READY, NONE or FAILED) and playAd has not yet used
     * that result.
     */
    private boolean adLoaded;
    /**
     * Decides what playAd does with a loaded result.
     */
    private AdmanEvent.Type lastEvent;
    /**
     * Set when playAd was called before a result was ready, so the next READY, NONE or FAILED
     * event triggers playback.
     */
    private boolean playWhenLoaded;
    private PelrorioSettings settings;


    public interface PelrorioListener {
        void onPelrorioComplete(boolean success);
    }

    public PelrorioUtil(Context context, boolean canShowView, PelrorioListener listener) {
        Log.d(TAG, "created canShowView = " + canShowView);

        this.context = context;
        this.canShowView = canShowView;
        this.listener = listener;
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        Log.d(TAG, "onAdmanEvent: " + event.getType().name());

        lastEvent = event.getType();

        switch (event.getType()) {
            case STARTED:
                // Clears the flag during playback, so a playAd call now is deferred instead of
                // starting a second ad.
                adLoaded = false;
                break;
            case FAILED:
                adLoaded = true;
                break;
            case NONE:
                adLoaded = true;
                break;
            // Completion is reported as success and the next ad is preloaded. adLoaded stays false
            // until that preload reports back.
            case COMPLETED:
                if (listener != null) {
                    listener.onPelrorioComplete(true);
                }
                adman.preload();
                break;
            case READY:
                adLoaded = true;
                break;
        }

        // Deferred play: for example, playAd before READY sets playWhenLoaded. READY then sets
        // adLoaded, so playAd runs here and starts the ad.
        if (playWhenLoaded && adLoaded) {
            playWhenLoaded = false;
            playAd();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String focusName;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusName = "AUDIOFOCUS_GAIN";
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusName = "AUDIOFOCUS_LOSS";
                // Only a permanent loss stops the current ad and queues a fresh one. Transient
                // losses are just logged.
                adman.skip();
                adman.reset();
                adman.preload(); //Preload another ad
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusName = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusName = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            default:
                focusName = "";
        }

        Log.d(TAG, "onAudioFocusChange: " + focusName + " (" + focusChange + ")");
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Playback is stopped and reset before the modules are unbound. All references are then
        // cleared, so a later playAd reports failure.
        if (adman != null) {
            adman.skip();
            adman.reset();
            adman.unbindModule(admanVoice);
            if (admanView != null) {
                admanView.close();
                adman.unbindModule(admanView);
                admanView = null;
            }
            adman = null;
            admanVoice = null;
        }
    }

    public void playAd() {
        if (adman == null) {
            Log.d(TAG, "playAd adman = null");

            if (listener != null) {
                listener.onPelrorioComplete(false);
            }
        } else {
            Log.d(TAG, "playAd loaded = " + adLoaded);

            if (adLoaded) {
                // Consumes the result so that one preload is never played twice.
                adLoaded = false;

                switch (lastEvent) {
                    // NONE means no ad was served: the SDK is told it may show, success is
                    // reported at once, and another preload starts.
                    case NONE:
                        adman.sendCanShow();
                        if (listener != null) {
                            listener.onPelrorioComplete(true);
                        }
                        adman.preload();
                        break;
                    case READY:
                        adman.sendCanShow();
                        // Success for this path is reported later, by the COMPLETED event.
                        adman.start();
                        break;
                    case FAILED:
                        if (listener != null) {
                            // A failed preload is reported as failure and retried with a new
                            // preload.
                            listener.onPelrorioComplete(false);
                        }
                        adman.preload();
                        break;
                }
            } else {
                playWhenLoaded = true;
            }
        }
    }

    public void setSettings(PelrorioSettings settings) {
        // Equal settings keep the current instance and any ad it has already preloaded. On the
        // first call the stored settings are null, so a rebuild always happens.
        if (this.settings != null && this.settings.equals(settings)) {
            Log.d(TAG, "setSettings matched existing settings");
            return;
        } else {
            Log.d(TAG, "setSettings new settings: " + settings);
            this.settings = settings;
        }

        // Tears down the old instance and clears adLoaded, so playAd waits for the new preload.
        // The voice and view modules are kept and rebound below.
        if (adman != null) {
            adLoaded = false;

            adman.skip();
            adman.reset();
            adman.unbindModule(admanVoice);

            if (admanView != null) {
                admanView.close();
                adman.unbindModule(admanView);
            }
            adman = null;
        }

        // A missing region defaults to GLOBAL and a missing type to VOICE. The type is upper-cased
        // in the US locale to match the enum names, and unknown names make valueOf throw
        // IllegalArgumentException. On any such error adman stays null, so playAd reports failure.
        try {
            // Invalid ids fail with NumberFormatException, caught below as IllegalArgumentException
            AdmanRequest request = new AdmanRequest.Builder()
                    .setSiteId(Integer.valueOf(settings.siteId != null ? settings.siteId : "bad site id"))
                    .setPlayerId(Integer.valueOf(settings.playerId != null ? settings.playerId : "bad player id"))
                    .setRegion(Region.valueOf(settings.region != null ? settings.region : "GLOBAL"))
                    .setType(Type.valueOf(settings.adType != null ? settings.adType.toUpperCase(Locale.US) : "VOICE"))
                    .build();

            adman = new Adman(context, request);

            if (admanVoice == null) {
                admanVoice = new AdmanVoice(context);
            }
            adman.bindModule(admanVoice);

            // The view module needs an Activity, so it is bound only when the caller allowed a
            // view and the context is one.
            if (canShowView && context instanceof Activity) {
                if (admanView == null) {
                    admanView = new DefaultAdmanView((Activity) context);
                }

                adman.bindModule(admanView);
            }

            // The listener is attached before preload, so this preload's first event reaches
            // onAdmanEvent.
            adman.addListener(this);
            adman.preload();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Error created adman", e);
        }
    }
}
