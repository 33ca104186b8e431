package com.lannomex.android.bormdm.app.management.network;

import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.List;

/**
 * Applies the Wi-Fi SSID block and allow lists of the policies (wifi_ssid_blacklist,
 * wifi_ssid_whitelist). Each call replaces the list set before.
 */
public interface WifiManager2 {

    void setSsidBlacklist(List<String> ssids) throws NotSupportedException;

    void setSsidWhitelist(List<String> ssids) throws NotSupportedException;
}
