// Stand-in for Samsung's Knox SDK (not served by any registry): keeps what is set, no device behind it.
// Only a Samsung device has it: elsewhere making one fails, as the platform has no such manager there.
package android.app.enterprise;

import android.content.Context;
import android.os.Build;

public class EnterpriseDeviceManager {

    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_2,
        ENTERPRISE_SDK_VERSION_2_1,
        ENTERPRISE_SDK_VERSION_2_2,
        ENTERPRISE_SDK_VERSION_3,
        ENTERPRISE_SDK_VERSION_4,
        ENTERPRISE_SDK_VERSION_4_0_1,
        ENTERPRISE_SDK_VERSION_4_1,
        ENTERPRISE_SDK_VERSION_5,
        ENTERPRISE_SDK_VERSION_5_1,
        ENTERPRISE_SDK_VERSION_5_2,
        ENTERPRISE_SDK_VERSION_5_3,
        ENTERPRISE_SDK_VERSION_5_4,
        ENTERPRISE_SDK_VERSION_5_4_1,
        ENTERPRISE_SDK_VERSION_5_5,
        ENTERPRISE_SDK_VERSION_5_5_1,
        ENTERPRISE_SDK_VERSION_5_6,
        ENTERPRISE_SDK_VERSION_5_7,
        ENTERPRISE_SDK_VERSION_5_7_1
    }

    // One set of policies per process, so every manager instance sees what another one set.
    private static final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private static final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private static final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private static final DeviceInventory deviceInventory = new DeviceInventory();
    private static final EmailAccountPolicy emailAccountPolicy = new EmailAccountPolicy();
    private static final EmailPolicy emailPolicy = new EmailPolicy();
    private static final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();
    private static final FirewallPolicy firewallPolicy = new FirewallPolicy();
    private static final LocationPolicy locationPolicy = new LocationPolicy();
    private static final PasswordPolicy passwordPolicy = new PasswordPolicy();
    private static final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private static final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private static final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private static final SecurityPolicy securityPolicy = new SecurityPolicy();
    private static final VpnPolicy vpnPolicy = new VpnPolicy();
    private static final WifiPolicy wifiPolicy = new WifiPolicy();
    private static boolean adminRemovable = true;

    public EnterpriseDeviceManager(Context context) {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new UnsupportedOperationException("No enterprise manager on " + Build.MANUFACTURER);
        }
    }

    /**
     * Always reports the last constant listed, ENTERPRISE_SDK_VERSION_5_7_1, whatever the device,
     * while Knox reports the version the device actually supports.
     */
    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        EnterpriseSdkVersion[] versions = EnterpriseSdkVersion.values();
        return versions[versions.length - 1];
    }

    /**
     * Only records the flag; there is no device admin here whose removal it could block, as it
     * does in Knox.
     */
    public boolean setAdminRemovable(boolean removable) {
        adminRemovable = removable;
        return true;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public ApnSettingsPolicy getApnSettingsPolicy() {
        return apnSettingsPolicy;
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public DeviceInventory getDeviceInventory() {
        return deviceInventory;
    }

    public EmailAccountPolicy getEmailAccountPolicy() {
        return emailAccountPolicy;
    }

    public EmailPolicy getEmailPolicy() {
        return emailPolicy;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return exchangeAccountPolicy;
    }

    public FirewallPolicy getFirewallPolicy() {
        return firewallPolicy;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public PasswordPolicy getPasswordPolicy() {
        return passwordPolicy;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return phoneRestrictionPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public RoamingPolicy getRoamingPolicy() {
        return roamingPolicy;
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public VpnPolicy getVpnPolicy() {
        return vpnPolicy;
    }

    public WifiPolicy getWifiPolicy() {
        return wifiPolicy;
    }
}
