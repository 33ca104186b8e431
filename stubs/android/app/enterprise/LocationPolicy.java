// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

public class LocationPolicy {

    private final Map<String, Boolean> providerStates = new HashMap<>();
    private boolean gpsStarted;

    LocationPolicy() {
    }

    public synchronized boolean setLocationProviderState(String provider, boolean enable) {
        providerStates.put(provider, enable);
        return true;
    }

    public synchronized boolean getLocationProviderState(String provider) {
        Boolean state = providerStates.get(provider);
        return state == null || state;
    }

    public synchronized boolean startGPS(boolean start) {
        gpsStarted = start;
        return true;
    }
}
