package com.lannomex.android.bormdm.app.receivers;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The user unlocks a device that is not signed in: the receiver the app registers at start reminds to sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPresentReceiverTest {

    @Test
    public void unlockWithoutSignInRemindsLogin() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();

        assertNotNull(shadowOf(notifications).getNotification(76));
    }
}
