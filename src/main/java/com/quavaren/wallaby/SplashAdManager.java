/*
 * Runs a splash ad as a Google interstitial, a video in VideoPlayerActivity, or an image dialog,
 * and tells the owning activity when it ends. The active flag marks a running ad, and isActive
 * lets callers queue runnables for that moment. Every end path calls activity.onSplashAdComplete
 * and then runs and clears the queue: dialog close or tap, a result for request 2455, or an
 * interstitial dismissal or failure. webLink holds an optional link that openLink follows after an
 * image tap or a RESULT_FIRST_USER video result.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.SplashAdSettings;
import com.talvetix.activity.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class SplashAdManager implements PrerollDialogFragment.PrerollDialogListener2 {
    private static final String TAG = SplashAdManager.class.getSimpleName();
    private final MainCommonActivity activity;
    /**
     * Queued in isActive while an ad runs; end paths run them in order and then clear the list, so
     * each runs once.
     */
    private final List<Runnable> onCompleteRunnables = new ArrayList<>(3);
    /**
     * Set by each show method and reset by the end paths; isActive reads it.
     */
    private boolean active;
    private PrerollDialogFragment prerollDialogFragment;
    /**
     * Main-looper handler for the image timeout and for deferring completion out of dialog
     * callbacks.
     */
    private final Handler handler;
    /**
     * Last loaded interstitial, cleared on dismissal or failure; it is compared with the requested
     * ad unit to skip a repeat load.
     */
    private InterstitialAd interstitialAd;
    /**
     * Link shown with the ad; both show paths overwrite it, so a stale link from an earlier ad is
     * not reused.
     */
    private String webLink;

    SplashAdManager(MainCommonActivity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onPrerollDialogClosed() {
        // Cancels the pending timeout so it cannot act on a dialog that is already gone;
        // completion is posted rather than run inline, so it runs after this callback returns.
        handler.removeCallbacks(dismissRunnable);
        prerollDialogFragment = null;
        handler.post(() -> {
            active = false;
            activity.onSplashAdComplete();
            for (Runnable runnable : onCompleteRunnables) {
                runnable.run();
            }
            onCompleteRunnables.clear();
        });
    }

    @Override
    public void onImageClicked() {
        handler.removeCallbacks(dismissRunnable);
        prerollDialogFragment = null;
        handler.post(() -> {
            active = false;
            activity.onSplashAdComplete();
            for (Runnable runnable : onCompleteRunnables) {
                runnable.run();
            }
            onCompleteRunnables.clear();
        });
        // The link opens at once, before the posted completion runs.
        if (webLink != null) {
            openLink(webLink);
            webLink = null;
        }
    }

    /**
     * Only a true result queues onComplete (null is skipped); a caller getting false must carry on
     * itself.
     */
    boolean isActive(Runnable onComplete) {
        if (active) {
            if (onComplete != null) {
                onCompleteRunnables.add(onComplete);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks interstitial, then DFP, then Quavaren, starting the first enabled one and returning
     * true; false means nothing started and no completion will come.
     */
    boolean showSplashAd(AppConfig.Settings settings, boolean allowImage) {
        final SplashAdSettings splashAdSettings = settings.splashAd;
        if (splashAdSettings.isInterstitial()) {
            showInterstitialAd(splashAdSettings.getAdUnit());
            return true;
        } else if (splashAdSettings.isDfp()) {
            showDfpAd(splashAdSettings.getLink());
            return true;
        } else if (splashAdSettings.isQuavaren()){
            // Settings hold hex without '#', e.g. "FF0000" becomes "#FF0000", opaque red; a
            // malformed value makes Color.parseColor throw IllegalArgumentException.
            final int backgroundColor = Color.parseColor("#" + settings.mainColor);
            final int textColor = Color.parseColor("#" + settings.mainText);
            showQuavarenAd(splashAdSettings, backgroundColor, textColor, allowImage);
            return true;
        }
        return false;
    }

    void onActivityResult(int request, int result) {
        // Both video paths use 2455; any result ends the ad, and only RESULT_FIRST_USER with a
        // saved link opens that link first.
        if (request == 2455) {
            Log.d(TAG, "back from video with result " + result);
            if (result == Activity.RESULT_FIRST_USER && webLink != null) {
                openLink(webLink);
                webLink = null;
            }
            active = false;
            activity.onSplashAdComplete();
            for (Runnable runnable : onCompleteRunnables) {
                runnable.run();
            }
            onCompleteRunnables.clear();
        }
    }

    /**
     * A non-empty video link wins over the image; the image dialog is shown only when allowImage
     * is true.
     */
    private void showQuavarenAd(SplashAdSettings adSettings, int backgroundColor, int textColor, boolean allowImage) {
        active = true;
        if (adSettings.getVideoLink() != null && !adSettings.getVideoLink().isEmpty()) {
            if (adSettings.getWebLink() != null && !adSettings.getWebLink().isEmpty()) {
                webLink = adSettings.getWebLink();
                // The button text extra is added only when there is a web link for it to open.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adSettings.getVideoLink()), activity, VideoPlayerActivity.class)
                        .putExtra("com.talvetix.BUTTON_TEXT", adSettings.getWebLinkText());
                activity.startActivityForResult(intent, 2455);
            } else {
                webLink = null;
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adSettings.getVideoLink()), activity, VideoPlayerActivity.class);
                activity.startActivityForResult(intent, 2455);
            }
        } else if (adSettings.getImageLink() != null && !adSettings.getImageLink().isEmpty() && allowImage) {
            // The earlier dialog is dismissed before its reference is replaced, so it does not
            // stay on screen untracked.
            if (prerollDialogFragment != null) {
                prerollDialogFragment.dismissAllowingStateLoss();
            }
            if (adSettings.getWebLink() != null && !adSettings.getWebLink().isEmpty()) {
                webLink = adSettings.getWebLink();
            } else {
                webLink = null;
            }
            prerollDialogFragment = PrerollDialogFragment.newInstance(adSettings.getImageLink(), true, backgroundColor, textColor);
            prerollDialogFragment.setListener(this);
            prerollDialogFragment.show(activity.getSupportFragmentManager(), "splash ad");
            // Timeout is in seconds, e.g. 5 gives 5000 ms; 0 or less leaves the dialog until
            // closed or tapped, and the long multiply avoids int overflow.
            if (adSettings.getTimeout() > 0) {
                handler.postDelayed(dismissRunnable, adSettings.getTimeout() * 1000L);
            }
        }
    }

    private void showDfpAd(String link) {
        active = true;
        // A DFP video carries no web link, so a RESULT_FIRST_USER return opens nothing.
        webLink = null;
        activity.startActivityForResult(VideoPlayerActivity.createDfpVideoIntent(activity, link), 2455);
    }

    private void showInterstitialAd(String adUnit) {
        active = true;

        // For the same ad unit as an ad still held, no new load starts; active stays true and
        // completion waits on that ad's own callbacks.
        if (interstitialAd != null && adUnit.equals(interstitialAd.getAdUnitId())) {
            // ignore reload
            return;
        }

        InterstitialAd.load(activity, adUnit, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                Log.d(TAG, "onAdLoaded");
                // Kept so a repeat call for this unit is skipped while the ad shows.
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.d(TAG, "onAdFailedToShowFullScreenContent: " + adError.getCode() + " - " + adError.getMessage());
                        interstitialAd = null;
                        active = false;
                        activity.onSplashAdComplete();
                        for (Runnable runnable : onCompleteRunnables) {
                            runnable.run();
                        }
                        onCompleteRunnables.clear();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d(TAG, "onAdShowedFullScreenContent");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d(TAG, "onAdDismissedFullScreenContent");
                        interstitialAd = null;
                        active = false;
                        activity.onSplashAdComplete();
                        for (Runnable runnable : onCompleteRunnables) {
                            runnable.run();
                        }
                        onCompleteRunnables.clear();
                    }
                });
                // The ad is shown as soon as it loads.
                ad.show(activity);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failed load ends the splash straight away, so queued callers are not left
                // waiting.
                Log.d(TAG, "onAdFailedToLoad: " + loadAdError.getCode() + " - " + loadAdError.getMessage());
                interstitialAd = null;
                active = false;
                activity.onSplashAdComplete();
                for (Runnable runnable : onCompleteRunnables) {
                    runnable.run();
                }
                onCompleteRunnables.clear();
            }
        });
    }

    /**
     * Timeout action: dismisses the tracked dialog and drops the reference; it runs no completion
     * itself.
     */
    private final Runnable dismissRunnable = () -> {
        if (prerollDialogFragment != null) {
            prerollDialogFragment.dismiss();
            prerollDialogFragment = null;
        }
    };

    /**
     * Routes a link by kind: mailto becomes an email send, tel opens the dialer, video-typed URLs
     * play in VideoPlayerActivity, audio-typed ones go to a viewer with the normalized type, and
     * anything else opens with ACTION_VIEW. A missing handler app is ignored in every branch
     * except video.
     */
    private void openLink(@NonNull String link) {
        if (MailTo.isMailTo(link)) {
            MailTo mt = MailTo.parse(link);
            Intent i = new Intent(Intent.ACTION_SEND);
            if (mt.getTo() != null) {
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            }
            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            if (mt.getCc() != null) {
                i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
            }
            // The message/rfc822 type keeps the chooser to email apps.
            i.setType("message/rfc822");

            try {
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException ignored) { }
        } else if (link.startsWith("tel:")) {
            // Launch dialer, ignoring devices without one
            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
            try {
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException ignored) { }

        } else {
            // The type is guessed from the URL extension, e.g. ".../clip.mp4" gives "mp4" and then
            // "video/mp4"; an unknown extension gives null and falls through to the generic
            // viewer.
            final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(link);
            final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            final String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

            if (mimeType != null) {
                if (mimeType.startsWith("video/")) {
                    Intent intent = new Intent(activity, VideoPlayerActivity.class);
                    intent.setData(Uri.parse(link));
                    activity.startActivity(intent);
                    return;
                } else if (mimeType.startsWith("audio/")) {
                    // Launch media player app, ignoring devices without one
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(link), Intent.normalizeMimeType(mimeType));
                    try {
                        activity.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException ignored) { }
                    return;
                }
            }

            // Reached for links with no known type, and for types that are neither video nor
            // audio.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

            try {
                activity.startActivity(i);
            } catch (android.content.ActivityNotFoundException ignored) { }
        }
    }
}
