// Stand-in for Facebook Audience Network's "ad choices" badge (see NativeAd): a small grey mark.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd ad) {
        this(context, ad, false);
    }

    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
        setBackgroundColor(Color.GRAY);
    }
}
