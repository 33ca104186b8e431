// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing here checks permissions, unlike Knox, whose Wi-Fi calls throw SecurityException when the
 * admin lacks the Wi-Fi permission.
 */
public class WifiPolicy {

    private final List<String> ssidBlackList = new ArrayList<>();
    private final List<String> ssidWhiteList = new ArrayList<>();
    private boolean ssidRestrictionActive;
    private int minimumRequiredSecurity;

    WifiPolicy() {
    }

    public synchronized boolean clearWifiSsidsFromBlackList() {
        ssidBlackList.clear();
        return true;
    }

    public synchronized boolean addWifiSsidsToBlackList(List<String> ssids) {
        return ssidBlackList.addAll(ssids);
    }

    public synchronized boolean clearWifiSsidsFromWhiteList() {
        ssidWhiteList.clear();
        return true;
    }

    public synchronized boolean addWifiSsidsToWhiteList(List<String> ssids) {
        return ssidWhiteList.addAll(ssids);
    }

    public synchronized boolean activateWifiSsidRestriction(boolean activate) {
        ssidRestrictionActive = activate;
        return true;
    }

    public synchronized int getMinimumRequiredSecurity() {
        return minimumRequiredSecurity;
    }

    public synchronized boolean setMinimumRequiredSecurity(int security) {
        minimumRequiredSecurity = security;
        return true;
    }
}
