package com.quavaren.wallaby.data;

import android.net.Uri;

import org.json.JSONObject;

/**
 * A SoundCloud track: its title and stream address.
 */
public class SoundCloudTrack {
    private final String title;
    private final String streamUrl;

    public SoundCloudTrack(JSONObject json) {
        title = json.optString("title");
        streamUrl = json.optString("stream_url");
    }

    public String getTitle() {
        return title;
    }

    /**
     * @return the track's stream address with the app's client ID, which SoundCloud requires
     */
    public String getStreamUrl(String clientId) {
        // For example, ".../tracks/1/stream" with client ID "abc" gives
        // ".../tracks/1/stream?client_id=abc". Existing query parameters are kept and the value is
        // URL-encoded.
        return Uri.parse(streamUrl).buildUpon().appendQueryParameter("client_id", clientId).build().toString();
    }
}
