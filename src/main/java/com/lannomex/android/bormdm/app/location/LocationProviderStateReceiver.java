package com.lannomex.android.bormdm.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;

public class LocationProviderStateReceiver extends BroadcastReceiver {

	private LocationAdministrator administrator;
	private LocationManager locationManager;
	private PrefManager prefs;
	private AndroidHelper settings;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// This runs before the action check, so every broadcast resets the always-running service
		// check, whatever its action.
		resetLocationCheck(context);
		if (intent == null || !LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()))
			return;
        // Provider changes are ignored entirely while the helper reports the app as inactive.
        if (!new AndroidHelper(context).isActive())
			return;
        // The services are created on first use and cached on this receiver instance.
        if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (administrator == null)
			administrator = ManagementFactory.getInstance().getLocationManager(context);
        if (prefs == null)
			prefs = new PrefManager(context);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Location may be switched on automatically when the feature state is 2 or the location
        // policy is active. Otherwise the administrator leaves GPS alone.
        boolean autoEnableLocation = DeviceSettingsManager.getGpsState() == 2 || prefs.isLocationPolicyActive();
        boolean warnNetworkLocationOff = prefs.isWarnNetworkLocationOff();
        // Tracking restarts when either provider is on. The administrator then decides separately
        // whether to prompt the user.
        onProvidersEnabled(context, gpsEnabled || networkEnabled);
        administrator.handleLocationState(gpsEnabled, networkEnabled, autoEnableLocation, warnNetworkLocationOff);
	}

    private void resetLocationCheck(Context context) {
        try {
            if (settings == null)
                settings = new AndroidHelper(context);
            settings.ensureAlwaysRunningService(false);

        } catch (Exception e) {
            AppLogger.error("LocationProviderStateRec", "Unexpected error: " + e.getMessage());
        }
    }

    private void onProvidersEnabled(Context context, boolean isEnabled) {
        if (isEnabled) {
            try {
                if (settings == null)
                    settings = new AndroidHelper(context);
                settings.startLocationTracking();
            } catch (Exception e) {
                AppLogger.error("LocationProviderStateRec", "Unexpected error: " + e.getMessage());
            }
        }
    }
}
