package com.lannomex.android.bormdm.app.management.data.bluetooth;

import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.networkusage.logging.FlashLightLegacy;

import java.util.List;

/**
 * App network usage logger for devices below API 23, which have no per-app network statistics.
 */
public class BluetoothController implements FlashLightLegacy {

    @Override
    public void logAppNetworkUsage(List<String> packages, Integer periodMinutes) throws NotSupportedException {
        throw new NotSupportedException();
    }
}
