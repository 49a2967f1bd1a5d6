// Stand-in for the Facebook SDK's app invite dialog: showing it records the invite on this device
// (lastShown); no invite is sent anywhere.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static AppInviteContent lastShown;

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public void show(AppInviteContent content) {
        lastShown = content;
    }
}
