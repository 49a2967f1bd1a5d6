// Stand-in for Facebook Audience Network's error (see NativeAd).
package com.facebook.ads;

public class AdError {
}
