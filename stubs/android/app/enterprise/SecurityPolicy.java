// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

public class SecurityPolicy {

    private boolean onlySecureConnections;

    SecurityPolicy() {
    }

    // No device to power off.
    public void powerOffDevice() {
    }

    public boolean unlockCredentialStorage(String password) {
        return true;
    }

    public synchronized boolean allowOnlySecureConnections(boolean enable) {
        onlySecureConnections = enable;
        return true;
    }
}
