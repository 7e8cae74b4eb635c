/*
 * Launch screen that paints a splash view in the colours of the bundled app config, hands that
 * config's splash ad to a SplashAdManager, and swaps the splash for the main content once the ad
 * is over. showSplashAd returning false, or a re-creation, shows the content at once. The manager
 * also needs this activity's results, forwarded from onActivityResult.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quavaren.volley.VolleyActivity;
import com.quavaren.wallaby.data.AppConfig;

import org.json.JSONException;

import java.io.IOException;

/**
 * The launcher: shows the splash view while the app config's splash ad runs, then its content.
 */
public class MainActivity extends VolleyActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    private SplashAdManager splashAdManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Created before the config loads, so onActivityResult has a manager to forward to even
        // when loading fails.
        splashAdManager = new SplashAdManager(this);

        AppConfig config;
        try {
            // A missing asset or malformed JSON skips both the colours and the ad and goes
            // straight to the content.
            config = AppConfig.load(this);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Can't read the app config: " + e.getMessage(), e);
            onSplashAdComplete();
            return;
        }
        TextView splash = findViewById(R.id.mainSplash);
        // The config stores hex without '#', so "112233" becomes "#112233". parseColor throws
        // IllegalArgumentException on text that is not a colour.
        splash.setBackgroundColor(Color.parseColor("#" + config.settings.mainColor));
        splash.setTextColor(Color.parseColor("#" + config.settings.mainText));

        // A re-created activity has shown its splash ad already.
        if (savedInstanceState != null || !splashAdManager.showSplashAd(config.settings, true)) {
            onSplashAdComplete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        splashAdManager.onActivityResult(requestCode, resultCode);
    }

    /** Called by the SplashAdManager once the splash ad has ended. */
    void onSplashAdComplete() {
        findViewById(R.id.mainSplash).setVisibility(View.GONE);
        findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
    }
}
