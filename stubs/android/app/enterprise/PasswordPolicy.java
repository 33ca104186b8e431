// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import android.content.ComponentName;

public class PasswordPolicy {

    private boolean pwdChangeEnforced;

    PasswordPolicy() {
    }

    // The device answers this only under an active Knox licence, and the licence stand-in never
    // activates one.
    public int getMinPasswordComplexChars(ComponentName admin) {
        throw new SecurityException("No active Knox licence");
    }

    public synchronized boolean enforcePwdChange() {
        pwdChangeEnforced = true;
        return true;
    }

    // No device to reboot.
    public void reboot(String reason) {
    }
}
