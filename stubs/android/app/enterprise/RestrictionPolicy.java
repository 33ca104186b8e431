// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {

    // Feature name -> allowed; a feature never set is allowed.
    private final Map<String, Boolean> allowed = new HashMap<>();
    private int edgeScreenFunctionsBlocked;

    RestrictionPolicy() {
    }

    /**
     * Every setter succeeds here with no permission check, unlike Knox, which throws
     * SecurityException when the admin lacks the restriction permission.
     */
    private synchronized boolean set(String feature, boolean allow) {
        allowed.put(feature, allow);
        return true;
    }

    private synchronized boolean get(String feature) {
        Boolean value = allowed.get(feature);
        return value == null || value;
    }

    public boolean allowFactoryReset(boolean allow) {
        return set("factoryReset", allow);
    }

    public boolean allowBluetooth(boolean allow) {
        return set("bluetooth", allow);
    }

    public boolean allowWiFi(boolean allow) {
        return set("wifi", allow);
    }

    public boolean allowSettingsChanges(boolean allow) {
        return set("settingsChanges", allow);
    }

    /**
     * showMsg is ignored and nothing is shown, unlike Knox, which can show the user a notice when
     * changes are blocked.
     */
    public boolean isSettingsChangesAllowed(boolean showMsg) {
        return get("settingsChanges");
    }

    public boolean setMicrophoneState(boolean enable) {
        return set("microphone", enable);
    }

    public boolean setSdCardState(boolean enable) {
        return set("sdCard", enable);
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        return set("usbMediaPlayer", enable);
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        return set("usbDebugging", enable);
    }

    public boolean setScreenCapture(boolean enable) {
        return set("screenCapture", enable);
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        return set("nonMarketApps", allow);
    }

    public boolean setTethering(boolean enable) {
        return set("tethering", enable);
    }

    public boolean setCellularData(boolean enable) {
        return set("cellularData", enable);
    }

    public boolean setMockLocation(boolean enable) {
        return set("mockLocation", enable);
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return set("otaUpgrade", allow);
    }

    public boolean allowPowerSavingMode(boolean allow) {
        return set("powerSavingMode", allow);
    }

    public boolean isDataSavingAllowed() {
        return get("dataSaving");
    }

    public boolean allowDataSaving(boolean allow) {
        return set("dataSaving", allow);
    }

    public boolean isAirplaneModeAllowed() {
        return get("airplaneMode");
    }

    public boolean allowAirplaneMode(boolean allow) {
        return set("airplaneMode", allow);
    }

    public boolean isDeveloperModeAllowed() {
        return get("developerMode");
    }

    public boolean allowDeveloperMode(boolean allow) {
        return set("developerMode", allow);
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        return set("firmwareRecovery", allow);
    }

    public boolean allowLockScreenView(int view, boolean allow) {
        return set("lockScreenView" + view, allow);
    }

    public boolean allowSafeMode(boolean allow) {
        return set("safeMode", allow);
    }

    public boolean allowSBeam(boolean allow) {
        return set("sBeam", allow);
    }

    public boolean allowAndroidBeam(boolean allow) {
        return set("androidBeam", allow);
    }

    public boolean allowWifiDirect(boolean allow) {
        return set("wifiDirect", allow);
    }

    public boolean allowWallpaperChange(boolean allow) {
        return set("wallpaperChange", allow);
    }

    public boolean allowAirCommandMode(boolean allow) {
        return set("airCommandMode", allow);
    }

    public boolean allowAirViewMode(boolean allow) {
        return set("airViewMode", allow);
    }

    public synchronized boolean allowEdgeScreen(int functions, boolean allow) {
        edgeScreenFunctionsBlocked = allow ? edgeScreenFunctionsBlocked & ~functions : edgeScreenFunctionsBlocked | functions;
        return true;
    }
}
