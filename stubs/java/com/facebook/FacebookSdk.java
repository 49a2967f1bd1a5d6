// Stand-in for the Facebook SDK (sign-in and sharing service, not rebuilt): initialising it only records
// the application context; nothing is sent anywhere.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
