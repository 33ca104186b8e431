/*
 * Applies device-management settings on Samsung devices by forwarding each one to a Samsung
 * enterprise policy object. These objects come from an EnterpriseDeviceManager, most of them
 * fetched once in the constructor. Most setters wrap one policy call and turn a SecurityException
 * into a logged warning, returning false, zero or nothing. The tri-state Bluetooth, Wi-Fi and GPS
 * setters store the requested code before acting. The VPN methods keep the active profile name and
 * server in PrefManager so a later call can delete that profile. setSystemTime wraps setDate
 * between lifting and restoring the settings and date restrictions.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.app.enterprise.DateTimePolicy;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.RoamingPolicy;
import android.app.enterprise.SecurityPolicy;
import android.app.enterprise.VpnAdminProfile;
import android.app.enterprise.VpnPolicy;
import android.app.enterprise.WifiPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.pushmessage.handlers.EmailHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.VpnConfigHandler;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Extends DeviceSettingsManager and overrides its policy hooks; methods that have no Samsung
 * equivalent here throw NotSupportedException.
 */
public class SamsungDeviceManager extends DeviceSettingsManager {
    /**
     * Source of the policy objects below, so the constructor must assign it before it fetches any
     * of them.
     */
    protected final EnterpriseDeviceManager enterpriseDeviceManager;
    protected final RestrictionPolicy restrictionPolicy;
    protected final VpnPolicy vpnPolicy;
    protected final SecurityPolicy securityPolicy;
    /**
     * Not final, unlike the other policy handles; it backs the Wi-Fi and network traffic counters.
     */
    protected DeviceInventory deviceInventory;

    protected final DateTimePolicy dateTimePolicy;
    /**
     * A SamsungHelper kept for its canUsePasswordPolicy check, which gates checkPolicyJson and
     * isTetheringAllowed.
     */
    protected final SamsungHelper enterpriseManager;
    protected final RoamingPolicy roamingPolicy;
    /**
     * Null unless the app is signed by Samsung; setAirplaneModeAllowed checks for null before using
     * it.
     */
    protected final SystemDeviceManager airplaneModeController;

    /**
     * Created lazily by applyVpnSettings on first use, then reused for every later VPN policy.
     */
    protected VpnConfigHandler vpnConfigHandler;

    /**
     * Builds two SamsungHelper instances: one only to obtain the EnterpriseDeviceManager, and one
     * kept as enterpriseManager. It also assigns prefs, which the VPN methods and checkPolicyJson
     * read.
     */
    public SamsungDeviceManager(Context context) {
        super(context);
        enterpriseDeviceManager = new SamsungHelper(context).getEnterpriseManager();
        restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
        vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
        securityPolicy = enterpriseDeviceManager.getSecurityPolicy();
        deviceInventory = enterpriseDeviceManager.getDeviceInventory();
        prefs = new PrefManager(context);
        enterpriseManager = new SamsungHelper(context);
        roamingPolicy = enterpriseDeviceManager.getRoamingPolicy();
        airplaneModeController = createAirplaneController(context);
        dateTimePolicy = enterpriseDeviceManager.getDateTimePolicy();
    }

    /**
     * Reads the reserved Samsung settings that checkPolicyJson stores when the password policy
     * cannot be used.
     */
    static public JSONObject loadSettings(Context context) {
        PrefManager devicePolicy = new PrefManager(context);
        return devicePolicy.getReservedSamsungSettings();
    }

    /**
     * Writes a policy object into the same reserved Samsung settings slot that loadSettings reads.
     */
    static public void saveSettings(Context context, JSONObject policyObject) {
        PrefManager devicePolicy = new PrefManager(context);
        devicePolicy.saveReservedSamsungSettings(policyObject);
    }

