package com.lannomex.android.bormdm.app.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;

public class LocationPollScheduler {
    private final Context context;
    private LocationAdministrator administrator;
    private PrefManager prefs;

    public LocationPollScheduler(final Context context) {
        this.context = context;
    }

    /**
     * Provider state is checked, and the user possibly prompted, before every poll. Data may be
     * null, in which case receivers see isInitial() as false and no queue id.
     */
    public void schedulePoll(final Bundle data, Class receiverClass) {
        notifyProviderState();
        Intent i = new Intent(context, LocationPoller.class);
        Bundle extras = new Bundle();
        LocationPollRequest request = new LocationPollRequest(extras);
        request.setIntent(new Intent(context, receiverClass));
        // The providers are listed network first, then GPS, then passive.
        request.setProviders(new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER});
        request.setUseCache(false);
        request.setData(data);
        i.putExtras(extras);
        context.sendBroadcast(i);
    }

    public void notifyProviderState() {
        if (prefs == null)
            prefs = new PrefManager(context);
        if (administrator == null)
            administrator = ManagementFactory.getInstance().getLocationManager(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean warnNetworkLocationOff = prefs.isWarnNetworkLocationOff();
        // This always permits auto-enabling GPS, unlike the provider-change receiver, which
        // derives that flag from policy.
        administrator.handleLocationState(gpsEnabled, networkEnabled, true, warnNetworkLocationOff);
    }
}
