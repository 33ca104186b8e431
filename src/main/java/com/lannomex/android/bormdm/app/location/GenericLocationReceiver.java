package com.lannomex.android.bormdm.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;

import java.util.Date;

/**
 * Handles poll results for routine checks. The location is stored and logged, then initial results
 * also trigger the time-based log-send check.
 */
public class GenericLocationReceiver extends BroadcastReceiver {

	private LocationController controller;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The controller is built lazily because the Context is only available here, and it is
		// reused while this receiver instance lives.
		if (controller == null)
			controller = new LocationController(context);
		LocationResult2 result = new LocationResult2(intent.getExtras());
		controller.onLocationUpdate(result.getLocation());
		notifyLocation(result.isInitial(), context);
	}

	private void notifyLocation(boolean isInit, Context context) {
		// Only initial results reach the log-send check. Its errors are logged rather than thrown,
		// since the location has already been handled.
		if (isInit)
			try {
				AndroidHelper settings = new AndroidHelper(context);
				settings.checkLogSendTimeBased(context, new Date().getTime());
			} catch (Exception e) {
                AppLogger.warn("GenericLocationReceiver", "Unexpected error: " + e.getMessage());
            }
	}
}
