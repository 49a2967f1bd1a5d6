// Stand-in for Facebook Audience Network's native ad (ad service, not rebuilt): a plain ad made from what the
// caller gives it (its placement id), reported loaded to its listener; nothing is fetched or sent.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    public static class Image {
        public final int colour;

        public Image(int colour) {
            this.colour = colour;
        }
    }

    private final String placementId;
    private AdListener listener;
    private boolean loaded;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
        // The listener hears onAdLoaded inside loadAd itself. The Audience Network SDK calls back
        // later, after a network fetch.
        if (listener != null) listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public String getAdTitle() {
        return "Sponsored: " + placementId;
    }

    public String getAdBody() {
        return "Ad " + placementId;
    }

    public String getAdSocialContext() {
        return "";
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public Image getAdIcon() {
        return new Image(Color.rgb(255, 140, 0));
    }

    public Image getAdChoicesIcon() {
        return new Image(Color.GRAY);
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
        // Shows a plain colour instead of downloading the image.
        if (image != null && view != null) view.setImageDrawable(new android.graphics.drawable.ColorDrawable(image.colour));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        View.OnClickListener click = new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(NativeAd.this);
            }
        };
        for (View v : clickableViews) v.setOnClickListener(click);
    }

    public void destroy() {
        loaded = false;
    }
}
