// Stand-in for the Google IMA SDK (not served here): only the members this app calls.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

/** Where the ad's own UI goes; the stand-in draws nothing into it. */
public final class AdDisplayContainer {
    ViewGroup adContainer;

    AdDisplayContainer() {
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }
}
