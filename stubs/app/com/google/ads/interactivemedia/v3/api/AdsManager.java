// Stand-in for the Google IMA SDK (not served here): only the members this app calls.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the loaded ad. The stand-in reports it loaded on init, then started, completed and all
 * ads completed on start, each on the main thread; nothing is reported once destroyed.
 */
public final class AdsManager {
    private final Handler handler;
    private final List<AdEvent.AdEventListener> listeners = new ArrayList<>();
    private boolean destroyed;

    AdsManager(Handler handler) {
        this.handler = handler;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        listeners.add(listener);
    }

    public void init() {
        report(AdEvent.AdEventType.LOADED);
    }

    /**
     * All events come at once; the real SDK spaces them over playback.
     */
    public void start() {
        report(AdEvent.AdEventType.STARTED);
        report(AdEvent.AdEventType.COMPLETED);
        report(AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    public void destroy() {
        destroyed = true;
    }

    private void report(AdEvent.AdEventType type) {
        handler.post(() -> {
            if (!destroyed) {
                AdEvent event = new AdEvent(type);
                for (AdEvent.AdEventListener listener : new ArrayList<>(listeners)) {
                    listener.onAdEvent(event);
                }
            }
        });
    }
}
