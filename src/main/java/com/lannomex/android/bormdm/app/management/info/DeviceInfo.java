package com.lannomex.android.bormdm.app.management.info;

import android.content.Context;

import com.lannomex.android.bormdm.app.ManagementFactory;

import org.json.JSONObject;

/**
 * Snapshot of the device facts (model, OS, app version, locale) as JSON for the device log;
 * subclasses add the state they know.
 */
public class DeviceInfo {

    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public JSONObject toJsonObject() {
        return ManagementFactory.getInstance().getLogManager(context).getDeviceInfo();
    }
}
