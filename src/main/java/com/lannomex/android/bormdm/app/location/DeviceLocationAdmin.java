/*
 * Turns GPS on or off through the device feature manager that ManagementFactory supplies for the
 * given context, and reports that forcing GPS is supported; the same context is also handed to the
 * LocationAdministrator base.
 */
package com.lannomex.android.bormdm.app.location;

import android.content.Context;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.device.DeviceFeatureManager;

public class DeviceLocationAdmin extends LocationAdministrator {

    private DeviceFeatureManager deviceController;

    public DeviceLocationAdmin(Context context) {
        super(context);
        this.deviceController = ManagementFactory.getInstance().getDeviceFeatureManager(context);
    }

    @Override
    public boolean changeGpsState(boolean state) {
        return deviceController.setGpsEnabled(state);
    }

    @Override
    public boolean canForceGps() {
        // GPS can be forced because the change goes through the device feature manager rather than
        // a user-facing setting.
        return true;
    }
}
