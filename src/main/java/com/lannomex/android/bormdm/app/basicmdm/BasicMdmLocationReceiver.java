/*
 * Turns a location broadcast into a location update request. onReceive pulls the fix and the uuid,
 * type and meta bundle out of the intent. On a new thread it then builds an InstantLocationRequest
 * with a location item from BasicMdmHelper and passes it to
 * InstantLocationClient.updateInstantLocation.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AppLogger;

/**
 * Receives each better fix from ActionLocationManager and sends it as an update (PUT keyed by uuid)
 * of the location report already sent for that uuid.
 */
public class BasicMdmLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context outlives this receiver call and is the one the background thread
        // uses.
        final Context appContext = context.getApplicationContext();
        final Location location = intent.getParcelableExtra("com.commonsware.cwac.locpoll.EXTRA_LOCATION");
        Bundle data = intent.getBundleExtra("EXTRA_DATA");
        // Without both the fix and the bundle nothing can be sent, so the broadcast is dropped
        // after a warning.
        if (location == null || data == null) {
            AppLogger.warn("BasicMdmLocationReceiver", "Location or data missing");
            return;
        }
        final String uuid = data.getString("uuid");
        final String type = data.getString("type");
        final String meta = data.getString("meta");
        // Network work cannot run on the main thread that onReceive runs on. The thread is not
        // tied to the receiver, whose call ends when onReceive returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InstantLocationRequest request = new InstantLocationRequest(uuid,
                        new BasicMdmHelper(appContext).createLocationItem(location), type, meta);
                new InstantLocationClient(appContext).updateInstantLocation(request, true);
            }
        }).start();
    }
}
