/*
 * Immutable value read from one JSON stream entry: addresses for two codecs at two bandwidths,
 * display data, and metadata settings. Absent string keys read as null rather than an empty
 * string; absent numbers and booleans read as 0 and false. Only an entry with a nested station
 * object gets TritonValues, and isTritonStream is true exactly then, so getTritonValues returns
 * null for every other stream.
 */
package com.quavaren.wallaby.data;

import org.json.JSONObject;

/**
 * A live stream of the station: its addresses in high and low bandwidth (MP3 and AAC), or a Triton
 * station, with its image and how its ICY metadata reads.
 */
public class Stream {
    /** A Triton station: its broadcaster and call sign, which is also its mount. */
    public static class TritonValues {
        public final String broadcasterId;
        public final String callSign;

        /**
         * Missing keys here read as empty strings, not null, unlike the outer class's optional
         * fields.
         */
        public TritonValues(JSONObject json) {
            broadcasterId = json.optString("broadcasterId");
            callSign = json.optString("callSign");
        }
    }

    private final int id;
    private final String name;
    private final String url;
    private final String aacUrl;
    private final String urlLowBandwidth;
    private final String aacUrlLowBandwidth;
    private final String imageLink;
    private final String metadataDelimiter;
    private final boolean artistFirst;
    private final String tuneGenieLink;
    private final boolean hasAlbumArt;
    private final TritonValues tritonValues;

    public Stream(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        // The null fallback keeps an absent link distinguishable from an empty one, so callers of
        // these getters must check for null.
        url = json.optString("url", null);
        aacUrl = json.optString("aacUrl", null);
        urlLowBandwidth = json.optString("urlLowBandwidth", null);
        aacUrlLowBandwidth = json.optString("aacUrlLowBandwidth", null);
        imageLink = json.optString("imageLink", null);
        metadataDelimiter = json.optString("metadataDelimiter", null);
        artistFirst = json.optBoolean("artistFirst");
        tuneGenieLink = json.optString("tuneGenieLink", null);
        hasAlbumArt = json.optBoolean("hasAlbumArt");
        // optJSONObject returns null when the key is absent or holds something other than an
        // object, so a string value here also leaves tritonValues null.
        JSONObject triton = json.optJSONObject("triton");
        tritonValues = triton != null ? new TritonValues(triton) : null;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getAacUrl() {
        return aacUrl;
    }

    public String getUrlLowBandwidth() {
        return urlLowBandwidth;
    }

    public String getAacUrlLowBandwidth() {
        return aacUrlLowBandwidth;
    }

    public String getImageLink() {
        return imageLink;
    }

    public String getMetadataDelimiter() {
        return metadataDelimiter;
    }

    public boolean isArtistFirst() {
        return artistFirst;
    }

    public String getTuneGenieLink() {
        return tuneGenieLink;
    }

    public boolean isHasAlbumArt() {
        return hasAlbumArt;
    }

    public boolean isTritonStream() {
        return tritonValues != null;
    }

    public TritonValues getTritonValues() {
        return tritonValues;
    }
}
