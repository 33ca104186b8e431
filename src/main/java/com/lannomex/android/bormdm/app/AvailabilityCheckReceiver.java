/*
 * When the broadcast arrives, makes sure the app is initialized through AppInitializer and then
 * starts AvailabilityCheckerService with the received context.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lannomex.android.bormdm.app.services.AvailabilityCheckerService;

public class AvailabilityCheckReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppInitializer.initialize(context);
        AvailabilityCheckerService.start(context);
    }
}
