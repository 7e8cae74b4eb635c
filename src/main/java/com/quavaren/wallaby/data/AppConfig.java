package com.quavaren.wallaby.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app config, read from the JSON file that ships in the app's assets.
 */
public class AppConfig {
    public static final String ASSET = "app_config.json";

    public static class Settings {
        public final SplashAdSettings splashAd;
        /** The station's main colour, hex without '#'. */
        public final String mainColor;
        /** The colour of text on the main colour, hex without '#'. */
        public final String mainText;

        public Settings(JSONObject json) {
            JSONObject ad = json.optJSONObject("splashAd");
            // A missing splashAd becomes an empty object, so splashAd is never null and matches no
            // ad kind.
            splashAd = new SplashAdSettings(ad != null ? ad : new JSONObject());
            // The defaults give white text on black.
            mainColor = json.optString("mainColor", "000000");
            mainText = json.optString("mainText", "FFFFFF");
        }
    }

    public final Settings settings;

    public AppConfig(JSONObject json) throws JSONException {
        // "settings" is required, and its absence throws JSONException. The keys inside it are all
        // optional.
        settings = new Settings(json.getJSONObject("settings"));
    }

    public static AppConfig load(Context context) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            // The whole asset is decoded at once, so a UTF-8 character split across two buffer
            // reads still comes out whole.
            return new AppConfig(new JSONObject(out.toString("UTF-8")));
        }
    }
}
