// Stand-in for the Facebook SDK's app invite dialog: showing it sends no invite anywhere.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public void show(AppInviteContent content) {
    }
}
