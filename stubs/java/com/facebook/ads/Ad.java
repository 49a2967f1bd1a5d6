// Stand-in for Facebook Audience Network's ad type (see NativeAd).
package com.facebook.ads;

public interface Ad {
    void destroy();
}
