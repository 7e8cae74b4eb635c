/*
 * Shows the splash ad chosen by the app config, which is an AdMob interstitial, a DFP video, or a
 * quavaren ad made of a video, optionally followed by a link, or an image dialog, and tells
 * MainActivity when it ends. The active flag is set while an ad shows, and isActive lets callers
 * queue Runnables that run once, after activity.onSplashAdComplete(), when it ends. The end
 * arrives through onActivityResult with request code 2455 for videos, the interstitial listener's
 * closed or failed callback, or onPrerollDialogClosed for the image dialog, which a timeout on the
 * handler can also dismiss. The host must forward onActivityResult here.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.SplashAdSettings;
import com.talvetix.activity.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class SplashAdManager implements PrerollDialogFragment.PrerollDialogListener {
    private final static String TAG = SplashAdManager.class.getSimpleName();

    private final MainActivity activity;

    /**
     * Kept between calls so a repeat with the same unit id reuses the ad object and its listener.
     */
    private InterstitialAd interstitialAd;
    private PrerollDialogFragment prerollDialogFragment;
    
    /**
     * Callbacks are queued while an ad is active, run once when it completes, then cleared.
     */
    private List<Runnable> onCompleteRunnables = new ArrayList<>(3);

    /**
     * Created in the constructor, so it posts to the looper of the thread that built this manager;
     * it carries the dialog timeout and the deferred close handling.
     */
    private final Handler handler;
    
    /**
     * Dismisses the image dialog when its timeout expires; dismissAllowingStateLoss does not throw
     * if the activity state was already saved.
     */
    private final Runnable dismissRunnable = () -> {
        if (prerollDialogFragment != null) {
            prerollDialogFragment.dismissAllowingStateLoss();
            prerollDialogFragment = null;
        }
    };

    private boolean active;
    private String webLink;

    SplashAdManager(MainActivity activity) {
        this.activity = activity;
        handler = new Handler();
    }

    @Override
    public void onPrerollDialogClosed() {
        // Cancels a pending timeout so it cannot dismiss a later dialog; the completion work is
        // posted and runs after this callback returns.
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

    /**
     * Queues onComplete only while an ad is active and returns true; when inactive the Runnable is
     * neither stored nor run here, so the caller must run its work itself.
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
     * Returns false when the config names no known ad type, or a quavaren ad with nothing to show,
     * so the caller goes on without waiting.
     */
    boolean showSplashAd(AppConfig.Settings settings, boolean dialogReady) {
        // The order of checks decides precedence if the settings mark more than one ad type.
        SplashAdSettings ad = settings.splashAd;
        if (ad.isInterstitial()) {
            showInterstitialAd(ad.getAdUnit());
            return true;
        } else if (ad.isDfp()) {
            showDfpAd(ad.getLink());
            return true;
        } else if (ad.isQuavaren()) {
            // The colours are stored without the leading '#', for example FF0000; Color.parseColor
            // throws IllegalArgumentException on a malformed value.
            showQuavarenAd(ad, Color.parseColor("#" + settings.mainColor), Color.parseColor("#" + settings.mainText), dialogReady);
            // showQuavarenAd resets active to false when it has neither a video nor an image it
            // may show, so this returns false in that case.
            return active;
        }
        return false;
    }

    void onActivityResult(int requestCode, int resultCode) {
        // 2455 is the request code used for every video ad started here.
        if (requestCode == 2455) {
            Log.d(TAG, "back from video with result " + resultCode);
            // The stored link opens only when the player returns 1, and it is cleared so it opens
            // once.
            if (resultCode == 1 && webLink != null) {
                openLink(webLink);
                webLink = null;
            }

            // The ad counts as finished whatever the result code is.
            active = false;
            activity.onSplashAdComplete();
            for (Runnable runnable : onCompleteRunnables) {
                runnable.run();
            }
            onCompleteRunnables.clear();
        }
    }

    private void showQuavarenAd(SplashAdSettings data, int background, int buttonText, boolean dialogReady) {
        active = true;
        // A video link takes precedence over an image link.
        if (data.getVideoLink() != null && !data.getVideoLink().isEmpty()) {
            if (data.getWebLink() != null && !data.getWebLink().isEmpty()) {
                // Saved so onActivityResult can open it after the video; the button text goes to
                // the player as an extra.
                webLink = data.getWebLink();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getVideoLink()), activity, VideoPlayerActivity.class)
                        .putExtra("com.talvetix.BUTTON_TEXT", data.getWebLinkText());
                activity.startActivityForResult(intent, 2455);
            } else {
                // Cleared so a link from an earlier ad is not opened after this video.
                webLink = null;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getVideoLink()), activity, VideoPlayerActivity.class);
                activity.startActivityForResult(intent, 2455);
            }
        } else if (data.getImageLink() != null && !data.getImageLink().isEmpty() && dialogReady) {
            // Any dialog still showing is replaced.
            if (prerollDialogFragment != null) {
                prerollDialogFragment.dismissAllowingStateLoss();
            }
            prerollDialogFragment = PrerollDialogFragment.newInstance(data.getImageLink(), true, background, buttonText);
            prerollDialogFragment.setListener(this);
            prerollDialogFragment.show(activity.getSupportFragmentManager(), "splash ad");

            if (data.getTimeout() > 0) {
                // The timeout is in seconds, for example 5 becomes 5000 ms; the 1000L makes the
                // multiplication long.
                handler.postDelayed(dismissRunnable, data.getTimeout() * 1000L);
            }
        } else {
            // Nothing was shown, so no completion callback follows and queued Runnables are not
            // run here.
            active = false;
        }
    }
    
    private void showDfpAd(String tag) {
        active = true;
        // DFP videos carry no link, so a link left by an earlier ad is cleared.
        webLink = null;
        activity.startActivityForResult(VideoPlayerActivity.createDfpVideoIntent(activity, tag), 2455);
    }

    private void showInterstitialAd(String unitId) {
        active = true;

        // A new InterstitialAd and listener are built only on the first call or when the unit id
        // changes; the listener shows the ad as soon as it loads and treats close or load failure
        // as the end.
        if (interstitialAd == null || !unitId.equals(interstitialAd.getAdUnitId())) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded");
                    interstitialAd.show();
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    Log.d(TAG, "onAdFailedToLoad: " + error);
                    active = false;
                    activity.onSplashAdComplete();
                    for (Runnable runnable : onCompleteRunnables) {
                        runnable.run();
                    }
                    onCompleteRunnables.clear();
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "onAdClosed");
                    active = false;
                    activity.onSplashAdComplete();
                    for (Runnable runnable : onCompleteRunnables) {
                        runnable.run();
                    }
                    onCompleteRunnables.clear();
                }
            });

            interstitialAd.setAdUnitId(unitId);
        }
        // A fresh request is loaded on every call, even when the ad object is reused.
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * mailto links become an email send with recipient, cc, subject and body, tel links open the
     * dialer, and other URLs are routed by the MIME type of their file extension. External intents
     * start only when resolveActivity finds a handler, which avoids ActivityNotFoundException; the
     * in-app video intent skips that check.
     */
    private void openLink(String url) {
        if (MailTo.isMailTo(url)) {
            MailTo mailTo = MailTo.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (mailTo.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }
            intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
            }
            // Limits resolution to apps that handle that MIME type.
            intent.setType("message/rfc822");
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } else {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // When the extension maps to no known MIME type, nothing is opened.
            if (mimeType != null) {
                if (mimeType.startsWith("video/")) {
                    Intent intent = new Intent(activity, VideoPlayerActivity.class);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                } else if (mimeType.startsWith("audio/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // normalizeMimeType lowercases the type and drops any parameters.
                    intent.setDataAndType(Uri.parse(url), Intent.normalizeMimeType(mimeType));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }
}
