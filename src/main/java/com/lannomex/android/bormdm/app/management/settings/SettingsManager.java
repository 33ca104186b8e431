package com.lannomex.android.bormdm.app.management.settings;

import com.lannomex.android.bormdm.app.management.firewall.FirewallManager;

/**
 * The firewall manager that ManagementFactory.getFirewallManager hands to PolicyManager.
 * This base has no firewall, so every rule operation throws NotSupportedException; the Samsung
 * subclasses apply the rules.
 */
public class SettingsManager extends FirewallManager {
}