    @Override
    public boolean setFactoryResetAllowed(boolean enabled) {
        try {
            return restrictionPolicy.allowFactoryReset(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at allowFactoryReset");
            return false;
        }
    }

    @Override
    public boolean setAdminRemovable(boolean enabled) {
        try {
            return enterpriseDeviceManager.setAdminRemovable(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at setAdminRemovable");
            return false;
        }
    }

    @Override
    public boolean setOnlySecureVpnAllowed(boolean enabled) throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public boolean removeVpnProfile() throws NotSupportedException {
        // The stored name is the only record of which profile this class created; null means there
        // is nothing to delete.
        String currentVpnProfileName = prefs.getVpnProfileName();
        if (currentVpnProfileName == null) {
            return true;
        }

        // Credential storage is unlocked before touching VPN profiles; if that fails, the method
        // stops without deleting anything or changing prefs.
        if (!unlockCredentialStorage()) {
            return false;
        }

        AppLogger.info("SamsungDeviceManager", "Deleting VPN " + currentVpnProfileName);
        try {
            vpnPolicy.deleteProfile(currentVpnProfileName);
            // The prefs are cleared only after deleteProfile returns without a SecurityException,
            // so a failed delete leaves the name stored for a retry.
            prefs.setVpnProfileName(null);
            prefs.setVpnServerName(null);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at deleteVpn: " + se.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean setVpnProfile(String name, String server, String sharedSecret, String username, String password) {
        String currentVpnProfileName = prefs.getVpnProfileName();

        if (!unlockCredentialStorage()) {
            return false;
        }

        try {
            // Deletes both the previously stored profile and any profile already using the new
            // name, so the create below does not clash with a leftover profile.
            vpnPolicy.deleteProfile(currentVpnProfileName);
            vpnPolicy.deleteProfile(name);
            VpnAdminProfile p = createVpnProfile(name, server, sharedSecret, username, password);
            vpnPolicy.createProfile(p);

            // Success is judged by reading the server name back for the new profile name, not by
            // the result of createProfile.
            boolean isProfileCreated = vpnPolicy.getServerName(name) != null;
            if (isProfileCreated) {
                AppLogger.debug("SamsungDeviceManager", "L2TP/IPsec PSK Profile created.");
                // The name and server are stored only on confirmed creation, so removeVpnProfile
                // later targets this profile.
                prefs.setVpnProfileName(name);
                prefs.setVpnServerName(server);
            } else {
                AppLogger.debug("SamsungDeviceManager", "FAILED - L2TP/IPsec PSK Profile not created.");
            }

            return isProfileCreated;
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at setVpn: " + se.getMessage());
            return false;
        }
    }


    /**
     * Fills an L2TP over IPsec pre-shared-key profile with the L2TP secret turned off. A null
     * username or password leaves that field at the VpnAdminProfile default. Returns null if a
     * RuntimeException is thrown while the fields are set.
     */
    protected VpnAdminProfile createVpnProfile(String name, String server, String sharedSecret, String username, String password) {
        try {
            VpnAdminProfile vpnProfile = new VpnAdminProfile();
            vpnProfile.profileName = name;
            vpnProfile.serverName = server;
            vpnProfile.vpnType = "L2TP_IPSEC_PSK";
            vpnProfile.IPSecPreSharedKey = sharedSecret;
            vpnProfile.L2TPSecretEnable = false;
            if (username != null) vpnProfile.userName = username;
            if (password != null) vpnProfile.userPassword = password;
            return vpnProfile;
        } catch (RuntimeException e) {
            AppLogger.error("SamsungDeviceManager", "Runtime Exception!", e);
            return null;
        }
    }

    @Override
    public boolean setMinWifiSecurity(String securityName) {
        try {
            // Maps the name first, so an unknown name throws IllegalArgumentException out of this
            // method; only SecurityException is caught below.
            int securityCode = wifiSecurityCode(securityName);
            WifiPolicy policy = enterpriseDeviceManager.getWifiPolicy();
            // If the current minimum already equals the requested code, the method returns true
            // without calling the setter.
            if (policy.getMinimumRequiredSecurity() == securityCode)
                return true;

            return policy.setMinimumRequiredSecurity(securityCode);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
            return false;
        }
    }

    @Override
    public void shutdownDevice() {
        try {
            // Returns nothing, so a refused power-off only shows up as a logged warning.
            securityPolicy.powerOffDevice();
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at powerOff: " + se.getMessage());
        }
    }

    @Override
    public void rebootDevice() {
        try {
            // The password policy is fetched per call and reboot is given a fixed string; a
            // SecurityException is only logged.
            enterpriseDeviceManager.getPasswordPolicy().reboot("admin");
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at reboot: " + se.getMessage());
        }
    }

    @Override
    public boolean setBluetoothState(Integer policyCode) {
        // A null code lifts the restriction this class set: if the stored state was 0
        // (disallowed), Bluetooth is allowed again. The state then resets to 1 and the method
        // returns false. For example, a stored state of 0 and null gives allowBluetooth(true),
        // bluetoothState 1 and a result of false.
        if (policyCode == null) {
            if (this.bluetoothState == 0)
                allowBluetooth(true);

            this.bluetoothState = 1;
            return false;
        } else {
            this.bluetoothState = policyCode;
        }


        // Codes: 0 disallows, 1 allows, 2 allows and also switches Bluetooth on. If allowing
        // fails, && skips setBluetoothEnabled. Any other code was stored above but returns false
        // with no policy call.
        if (policyCode == 0) {
            return allowBluetooth(false);
        } else if (policyCode == 1) {
            return allowBluetooth(true);
        } else if (policyCode == 2) {
            return allowBluetooth(true) && setBluetoothEnabled(true);
        } else {
            return false;
        }
    }

    protected boolean allowBluetooth(boolean enabled) {
        try {
            return restrictionPolicy.allowBluetooth(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at allowBluetooth: " + se.getMessage());
            return false;
        }
    }

    @Override
    public boolean setWifiState(Integer policyCode) {
        // Same null handling as setBluetoothState: it allows Wi-Fi again only if the stored state
        // was 0, then resets the state to 1 and returns false.
        if (policyCode == null) {
            if (wifiState == 0) allowWiFi(true);
            wifiState = 1;
            return false;
        } else {
            wifiState = policyCode;
        }

        // Codes 0, 1 and 2 mean disallow, allow, and allow then switch on; other codes return
        // false after being stored.
        if (policyCode == 0) {
            return allowWiFi(false);
        } else if (policyCode == 1) {
            return allowWiFi(true);
        } else if (policyCode == 2) {

            return allowWiFi(true) && setWifiEnabled(true);
        } else {
            return false;
        }
    }

    protected boolean allowWiFi(boolean enabled) {
        try {
            return this.restrictionPolicy.allowWiFi(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at allowWifi: " + se.getMessage());
            return false;
        }
    }

    @Override
    public boolean setSettingsChangesAllowed(boolean enabled) {
        try {
            return this.restrictionPolicy.allowSettingsChanges(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at allowSettingsChanges: " + se.getMessage());
            return false;
        }
    }
    @Override
    public boolean setGpsState(Integer policyCode) {
        // Stays false for codes other than 0, 1 and 2, which are still stored in gpsState.
        boolean retVal = false;

        // A null code allows GPS again if it was disallowed (state 0), resets gpsState to 1 and
        // returns false.
        if (policyCode == null) {
            if (gpsState == 0)
                allowGps(true);

            gpsState = 1;
            return false;
        } else gpsState = policyCode;

        if (policyCode == 0) {
            retVal = allowGps(false);
        } else if (policyCode == 1) {
            retVal = allowGps(true);
        } else if (policyCode == 2) {
            // setGpsEnabled runs only if allowGps(true) succeeded.
            retVal = allowGps(true) && setGpsEnabled(true);
        }

        return retVal;
    }


    protected boolean allowGps(boolean enabled) {
        // The location policy is fetched on each call and only the "gps" provider is changed.
        LocationPolicy locationPolicy = enterpriseDeviceManager.getLocationPolicy();
        try {
            return locationPolicy.setLocationProviderState("gps", enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at allowGps: " + se.getMessage());
            return false;
        }
    }

    @Override
    public boolean checkPolicyJson(JSONObject policyObject) {
        // The superclass result is what this method always returns; the Samsung steps below only
        // add side effects.
        boolean ret = super.checkPolicyJson(policyObject);
        if (policyObject == null) return ret;

        // Without password-policy access, the whole policy is saved to the reserved Samsung
        // settings (read by loadSettings) and the email settings are not applied.
        if (!enterpriseManager.canUsePasswordPolicy()) {
            prefs.saveReservedSamsungSettings(policyObject);
            return ret;
        }

        JSONObject emailSettings = policyObject.optJSONObject("emailSettings");
        if (emailSettings != null) {
            // Email settings are applied only when the policy has an emailSettings object and the
            // password policy is usable.
            new EmailHandler(context, null).parseAndAddEmail(emailSettings);
        }

        return ret;
    }

    @Override
    public boolean applyVpnSettings(JSONObject policyObject) {
        if (vpnConfigHandler == null) {
            vpnConfigHandler = new VpnConfigHandler(context, null);
        }

        // The handler returns a result JSON, and ResultJsonHelper.isSuccess turns it into this
        // method's boolean.
        return ResultJsonHelper.isSuccess(vpnConfigHandler.setVpn(policyObject));
    }

    @Override
    public boolean setMicrophoneAllowed(boolean enabled) {
        try {
            return restrictionPolicy.setMicrophoneState(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "allowMicrophone, SecurityException: " + se.getMessage());
            return false;
        }
    }

    @Override
    public boolean setExternalStorageAllowed(boolean enabled) {
        try {
            return restrictionPolicy.setSdCardState(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
            return false;
        }
    }

    @Override
    public boolean setUsbAllowed(boolean enabled) {
        try {
            return restrictionPolicy.setUsbMediaPlayerAvailability(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
            return false;
        }
    }

    @Override
    public boolean setUsbDebuggingAllowed(boolean allowed) {
        try {
            return restrictionPolicy.setUsbDebuggingEnabled(allowed);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
            return false;
        }
    }

    @Override
    public boolean isTetheringAllowed() throws NotSupportedException {
        // Reports the canUsePasswordPolicy check of SamsungHelper; the restriction policy is not
        // queried.
        return enterpriseManager.canUsePasswordPolicy();
    }

    protected boolean unlockCredentialStorage() {
        try {
            // Both VPN methods call this before touching profiles. A SecurityException gives
            // false, which makes them return false too.
            return securityPolicy.unlockCredentialStorage("");
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
            return false;
        }
    }

    protected int wifiSecurityCode(String name) {
        // Switching on a null name throws NullPointerException. For example, "wpa" gives 2 and
        // "eap_tls" gives 7; any other string throws IllegalArgumentException.
        switch (name) {
            case "open":
                return 0;
            case "wep":
                return 1;
            case "wpa":
                return 2;
            case "eap_leap":
                return 3;
            case "eap_fast":
                return 4;
            case "eap_peap":
                return 5;
            case "eap_ttls":
                return 6;
            case "eap_tls":
                return 7;
            default:
                throw new IllegalArgumentException(name+" is not recognized.");
        }

    }

    @Override
    public boolean setScreenCaptureAllowed(boolean enabled) {
        // Stays false if the call throws a SecurityException, so callers see a refusal and a
        // failure the same way.
        boolean success = false;
        try {
            success = restrictionPolicy.setScreenCapture(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return success;
    }

    @Override
    public boolean setNonMarketAppsAllowed(boolean allowed) {
        boolean success = false;
        try {
            success = restrictionPolicy.setAllowNonMarketApps(allowed);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return success;
    }

    @Override
    public boolean setTetheringAllowed(boolean enabled) {
        boolean success = false;
        try {
            success = restrictionPolicy.setTethering(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return success;
    }

    @Override
    public boolean setMobileNetworkAllowed(boolean enabled) {
        boolean success = false;

        try {
            // Unlike the other setters, this also catches any other Exception, logs it and returns
            // false.
            success = restrictionPolicy.setCellularData(enabled);
            return success;
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at allowMobileNetworkNew: " + se.getMessage());
        } catch (Exception e) {
            AppLogger.warn("SamsungDeviceManager", "Exception at allowMobileNetworkNew: " + e.getMessage());
        }
        return success;
    }

    @Override
    public void setDataRoamingAllowed(boolean enabled) {
        try {
            // Void, so a refused roaming-data change is only logged; setRoamingSync below behaves
            // the same way.
            roamingPolicy.setRoamingData(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
    }

    @Override
    public void setRoamingSyncAllowed(boolean enabled) {
        try {
            roamingPolicy.setRoamingSync(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
    }

    @Override
    public void setAirplaneModeAllowed(boolean enabled) {
        try {
            // Uses the system-level controller when the app is Samsung-signed; otherwise it falls
            // back to allowAirplaneMode. Any exception from either path is caught and logged.
            if (airplaneModeController != null) {
                airplaneModeController.setAirplaneModeAllowed(enabled);
            } else {
                AppLogger.debug("SamsungDeviceManager", "Not signed by Samsung");
                allowAirplaneMode(enabled);
            }
        } catch (Exception e) {
            AppLogger.error("SamsungDeviceManager", "Exception at Samsung allowAirplaneMode: " + e.getMessage());
        }
    }

    @Override
    public long getBytesReceivedWifi() {
        long ret = 0;
        try {
            // Returns 0 when Wi-Fi statistics are turned off, so 0 can mean disabled, refused or
            // no traffic; getBytesSentWifi below works the same way.
            if (deviceInventory.getWifiStatisticEnabled())
                ret = deviceInventory.getBytesReceivedWiFi();
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return ret;
    }

    @Override
    public long getBytesSentWifi() {
        long ret = 0;
        try {
            if (deviceInventory.getWifiStatisticEnabled())
                ret = deviceInventory.getBytesSentWiFi();
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return ret;
    }

    @Override
    public boolean setWifiStatisticsEnabled(boolean enabled) {
        boolean success = false;
        try {
            // Turning this on is what lets getBytesReceivedWifi and getBytesSentWifi return real
            // counts.
            success = deviceInventory.setWifiStatisticEnabled(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return success;
    }

    @Override
    public boolean setDataCallStatisticsEnabled(boolean enabled) {
        boolean success = false;
        try {
            success = deviceInventory.setDataCallStatisticsEnabled(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return success;
    }

    @Override
    public long getBytesReceivedNetwork() {
        long ret = 0;
        try {
            // Unlike the Wi-Fi counters, this does not check a statistics-enabled flag first; 0 is
            // returned only on a SecurityException.
            ret = deviceInventory.getBytesReceivedNetwork();
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return ret;
    }

    @Override
    public long getBytesSentNetwork() {
        long ret = 0;
        try {
            ret = deviceInventory.getBytesSentNetwork();
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return ret;
    }

    /**
     * Does nothing beyond logging; the fallback in setAirplaneModeAllowed relies on this.
     */
    protected void allowAirplaneMode(boolean allowed) {
        AppLogger.debugOnly("SamsungDeviceManager", "allowAirplaneMode is not supported");
    }

    @Override
    public boolean setMockLocationAllowed(boolean allowed) {
        boolean success = false;
        try {
            success = restrictionPolicy.setMockLocation(allowed);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return success;
    }

    @Override
    public boolean setDeveloperModeAllowed(boolean allowed) throws NotSupportedException {
        throw new NotSupportedException();
    }

    @Override
    public boolean setAndroidUpdatesAllowed(boolean enabled) throws NotSupportedException {
        boolean success = false;
        try {
            // Declares NotSupportedException but never throws it; a SecurityException gives false.
            success = restrictionPolicy.allowOTAUpgrade(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return success;
    }

    @Override
    public boolean setAutoTimeEnabled(boolean enabled) throws NotSupportedException {

        boolean success = false;
        try {
            // Also declares NotSupportedException without throwing it; a refused call yields
            // false.
            success = dateTimePolicy.setAutomaticTime(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException: " + se.getMessage());
        }
        return success;
    }

    private SystemDeviceManager createAirplaneController(Context context) {
        // Decides once, at construction time, whether setAirplaneModeAllowed can use a
        // SystemDeviceManager.
        return AppUtils.isSignedBySamsung(context) ? new SystemDeviceManager(context) : null;
    }

    @Override
    public void setSystemTime(long value) {
        try {
            // Both current allowances are read before anything changes so they can be restored
            // after the date is set. A SecurityException here skips the whole change.
            boolean settingsChangesAllowed = isSettingsChangesAllowed();
            boolean dateChangeAllowed = isDateChangeAllowed();

            if (!settingsChangesAllowed) {
                // The settings restriction is lifted first, since setting the date may need
                // settings changes to be allowed.
                setSettingsChangesAllowed(true);
            }

            if (!dateChangeAllowed) {
                try {
                    setDateTimeChangeAllowed(true);
                } catch (NotSupportedException e) {
                    AppLogger.error("SamsungDeviceManager", "NotSupportedException in changeDate: " + e.getMessage());
                }
            }

            // The result of setDate is ignored, and the restrictions are restored whether or not
            // it succeeded.
            setDate(value);

            // Restores the recorded settings allowance; if it was already allowed, this just sets
            // true again.
            setSettingsChangesAllowed(settingsChangesAllowed);

            try {
                // Restores the recorded date allowance. Because isDateChangeAllowed returns true
                // here, this always passes true, and the lifting branch above never runs.
                setDateTimeChangeAllowed(dateChangeAllowed);
            } catch (NotSupportedException e) {
                AppLogger.debugOnly("SamsungDeviceManager", "NotSupportedException in changeDate: " + e.getMessage());
            }
        } catch (SecurityException se) {
            AppLogger.error("SamsungDeviceManager", "SecurityException in changeDate: " + se.getMessage());
        }
    }

    public boolean isSettingsChangesAllowed() throws SecurityException {

        // Passes false to the policy query; a SecurityException propagates to the caller, and
        // setSystemTime catches it.
        return restrictionPolicy.isSettingsChangesAllowed(false);
    }

    protected boolean setDate(long value) {

        // Calendar.getInstance uses the default time zone, so the epoch value is split into local
        // date and time fields.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);
        try {
            // The argument order is day, month, year, hour, minute, second. MONTH is Calendar's
            // zero-based month and HOUR_OF_DAY is the 24-hour hour; millisecond precision is lost.
            return dateTimePolicy.setDateTime(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        } catch (SecurityException se) {
            AppLogger.warn("SamsungDeviceManager", "SecurityException at setDate: " + se.getMessage());
        }
        return false;
    }

    /**
     * Always true here. setSystemTime treats false as a reason to lift the date restriction for a
     * moment.
     */
    public boolean isDateChangeAllowed() throws SecurityException {
        return true;
    }

}
