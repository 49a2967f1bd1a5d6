// Stand-in for the MoPub banner (ad service, not rebuilt): a plain banner showing its ad unit id, reported
// loaded to its listener; nothing is fetched or sent.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class MoPubView extends TextView {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 140, 0));
        setTextColor(Color.BLACK);
    }

    public void setAdUnitId(String adUnitId) {
        setText("Ad " + adUnitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) listener.onBannerLoaded(this);
    }

    public void destroy() {
        listener = null;
    }
}
