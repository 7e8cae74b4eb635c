// Stand-in for the Google IMA SDK (not served here): only the members this app calls.
package com.google.ads.interactivemedia.v3.api;

/** One step in an ad's playback. */
public final class AdEvent {
    public enum AdEventType {
        LOADED,
        STARTED,
        COMPLETED,
        ALL_ADS_COMPLETED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
