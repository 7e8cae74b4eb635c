/*
 * Full-screen player launched for a result. It either plays the intent's data URI in a VideoView
 * or, when the intent carries an ad tag, fetches and plays that tag's ad through the IMA SDK
 * inside the ad container view. Both paths end in finishWith, which sets the result and finishes:
 * RESULT_OK on completion, RESULT_CANCELED on a playback or ad error, and 1 from the optional text
 * button. The AdsManager is kept in a field so onDestroy can release it.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.talvetix.webactivity.R;

/**
 * Plays the intent's video full screen and returns RESULT_OK when it ends. With a
 * "com.talvetix.BUTTON_TEXT" extra it shows a button with that text, whose click returns result 1.
 * An intent from createDfpVideoIntent plays the DFP ad for its tag through the IMA SDK instead.
 */
public class VideoPlayerActivity extends Activity {
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    private static final String EXTRA_BUTTON_TEXT = "com.talvetix.BUTTON_TEXT";
    private static final String EXTRA_DFP_TAG = "com.talvetix.DFP_TAG";

    private AdsManager adsManager;

    public static Intent createDfpVideoIntent(Context context, String tag) {
        return new Intent(context, VideoPlayerActivity.class).putExtra(EXTRA_DFP_TAG, tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        String buttonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
        Button button = findViewById(R.id.videoButton);
        if (buttonText != null) {
            button.setText(buttonText);
            button.setVisibility(View.VISIBLE);
            // 1 equals Activity.RESULT_FIRST_USER, so the caller can tell a button press from
            // RESULT_OK (-1) and RESULT_CANCELED (0).
            button.setOnClickListener(v -> finishWith(1));
        } else {
            button.setVisibility(View.GONE);
        }

        // hasExtra decides, not a null check. An intent whose tag extra was put as null still
        // takes the ad path and passes null as the tag.
        if (getIntent().hasExtra(EXTRA_DFP_TAG)) {
            playDfpAd(getIntent().getStringExtra(EXTRA_DFP_TAG));
        } else {
            VideoView video = findViewById(R.id.videoView);
            video.setOnCompletionListener(player -> finishWith(RESULT_OK));
            video.setOnErrorListener((player, what, extra) -> {
                Log.e(TAG, "Error playing " + getIntent().getData() + ": " + what + "/" + extra);
                Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_LONG).show();
                finishWith(RESULT_CANCELED);
                // Returning true marks the error as handled, so the VideoView neither shows its
                // own error dialog nor calls the completion listener, which would finish a second
                // time with RESULT_OK.
                return true;
            });
            video.setVideoURI(getIntent().getData());
            video.start();
        }
    }

    private void playDfpAd(String tag) {
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        AdDisplayContainer container = factory.createAdDisplayContainer();
        container.setAdContainer(findViewById(R.id.videoAdUiContainer));

        AdsLoader adsLoader = factory.createAdsLoader(this);
        adsLoader.addAdErrorListener(event -> {
            Toast.makeText(this, R.string.video_player_error_during_playback, Toast.LENGTH_LONG).show();
            finishWith(RESULT_CANCELED);
        });
        adsLoader.addAdsLoadedListener(loaded -> {
            // Stored in the field both for the event listener below and so onDestroy can destroy
            // it.
            adsManager = loaded.getAdsManager();
            adsManager.addAdEventListener(event -> {
                if (event.getType() == AdEvent.AdEventType.LOADED) {
                    // init() below begins loading, and start() waits for the LOADED event that
                    // follows it.
                    adsManager.start();
                } else if (event.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                    finishWith(RESULT_OK);
                }
            });
            adsManager.init();
        });

        AdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(tag);
        request.setAdDisplayContainer(container);
        adsLoader.requestAds(request);
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (adsManager != null) {
            adsManager.destroy();
        }
        super.onDestroy();
    }
}
