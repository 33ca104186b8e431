// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApnSettingsPolicy {

    private final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    private long nextId = 1;
    private long preferredId = -1;

    ApnSettingsPolicy() {
    }

    public synchronized long createApnSettings(ApnSettings apn) {
        if (apn == null) {
            return -1;
        }
        apn.id = nextId++;
        apns.put(apn.id, apn);
        return apn.id;
    }

    public synchronized boolean updateApnSettings(ApnSettings apn) {
        if (apn == null || !apns.containsKey(apn.id)) {
            return false;
        }
        apns.put(apn.id, apn);
        return true;
    }

    public synchronized boolean deleteApn(long id) {
        if (id == preferredId) {
            preferredId = -1;
        }
        return apns.remove(id) != null;
    }

    public synchronized ApnSettings getApnSettings(long id) {
        return apns.get(id);
    }

    public synchronized List<ApnSettings> getApnList() {
        return new ArrayList<>(apns.values());
    }

    public synchronized boolean setPreferredApn(long id) {
        if (!apns.containsKey(id)) {
            return false;
        }
        preferredId = id;
        return true;
    }

    public synchronized ApnSettings getPreferredApnSettings() {
        return apns.get(preferredId);
    }
}
