package com.quavaren.wallaby.feature;

import org.json.JSONObject;

/**
 * A SoundCloud feature, with the app's SoundCloud client ID.
 */
public class SoundCloud extends Feature {
    private final String clientId;

    public SoundCloud(JSONObject json) {
        super(json);
        // A missing clientId reads as an empty string, not null.
        clientId = json.optString("clientId");
    }

    public String getClientId() {
        return clientId;
    }
}
