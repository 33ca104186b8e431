package com.lannomex.android.bormdm.app.management.settings;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.firewall.SamsungFirewallAddonManager;

/**
 * Firewall rules through the addon's reflective calls, see SamsungFirewallAddonManager.
 */
public class SamsungSettingsManagerAddon extends SamsungFirewallAddonManager {

    public SamsungSettingsManagerAddon(Context context) {
        super(context);
    }
}
