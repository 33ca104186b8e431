package com.lannomex.android.bormdm.app.management.log;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Adds the API 23 power states: doze, and whether this app is exempt from battery optimisation.
 */
public class LogManagerMarshmallow extends PowerSaveInfoCollector {

    private final PowerManager powerManager;

    public LogManagerMarshmallow(Context context) {
        super(context);

        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void collectInfo() {
        super.collectInfo();
        addEntry("device_idle_mode", stateText(powerManager.isDeviceIdleMode()));
        addEntry("battery_optimization_ignored",
                stateText(powerManager.isIgnoringBatteryOptimizations(context.getPackageName())));
    }

    private String stateText(boolean enabled) {
        return enabled ? "enabled" : "disabled";
    }
}
