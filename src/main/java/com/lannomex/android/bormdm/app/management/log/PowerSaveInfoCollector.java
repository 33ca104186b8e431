/*
 * Reports whether battery saver is on as a power_save_mode entry with the value enabled or
 * disabled, through both collection paths of InfoCollector.
 */
package com.lannomex.android.bormdm.app.management.log;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;

/**
 * List POWER_SAVE mode status
 * */
public class PowerSaveInfoCollector extends InfoCollector {

    private PowerManager powerManager;

    public PowerSaveInfoCollector(Context context) {
        super(context);

        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void collectInfo() {
        // PowerManager.isPowerSaveMode exists from API 21, the level @TargetApi declares.
        boolean powerSave = powerManager.isPowerSaveMode();
        addEntry("power_save_mode", powerStateText(powerSave));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ArrayList<DeviceStateEntry> getInfo(boolean reset) {
        boolean powerSave = powerManager.isPowerSaveMode();
        DeviceStateEntry entry = new DeviceStateEntry("power_save_mode", powerStateText(powerSave));
        // The fresh reading is appended after the base list, so it reflects the state at the time
        // of this call.
        ArrayList<DeviceStateEntry> list = super.getInfo(reset);
        list.add(entry);
        return list;
    }

    private String powerStateText(boolean enabled) {
        return  enabled ? "enabled" : "disabled";
    }
}
