// Stand-in for the MoPub interstitial (see MoPubView): ready once loaded; showing it only uses it up.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void load() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) return false;
        ready = false;
        return true;
    }

    public void destroy() {
        ready = false;
    }
}
