package com.lannomex.android.bormdm.app.management.device;

import android.content.Context;

import com.lannomex.android.bormdm.app.PrefManager;

/**
 * One named lock over Samsung kiosk mode, kept in the kiosk_mode_lock preference as the holder
 * name followed by its id, e.g. "force_login", "device_lock" or "policy_&lt;policy id&gt;".
 */
public class DeviceModeReader {

    private static final int LOCK_ACQUIRED = 1;
    static final int LOCK_HELD_BY_OTHER = 2;
    static final int LOCK_ALREADY_OURS = 3;

    private final PrefManager prefs;

    public DeviceModeReader(Context context) {
        this.prefs = new PrefManager(context);
    }

    public synchronized int acquireLock(String holder, String id) {
        String key = toKey(holder, id);
        String current = getLockHolder();
        if (current == null || current.isEmpty()) {
            prefs.setKioskModeLock(key);
            return LOCK_ACQUIRED;
        }
        return current.equals(key) ? LOCK_ALREADY_OURS : LOCK_HELD_BY_OTHER;
    }

    /**
     * Releases the lock when holder has it; a null id releases whatever id the holder has.
     */
    public synchronized void releaseLock(String holder, String id) {
        String current = getLockHolder();
        if (current == null || !current.startsWith(holder)) {
            return;
        }
        if (id == null || current.equals(toKey(holder, id))) {
            prefs.setKioskModeLock(null);
        }
    }

    public boolean holdsLock(String holder) {
        String current = getLockHolder();
        return current != null && current.startsWith(holder);
    }

    public boolean holdsLockWithId(String holder, String id) {
        return toKey(holder, id).equals(getLockHolder());
    }

    public String getLockHolder() {
        return prefs.getKioskModeLock();
    }

    public boolean isLoginLockEnabled() {
        return holdsLock("force_login");
    }

    private static String toKey(String holder, String id) {
        return id == null ? holder : holder + id;
    }
}
