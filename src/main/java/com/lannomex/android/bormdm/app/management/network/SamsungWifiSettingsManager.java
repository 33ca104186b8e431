package com.lannomex.android.bormdm.app.management.network;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.WifiPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * Applies the SSID lists through the Samsung enterprise WifiPolicy. The SSID restriction is
 * switched on while either list set through this instance is non-empty.
 */
public class SamsungWifiSettingsManager extends WifiSettingsManager {

    private static final String TAG = "SamsungWifiSettingsManager";

    private final WifiPolicy wifiPolicy;
    private boolean blacklistSet;
    private boolean whitelistSet;

    public SamsungWifiSettingsManager(Context context) {
        EnterpriseDeviceManager manager = new SamsungHelper(context).getEnterpriseManager();
        this.wifiPolicy = manager != null ? manager.getWifiPolicy() : null;
    }

    @Override
    public void setSsidBlacklist(List<String> ssids) throws NotSupportedException {
        requirePolicy();
        try {
            wifiPolicy.clearWifiSsidsFromBlackList();
            if (!ssids.isEmpty() && !wifiPolicy.addWifiSsidsToBlackList(ssids)) {
                AppLogger.error(TAG, "Cannot set SSID blacklist: " + ssids);
            }
            blacklistSet = !ssids.isEmpty();
            wifiPolicy.activateWifiSsidRestriction(blacklistSet || whitelistSet);
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at setSsidBlacklist");
        }
    }

    @Override
    public void setSsidWhitelist(List<String> ssids) throws NotSupportedException {
        requirePolicy();
        try {
            wifiPolicy.clearWifiSsidsFromWhiteList();
            if (!ssids.isEmpty() && !wifiPolicy.addWifiSsidsToWhiteList(ssids)) {
                AppLogger.error(TAG, "Cannot set SSID whitelist: " + ssids);
            }
            whitelistSet = !ssids.isEmpty();
            wifiPolicy.activateWifiSsidRestriction(blacklistSet || whitelistSet);
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at setSsidWhitelist");
        }
    }

    private void requirePolicy() throws NotSupportedException {
        if (wifiPolicy == null) {
            throw new NotSupportedException();
        }
    }
}
