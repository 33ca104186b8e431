/*
 * Turns policy features into device firewall rules through the enterprise FirewallPolicy. Rules
 * are collected from each policy whose criteria currently match, deduplicated, then added one at a
 * time so that a rejected rule is logged without stopping the rest. When at least one rule is
 * added, the iptables option is switched on and its outcome becomes the method's result. Deny
 * rules that start with the configured proxy host are skipped.
 */
package com.lannomex.android.bormdm.app.management.firewall;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.connectivity.ConnectivityController;
import com.lannomex.android.bormdm.app.management.settings.SettingsManager;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SamsungFirewallManager extends SettingsManager {

    /**
     * Passed to each policy's criteria check in getPolicyRules; protected so subclasses share it.
     */
    protected ConnectivityController connectivityHelper;
    private final Context context;
    private final FirewallPolicy firewallPolicy;

    public SamsungFirewallManager(Context context) {
        EnterpriseDeviceManager mgr = new SamsungHelper(context).getEnterpriseManager();

        this.connectivityHelper = new ConnectivityController(context);
        // Fetched once here; all rule and clean calls use this same policy object.
        this.firewallPolicy = mgr.getFirewallPolicy();
        this.context = context;
    }

    @Override
    public boolean addAllowRules(List<Policy> policies) {
        boolean result = false;

        try {
            Set<String> rules = getPolicyRules(policies, "allowed_firewall_rules");
            // An empty set returns false without touching the iptables option.
            if (!rules.isEmpty()) {
                for (String rule : rules) {
                    boolean success;
                    try {
                        // Each rule is sent on its own, so one failing rule does not fail the
                        // whole batch.
                        success = firewallPolicy.addIptablesAllowRules(Collections.singletonList(rule));
                    }
                    catch (SecurityException ex) {
                        AppLogger.info("SamsungFirewallManager", "SecurityException when adding rule: " + rule, ex);
                        success = false;
                    }
                    catch (Exception ex) {
                        // Unlike security failures, which are only logged, other failures also go
                        // to the exception reporter with the rule attached.
                        AppLogger.info("SamsungFirewallManager", "Exception when adding rule: " + rule, ex);
                        AppUtils.reportException(ex, context, "rule=" + rule);
                        success = false;
                    }
                    if (success) {
                        // result turns true as soon as any rule succeeds. For rules a, b and c
                        // with b rejected, result is true and only b is logged.
                        result = true;
                    }
                    else {
                        AppLogger.error("SamsungFirewallManager", "Cannot add the rule: " + rule + " - rulesSet=" + rules);
                    }
                }

                if (result) {
                    // The method's return value is the outcome of enabling the option, so if the
                    // enable fails it reports false even though rules were added.
                    result = firewallPolicy.setIptablesOption(true);
                }
            }
        }
        catch (SecurityException ex) {
            // Catches a SecurityException from collecting rules or from enabling the option.
            // Per-rule exceptions are handled inside the loop.
            AppLogger.error("SamsungFirewallManager", "SecurityException at addIpTablesAllowRules");
            return false;
        }

        return result;
    }

    @Override
    public boolean cleanAllowRules() throws NotSupportedException {
        try {
            return firewallPolicy.cleanIptablesAllowRules();
        }
        catch (SecurityException ex) {
            AppLogger.error("SamsungFirewallManager", "SecurityException at cleanIpTablesDenyRules");
            return false;
        }
    }

    @Override
    public boolean cleanDenyRules() throws NotSupportedException {
        try {
            return firewallPolicy.cleanIptablesDenyRules();
        }
        catch (SecurityException ex) {
            AppLogger.error("SamsungFirewallManager", "SecurityException at cleanIpTablesDenyRules");
            return false;
        }
    }

    @Override
    public boolean addDenyRules(List<Policy> policies) {
        boolean result = false;

        try {
            Set<String> rules = getPolicyRules(policies, "denied_firewall_rules");

            if (!rules.isEmpty()) {
                for (String rule : rules) {
                    // Skip rules that target the proxy host
                    if (isProxyRule(rule)) {
                        AppLogger.info("SamsungFirewallManager", "The rule cannot be applied: " + rule);
                        // A skipped rule does not count as a success, so a set made only of proxy
                        // rules returns false and leaves the option unchanged.
                        continue;
                    }

                    boolean success = true;
                    try {
                        success = firewallPolicy.addIptablesDenyRules(Collections.singletonList(rule));
                    }
                    catch (SecurityException ex) {
                        AppLogger.info("SamsungFirewallManager", "SecurityException when adding rule: " + rule, ex);
                        success = false;
                    }
                    catch (Exception ex) {
                        AppLogger.info("SamsungFirewallManager", "Exception when adding rule: " + rule, ex);
                        AppUtils.reportException(ex, context, "rule=" + rule);
                        success = false;
                    }
                    if (success) {
                        result = true;
                    }
                    else {
                        AppLogger.error("SamsungFirewallManager", "Cannot add the rule: " + rule + " - rulesSet=" + rules);
                    }
                }

                if (result) {
                    result = firewallPolicy.setIptablesOption(true);
                }
            }
        }
        catch (SecurityException ex) {
            AppLogger.error("SamsungFirewallManager", "SecurityException at addIpTablesDenyRules");
            return false;
        }

        return result;
    }

    /**
     * Package-private so the reflective subclass can reuse it.
     */
    Set<String> getPolicyRules(List<Policy> policies, String key) {
        // LinkedHashSet drops rules duplicated across policies while keeping first-seen order.
        Set<String> allowedFirewallRules = new LinkedHashSet<>();

        for (Policy policy : policies) {
            // Each policy is checked against the current time, the last known location and the
            // connectivity state. Policies that do not match add nothing.
            if (policy.isCriteriaMatchedFor(connectivityHelper, Calendar.getInstance(), PolicyManager.getLastLocation())) {
                List<String> policyRules = policy.getListFeatureValue(key);
                allowedFirewallRules.addAll(policyRules);
            }
        }

        return allowedFirewallRules;
    }

    private boolean isProxyRule(String rule) {
        String proxyHost = AppUtils.getProxyUrl(context);
        // With no proxy configured, no rule is treated as a proxy rule.
        if (proxyHost == null) {
            return false;
        }

        if (proxyHost.startsWith("https")) {
            proxyHost = proxyHost.replaceAll("https://", "");
        }
        else if (proxyHost.startsWith("http")) {
            proxyHost = proxyHost.replaceAll("http://", "");
        }

        // A rule counts as a proxy rule when it begins with the stripped proxy value.
        return rule.startsWith(proxyHost);
    }
}
