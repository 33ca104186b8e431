/*
 * Replaces the inherited GPS switch with a write to the older LOCATION_PROVIDERS_ALLOWED setting;
 * screen sharing comes from ScreenShareDeviceManager.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.lannomex.android.bormdm.app.AppLogger;

public class LegacyLocationDeviceManager extends ScreenShareDeviceManager {

    public LegacyLocationDeviceManager(Context context) {
        super(context);
    }

    /**
     * Writes a single provider name as the whole value: the GPS provider when enabling, the
     * network provider when disabling. Failures are logged and return false.
     */
    @Override
    public boolean setGpsEnabled(boolean enable) {
        try {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                    enable ? 	LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
            return true;
        } catch (Exception e) {
            AppLogger.error("DeviceManagerHelper", "Exception at setGps: " + e.getMessage());
        }
        return false;
    }


}
