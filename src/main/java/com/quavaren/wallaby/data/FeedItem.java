package com.quavaren.wallaby.data;

import org.json.JSONObject;

/**
 * One item of a feed: a podcast episode with its title, media link and image link.
 */
public class FeedItem {
    private final String title;
    private final String mediaLink;
    private final String imageLink;

    public FeedItem(JSONObject json) {
        // A missing title or mediaLink reads as an empty string, but a missing imageLink reads as
        // null. Callers test only imageLink for null.
        title = json.optString("title");
        mediaLink = json.optString("mediaLink");
        imageLink = json.optString("imageLink", null);
    }

    public String getTitle() {
        return title;
    }

    public String getMediaLink() {
        return mediaLink;
    }

    public String getImageLink() {
        return imageLink;
    }
}
