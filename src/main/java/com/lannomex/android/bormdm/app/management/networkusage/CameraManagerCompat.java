package com.lannomex.android.bormdm.app.management.networkusage;

import android.content.Context;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;

/**
 * Network usage collection for Samsung devices: the byte counters are read through the device
 * manager of the factory, which uses the enterprise device inventory there.
 */
public class CameraManagerCompat extends NetworkDataManager {

    private final Context context;

    public CameraManagerCompat(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected NetworkUsage readCurrentUsage() {
        DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
        NetworkUsage usage = new NetworkUsage();
        usage.setSource("total_network_data");
        usage.setWifiReceived(deviceManager.getBytesReceivedWifi());
        usage.setWifiSent(deviceManager.getBytesSentWifi());
        usage.setMobileReceived(deviceManager.getBytesReceivedNetwork());
        usage.setMobileSent(deviceManager.getBytesSentNetwork());
        return usage;
    }
}
