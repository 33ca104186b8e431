/*
 * Applies the same policy-derived allow and deny rule sets as its parent, but calls the firewall
 * methods by name through a ReflectiveInvoker instead of the typed policy object. Each add passes
 * the whole rule set in one call and then enables the iptables option. It returns true unless a
 * SecurityException escapes, so the results of the invoked methods are not checked. The allow
 * operations call AccessGuard.ensureAccess first.
 */
package com.lannomex.android.bormdm.app.management.firewall;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.reflection.AccessGuard;
import com.lannomex.android.bormdm.app.reflection.ReflectiveInvoker;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.Policy;

import java.util.List;
import java.util.Set;

public class SamsungFirewallAddonManager extends SamsungFirewallManager {

    private final ReflectiveInvoker reflectionInvoker;
    private final Context context;

    public SamsungFirewallAddonManager(Context context) {
        // The parent constructor runs first and builds the connectivity controller that
        // getPolicyRules uses.
        super(context);

        this.context = context;
        this.reflectionInvoker = new ReflectiveInvoker(context, "getFirewallPolicy");
    }

    @Override
    public boolean addAllowRules(List<Policy> policies) {
        AccessGuard.ensureAccess(context);

        try {
            // Rules come from the parent's getPolicyRules, so only policies whose criteria match
            // at this moment contribute.
            Set<String> rules = getPolicyRules(policies, "allowed_firewall_rules");
            reflectionInvoker.invoke("addIptablesAllowRules", rules);
            reflectionInvoker.invoke("setIptablesOption", true);
            return true;
        }
        catch (SecurityException ex) {
            AppLogger.error("SamsungFirewallManagerAddon", "SecurityException at addIpTablesAllowRules ");
        }
        return false;
    }

    @Override
    public boolean cleanAllowRules() throws NotSupportedException {
        AccessGuard.ensureAccess(context);

        try {
            // Returns the boolean reported by the invoked clean method; a SecurityException yields
            // false instead.
            return reflectionInvoker.invokeBoolean("cleanIptablesAllowRules");
        }
        catch (SecurityException ex) {
            AppLogger.error("SamsungFirewallManagerAddon", "SecurityException at cleanIpTablesDenyRules");
        }
        return false;
    }

    @Override
    public boolean cleanDenyRules() throws NotSupportedException {
        try {
            return reflectionInvoker.invokeBoolean("cleanIptablesDenyRules");
        }
        catch (SecurityException ex) {
            AppLogger.error("SamsungFirewallManagerAddon", "SecurityException at cleanIpTablesDenyRules");
        }
        return false;
    }

    @Override
    public boolean addDenyRules(List<Policy> policies) {
        try {
            // Deny rules are not filtered against the proxy host here, unlike in the parent.
            Set<String> rules = getPolicyRules(policies, "denied_firewall_rules");
            reflectionInvoker.invoke("addIptablesDenyRules", rules);
            reflectionInvoker.invoke("setIptablesOption", true);
            return true;
        }
        catch (SecurityException ex) {
            AppLogger.error("SamsungFirewallManagerAddon", "SecurityException at addIpTablesDenyRules");
        }
        return false;
    }
}
