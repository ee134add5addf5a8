// Stand-in for the ads SDK's interstitial (no ad network here): loadAd makes it loaded, and
// show() closes it at once through its AdListener.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) { }

    public void setAdUnitId(String id) { }

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) { loaded = true; }

    public boolean isLoaded() { return loaded; }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}
