package com.quavaren.wallaby.data;

import org.json.JSONObject;

/**
 * The start-up splash ad of the app config: an AdMob interstitial ("interstitial", adUnit), a DFP
 * video ("dfp", link is its ad tag) or the station's own ad ("quavaren": a video with an optional
 * web link button, or an image closed after timeout seconds).
 */
public class SplashAdSettings {
    private final String type;
    private final String adUnit;
    private final String link;
    private final String videoLink;
    private final String webLink;
    private final String webLinkText;
    private final String imageLink;
    private final int timeout;

    public SplashAdSettings(JSONObject json) {
        // A missing type matches no kind, so all three is-methods return false. Types compare
        // case-sensitively.
        type = json.optString("type");
        // Every missing link or text reads as null, not as an empty string.
        adUnit = json.optString("adUnit", null);
        link = json.optString("link", null);
        videoLink = json.optString("videoLink", null);
        webLink = json.optString("webLink", null);
        webLinkText = json.optString("webLinkText", null);
        imageLink = json.optString("imageLink", null);
        // A missing or non-numeric timeout reads as 0, which means the image never closes by
        // itself.
        timeout = json.optInt("timeout");
    }

    public boolean isInterstitial() {
        return "interstitial".equals(type);
    }

    public boolean isDfp() {
        return "dfp".equals(type);
    }

    public boolean isQuavaren() {
        return "quavaren".equals(type);
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getLink() {
        return link;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public String getWebLink() {
        return webLink;
    }

    public String getWebLinkText() {
        return webLinkText;
    }

    public String getImageLink() {
        return imageLink;
    }

    /** @return seconds before the image ad closes by itself, 0 for never */
    public int getTimeout() {
        return timeout;
    }
}
