package com.lannomex.android.bormdm.app.management.settings;

import android.content.Context;

import com.lannomex.android.bormdm.app.management.firewall.SamsungFirewallManager;

/**
 * Firewall rules through the Samsung enterprise FirewallPolicy, see SamsungFirewallManager.
 */
public class SamsungSettingsManager extends SamsungFirewallManager {

    public SamsungSettingsManager(Context context) {
        super(context);
    }
}
