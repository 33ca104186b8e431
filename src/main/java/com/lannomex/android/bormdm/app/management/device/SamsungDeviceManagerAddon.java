/*
 * Maps device-manager operations onto policy calls made by method name through a shared
 * ReflectiveInvoker. Every method first passes the admin context to AccessGuard.verify. It then
 * selects a policy group by its getter name on the invoker, and only then makes the call, so
 * selection and call must stay in that order within each method. The VPN methods also need
 * unlockCredentialStorage to succeed, and they keep the current VPN name and server in the
 * settings. Byte-count getters turn a missing answer into zero.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.app.enterprise.VpnAdminProfile;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.reflection.AccessGuard;
import com.lannomex.android.bormdm.app.reflection.ReflectiveInvoker;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

/**
 * Samsung device manager.
 */
public class SamsungDeviceManagerAddon extends SamsungDeviceManager {
    /**
     * Policy getter names shared by the two roaming methods and by the statistics and byte-count
     * methods.
     */
    private static final String API_ROAMING_POLICY = "getRoamingPolicy";
    private static final String API_DEVICEINVENTORY_POLICY = "getDeviceInventory";

    /**
     * One invoker serves every method, and each method selects a policy on it just before making
     * its own call.
     */
    private final ReflectiveInvoker policyInvoker;
    /**
     * Checked by AccessGuard before each call.
     */
    private final Context adminContext;
    /**
     * Holds the same preferences object as the inherited prefs field, and stores the VPN name and
     * server the VPN methods last wrote.
     */
    private final PrefManager settings;

    /**
     * Creates new instance.
     *
     * @param context Context
     */
    public SamsungDeviceManagerAddon(Context context) {
        super(context);
        this.adminContext = context;
        this.settings = prefs;
        this.policyInvoker = new ReflectiveInvoker(context, "");
    }

