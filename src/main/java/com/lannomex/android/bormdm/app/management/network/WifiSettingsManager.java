package com.lannomex.android.bormdm.app.management.network;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * Devices without an enterprise Wi-Fi policy cannot restrict SSIDs.
 */
public class WifiSettingsManager implements WifiManager2 {

    @Override
    public void setSsidBlacklist(List<String> ssids) throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public void setSsidWhitelist(List<String> ssids) throws NotSupportedException {
        throw new NotSupportedException();
    }
}
