package com.lannomex.android.bormdm.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.PrefManager;

/**
 * After the user unlocks the device, reminds them to sign in while the agent has no credentials.
 * The reminder (notification 76) is cancelled when enrollment succeeds.
 */
public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidHelper helper = new AndroidHelper(context);
        if (!helper.isActive()) {
            return;
        }
        PrefManager prefs = new PrefManager(context);
        if (!prefs.hasCredentials() && !prefs.isParentOfWorkProfile()) {
            helper.showRemindLoginNotification();
        }
    }
}
