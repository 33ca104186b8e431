// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class FirewallPolicy {

    private final List<String> allowRules = new ArrayList<>();
    private final List<String> denyRules = new ArrayList<>();
    private boolean iptablesEnabled;

    FirewallPolicy() {
    }

    /**
     * No permission check here, unlike Knox, which throws SecurityException when the admin lacks
     * the firewall permission.
     */
    public synchronized boolean addIptablesAllowRules(List<String> rules) {
        return allowRules.addAll(rules);
    }

    public synchronized boolean addIptablesDenyRules(List<String> rules) {
        return denyRules.addAll(rules);
    }

    public synchronized boolean cleanIptablesAllowRules() {
        allowRules.clear();
        return true;
    }

    public synchronized boolean cleanIptablesDenyRules() {
        denyRules.clear();
        return true;
    }

    public synchronized boolean setIptablesOption(boolean enabled) {
        iptablesEnabled = enabled;
        return true;
    }
}
