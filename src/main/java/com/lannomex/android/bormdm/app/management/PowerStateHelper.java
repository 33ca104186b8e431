/*
 * Wraps the system PowerManager to report whether power-save mode is on and whether a package is
 * exempt from battery optimizations. Each query returns false on platform versions older than the
 * API it needs: Lollipop for power-save mode and Marshmallow for the optimization exemption.
 */
package com.lannomex.android.bormdm.app.management;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerStateHelper {

    private PowerManager powerManager;

    public PowerStateHelper(Context context) {
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public boolean isPowerSaveActive()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return powerManager.isPowerSaveMode();
        }

        return false;
    }

    public boolean isBatteryOptimizationIgnored(String packageName)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return powerManager.isIgnoringBatteryOptimizations(packageName);
        }

        return false;
    }
}
