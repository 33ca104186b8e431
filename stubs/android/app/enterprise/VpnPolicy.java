// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.LinkedHashMap;
import java.util.Map;

public class VpnPolicy {

    private final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();

    VpnPolicy() {
    }

    public synchronized boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null) {
            return false;
        }
        profiles.put(profile.profileName, profile);
        return true;
    }

    public synchronized void deleteProfile(String profileName) {
        profiles.remove(profileName);
    }

    public synchronized String getServerName(String profileName) {
        VpnAdminProfile profile = profiles.get(profileName);
        return profile != null ? profile.serverName : null;
    }

    public synchronized String[] getVpnList() {
        return profiles.keySet().toArray(new String[0]);
    }

    // No device to connect: a known profile stays idle.
    public synchronized String getState(String profileName) {
        return profiles.containsKey(profileName) ? "IDLE" : null;
    }
}
