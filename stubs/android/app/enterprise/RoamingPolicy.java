// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

public class RoamingPolicy {

    private boolean roamingData = true;
    private boolean roamingSync = true;
    private boolean roamingVoiceCalls = true;

    RoamingPolicy() {
    }

    public synchronized void setRoamingData(boolean enable) {
        roamingData = enable;
    }

    public synchronized void setRoamingSync(boolean enable) {
        roamingSync = enable;
    }

    public synchronized void setRoamingVoiceCalls(boolean enable) {
        roamingVoiceCalls = enable;
    }
}
