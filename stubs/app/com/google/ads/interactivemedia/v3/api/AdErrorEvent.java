// Stand-in for the Google IMA SDK (not served here): only the members this app calls.
package com.google.ads.interactivemedia.v3.api;

/** Reports that an ad could not be loaded or played. */
public final class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    AdErrorEvent() {
    }
}