    @Override
    public boolean setFactoryResetAllowed(boolean allowed) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("getRestrictionPolicy");
        // Most toggles below follow this shape: verify, select getRestrictionPolicy, forward the
        // flag and return the invoke result as it is.
        return policyInvoker.invoke("allowFactoryReset", allowed);
    }

    @Override
    public boolean setAdminRemovable(boolean allowed) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("");

        try {
            // A null result unboxes to a NullPointerException
            return (Boolean) policyInvoker.fetchDirect("setAdminRemovable", allowed);
        } catch (NullPointerException e) {
            // Any NullPointerException, including one from unboxing a null result, is logged
            // through debugOnly and reported as false instead of being thrown.
            AppLogger.debugOnly("SamDeviceManagerAddon", "NullPointerException: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean removeVpnProfile() throws NotSupportedException {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("getVpnPolicy");
        // The stored name picks the profile to delete, and the settings are cleared once the
        // deletion has been attempted.
        String oldVpn = this.settings.getVpnName();

        // If credential storage cannot be unlocked, nothing is deleted and the stored name and
        // server stay as they were.
        if (!unlockCredentialStorage()) {
            return false;
        }

        AppLogger.info("SamDeviceManagerAddon", "Deleting VPN " + oldVpn);
        boolean result = policyInvoker.execute("deleteProfile", oldVpn);
        // Name and server are cleared even when deleteProfile reports failure, so only the
        // returned flag shows whether the profile really went away.
        this.settings.setVpnName(null);
        this.settings.setVpnServer(null);

        return result;
    }

    @Override
    public boolean setVpnProfile(String vpnName, String serverAddr, String ipsecPresharedKey, String l2tpUsername, String l2tpPwd) {
        AccessGuard.verify(adminContext);

        this.policyInvoker.selectPolicy("getVpnPolicy");

        String oldVpn = this.settings.getVpnName();

        // Returning here leaves both the old profile and the settings untouched.
        if (!unlockCredentialStorage()) {
            return false;
        }

        try {

            // Both the previously stored profile and any profile already using the new name are
            // deleted first. A rename then leaves no old profile behind, and a reused name is
            // replaced and not duplicated.
            policyInvoker.execute("deleteProfile", oldVpn);
            policyInvoker.execute("deleteProfile", vpnName);

            final VpnAdminProfile vpn = createVpnProfile(vpnName, serverAddr, ipsecPresharedKey, l2tpUsername, l2tpPwd);

            policyInvoker.execute("createProfile", vpn);
            // Success is judged by reading the server name back for the new profile, not by the
            // createProfile result. Any non-null answer counts as created.
            boolean result = policyInvoker.fetch("getServerName", vpnName) != null;

            // On failure the settings keep the old name and server, even though that profile was
            // deleted above.
            if (result) {
                AppLogger.debug("SamDeviceManagerAddon", "L2TP/IPsec PSK Profile created.");
                this.settings.setVpnName(vpnName);
                this.settings.setVpnServer(serverAddr);
            } else
                AppLogger.debug("SamDeviceManagerAddon", "FAILED - L2TP/IPsec PSK Profile not created.");

            return result;

        } catch (SecurityException e) {
            AppLogger.warn("SamDeviceManagerAddon", "SecurityException at setVpn: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean setMinWifiSecurity(String securityName) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("getWifiPolicy");

        try {
            // The mapped code may be null, and the comparison below handles that case.
            Integer mapping = wifiSecurityCode(securityName);

            Object currentSecurity = policyInvoker.fetch("getMinimumRequiredSecurity");
            // Reading the current minimum first lets an unchanged value return true without a
            // write. The check is null-safe, so a null mapping matches a null current value, and
            // equal codes such as the same Integer on both sides skip setMinimumRequiredSecurity.
            if (currentSecurity == null ? mapping == null : currentSecurity.equals(mapping))
                return true;
            return policyInvoker.invoke("setMinimumRequiredSecurity", mapping);
        } catch (SecurityException e) {
            AppLogger.warn("SamDeviceManagerAddon", "SecurityException: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void shutdownDevice() {
        AccessGuard.verify(adminContext);
        this.policyInvoker.selectPolicy("getSecurityPolicy");

        // The method is void, so a failed power-off is only logged.
        boolean result = policyInvoker.execute("powerOffDevice");

        if (!result)
            AppLogger.warn("SamDeviceManagerAddon", "Power off device failed");
    }

    @Override
    public void rebootDevice() {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("getPasswordPolicy");
        // The execute result is dropped here, unlike in shutdownDevice, which logs a failure.
        policyInvoker.execute("reboot", "admin");
    }

    @Override
    protected boolean allowBluetooth(boolean b) {
        AccessGuard.verify(adminContext);

        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("allowBluetooth", b);
    }

    @Override
    protected boolean allowWiFi(boolean b) {
        AccessGuard.verify(adminContext);

        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("allowWiFi", b);
    }

    @Override
    public boolean setSettingsChangesAllowed(boolean allowed) {
        AccessGuard.verify(adminContext);

        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("allowSettingsChanges", allowed);
    }

    @Override
    protected boolean allowGps(boolean b) {
        AccessGuard.verify(adminContext);

        policyInvoker.selectPolicy("getLocationPolicy");
        // The provider name is fixed to gps, so only that provider's state changes.
        return policyInvoker.invoke("setLocationProviderState", "gps", b);
    }

    @Override
    public boolean setMicrophoneAllowed(boolean enabled) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("setMicrophoneState", enabled);
    }

    @Override
    public boolean setExternalStorageAllowed(boolean enabled) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("setSdCardState", enabled);
    }

    @Override
    public boolean setUsbAllowed(boolean enabled) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("setUsbMediaPlayerAvailability", enabled);
    }

    @Override
    public boolean setUsbDebuggingAllowed(boolean b) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("setUsbDebuggingEnabled", b);
    }

    @Override
    protected boolean unlockCredentialStorage() {
        AccessGuard.verify(adminContext);
        this.policyInvoker.selectPolicy("getSecurityPolicy");
        // Both VPN methods call this before touching profiles, and a false here makes them return
        // false at once.
        return this.policyInvoker.invoke("unlockCredentialStorage", "");
    }

    @Override
    public boolean setScreenCaptureAllowed(boolean b) {
        AccessGuard.verify(adminContext);

        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("setScreenCapture", b);
    }

    @Override
    public boolean setNonMarketAppsAllowed(boolean b) {
        AccessGuard.verify(adminContext);

        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("setAllowNonMarketApps", b);
    }

    @Override
    public boolean setTetheringAllowed(boolean allowed) {
        AccessGuard.verify(adminContext);

        policyInvoker.selectPolicy("getRestrictionPolicy");
        return policyInvoker.invoke("setTethering", allowed);
    }

    @Override
    public void setDataRoamingAllowed(boolean allowed) {
        AccessGuard.verify(adminContext);
        this.policyInvoker.selectPolicy(API_ROAMING_POLICY);
        // Because the method is void, a failure is reported only in the log.
        boolean result = this.policyInvoker.execute("setRoamingData", allowed);

        if (!result)
            AppLogger.warn("SamDeviceManagerAddon", "allowDataRoaming failed");
    }

    @Override
    public void setRoamingSyncAllowed(boolean allowed) {
        AccessGuard.verify(adminContext);
        this.policyInvoker.selectPolicy(API_ROAMING_POLICY);
        // Same handling as data roaming, with its own log message.
        boolean result = this.policyInvoker.execute("setRoamingSync", allowed);

        if (!result)
            AppLogger.warn("SamDeviceManagerAddon", "allowRoamingSync failed");
    }

    @Override
    public long getBytesReceivedWifi() {
        AccessGuard.verify(adminContext);
        this.policyInvoker.selectPolicy(API_DEVICEINVENTORY_POLICY);

        Long result = 0L;
        // The device is asked whether Wi-Fi statistics are enabled, and the counter is read only
        // if they are. With them disabled, result stays 0.
        if (this.policyInvoker.invoke("getWifiStatisticEnabled", new Object[0])) {
            result = (Long) this.policyInvoker.fetch("getBytesReceivedWiFi");
        }

        // A null from fetch also yields 0, so a 0 cannot tell disabled statistics from a missing
        // answer.
        if (result == null) {
            return 0L;
        }

        return result;
    }

    @Override
    public long getBytesSentWifi() {
        AccessGuard.verify(adminContext);
        this.policyInvoker.selectPolicy(API_DEVICEINVENTORY_POLICY);

        Long result = 0L;
        if (this.policyInvoker.invoke("getWifiStatisticEnabled", new Object[0])) {
            // Mirrors getBytesReceivedWifi: disabled statistics or a null answer both give 0.
            result = (Long) this.policyInvoker.fetch("getBytesSentWiFi");
        }

        if (result == null) {
            return 0L;
        }

        return result;
    }

    @Override
    public boolean setWifiStatisticsEnabled(boolean enabled) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy(API_DEVICEINVENTORY_POLICY);
        // Enabling this is what lets the two Wi-Fi byte getters return counts other than the
        // fallback 0.
        return policyInvoker.invoke("setWifiStatisticEnabled", enabled);
    }

    @Override
    public boolean setDataCallStatisticsEnabled(boolean enabled) {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy(API_DEVICEINVENTORY_POLICY);
        // Unlike the Wi-Fi getters, the network byte getters fetch without checking any enabled
        // flag first.
        return policyInvoker.invoke("setDataCallStatisticsEnabled", enabled);
    }

    @Override
    public long getBytesReceivedNetwork() {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy(API_DEVICEINVENTORY_POLICY);

        // A null answer maps to 0, while a value of another type would fail the Long cast.
        Long result = (Long) this.policyInvoker.fetch("getBytesReceivedNetwork");
        if (result == null) {
            return 0L;
        }
        return result;
    }

    @Override
    public long getBytesSentNetwork() {
        AccessGuard.verify(adminContext);
        policyInvoker.selectPolicy(API_DEVICEINVENTORY_POLICY);

        // Same null handling as getBytesReceivedNetwork.
        Long result = (Long) this.policyInvoker.fetch("getBytesSentNetwork");
        if (result == null) {
            return 0L;
        }
        return result;
    }

    @Override
    public boolean setMockLocationAllowed(boolean enabled) {
        AccessGuard.verify(adminContext);

        policyInvoker.selectPolicy("getRestrictionPolicy");
        // Like the other restriction toggles, this returns the invoke result without reading the
        // setting back.
        return policyInvoker.invoke("setMockLocation", enabled);
    }
}
