package com.quavaren.wallaby.feature;

import org.json.JSONObject;

/**
 * A podcast feature: an RSS feed of audio episodes.
 */
public class AudioRssFeed extends Feature {
    /** How the feed's title tag reads. */
    public static class TitleTag {
        public final boolean isHtml;

        public TitleTag(JSONObject json) {
            isHtml = json.optBoolean("isHtml");
        }
    }

    private final TitleTag titleTag;
    private final String defaultImage;

    public AudioRssFeed(JSONObject json) {
        // The superclass reads the id.
        super(json);
        JSONObject tag = json.optJSONObject("titleTag");
        // A missing titleTag becomes an empty object, so titleTag is never null and isHtml is
        // false.
        titleTag = new TitleTag(tag != null ? tag : new JSONObject());
        // This is null when absent.
        defaultImage = json.optString("defaultImage", null);
    }

    public TitleTag getTitleTag() {
        return titleTag;
    }

    /** @return the image for episodes that have none */
    public String getDefaultImage() {
        return defaultImage;
    }
}
