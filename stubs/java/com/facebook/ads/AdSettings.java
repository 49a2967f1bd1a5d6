// Stand-in for Facebook Audience Network's settings (see NativeAd): there are no test devices to clear.
package com.facebook.ads;

public class AdSettings {
    public static void clearTestDevices() {
    }
}
