/*
 * Picks and builds Samsung enterprise policy helpers that match the device's Samsung MDM SDK
 * level, and activates the Samsung license when it is needed. The constructor gets the platform
 * EnterpriseDeviceManager once and records whether it was found in mdmState, which
 * isEnterpriseSupported then reads. The create*Management factories each map the reported
 * EnterpriseSdkVersion to a version-specific class. If the running platform lacks
 * getEnterpriseSdkVer or one of the enum constants, they fall back to the most basic class. The
 * license key is static, so every instance shares it.
 */
package com.lannomex.android.bormdm.app;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseDeviceManager.EnterpriseSdkVersion;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.management.app.AppManagementV4;
import com.lannomex.android.bormdm.app.management.app.AppManagementV5;
import com.lannomex.android.bormdm.app.management.app.AppManagementV5_6;
import com.lannomex.android.bormdm.app.management.app.AppManagementV5_7;
import com.lannomex.android.bormdm.app.management.app.SamsungAppManager;
import com.lannomex.android.bormdm.app.management.device.AirFeatureDeviceManager;
import com.lannomex.android.bormdm.app.management.device.DataSavingDeviceManager;
import com.lannomex.android.bormdm.app.management.device.ExchangeDeviceManager;
import com.lannomex.android.bormdm.app.management.device.PowerSavingDeviceManager;
import com.lannomex.android.bormdm.app.management.device.SamsungDeviceManager;
import com.lannomex.android.bormdm.app.management.device.SamsungMdm3KioskDeviceManager;
import com.lannomex.android.bormdm.app.management.device.SamsungMdm4DeviceManager;
import com.lannomex.android.bormdm.app.management.security.SecurityManagementBase;
import com.lannomex.android.bormdm.app.management.email.SamsungEmailManager;
import com.lannomex.android.bormdm.app.management.email.SamsungEmailPolicyManager;

public class SamsungHelper {
    private final Context context;
    private DeviceAdminHelper adminHelper;
    /**
     * Set once in the constructor; getEnterpriseManager retries creation if it is null, but the
     * other methods use this field directly.
     */
    private EnterpriseDeviceManager enterpriseManager;
    /**
     * Only updateMdmState writes it, and the constructor calls that once, so it reflects the first
     * creation attempt and not later retries.
     */
    private int mdmState = -1; //-1 unknown; 0 absent; 1 OK

    /**
     * Static, so a key set through any instance or by the static setter is what every instance's
     * activateLicense2 sends.
     */
    private static String licenseKey;

    public SamsungHelper(Context context) {
        this.context = context;
        adminHelper = new DeviceAdminHelper(context);
        enterpriseManager = createEnterpriseManager();
        updateMdmState();
    }

    public EnterpriseDeviceManager getEnterpriseManager() {
        if (enterpriseManager == null) {
            enterpriseManager = createEnterpriseManager();
        }
        return enterpriseManager;
    }

    private EnterpriseDeviceManager createEnterpriseManager() {
        // The service name is passed as a literal rather than a constant. A null result leads to
        // the direct constructor below.
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager)
                context.getSystemService("enterprise_policy");
        if (edm == null) {
            try {
                // A RuntimeException is swallowed, so the method returns null instead of failing
                // the caller.
                edm = new EnterpriseDeviceManager(context);
            } catch (RuntimeException ignore) {
            }
        }
        return edm;
    }


    public static void setLicenseKey(String licenseKey) {
        SamsungHelper.licenseKey = licenseKey;
    }

    public static void clearLicenseKey() {
        SamsungHelper.licenseKey = null;
    }

    public static boolean hasLicenseKey() {
        // Null and the empty string both count as no key.
        return licenseKey != null && !licenseKey.equals("");
    }

    private void updateMdmState() {
        if (enterpriseManager != null) {
            mdmState = 1;
        } else {
            mdmState = 0;
        }
    }

    public boolean isEnterpriseSupported() {
        if (mdmState == 1) {
            // Needs both a manager and either an API level above JELLY_BEAN (16) or the legacy
            // check in AppUtils. On API 16 or lower without legacy support it is false even when a
            // manager exists.
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ||
                    AppUtils.supportsLegacyEnterprise(context);
        } else {
            return false;
        }
    }

    public boolean isLegacySamsungDevice() {
        // Unlike isEnterpriseSupported, this uses only the build level and manufacturer string and
        // does not need a manager.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN &&
                "samsung".equals(Build.MANUFACTURER);
    }

    /**
     * Checks whether Samsung's password policy can be queried while we are
     * device administrator; a SecurityException means it cannot be used.
     */
    public boolean canUsePasswordPolicy() {
        if (adminHelper.isAdminActive()) {
            PasswordPolicy pp = enterpriseManager.getPasswordPolicy();
            try {
                // The returned value is ignored; the call only probes whether the policy accepts
                // this admin component.
                pp.getMinPasswordComplexChars(new ComponentName(context, MdmDeviceAdmin.class));
                return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        return false;
    }

    public void enforceLicense() {
        // Device owners skip license activation entirely.
        if (isEnterpriseSupported() && !AppUtils.isDeviceOwner(context))
        {
            // activate the license when the password policy is not usable yet
            if (adminHelper.isAdminActive() && !canUsePasswordPolicy()) {
                // Called only when admin is active but the probe throws SecurityException. It
                // still does nothing unless getLicenseStatus is 0 and a key has been set.
                activateLicense2();
            }
        }
    }

    public void activateLicense2() {
        // getLicenseStatus returns 1 for SDK 2 through 3 and when the version query is missing, so
        // activation happens only on other SDK levels.
        if (getLicenseStatus() == 0 && hasLicenseKey()) {
            EnterpriseLicenseManager.getInstance(context)
                    .activateLicense(licenseKey);
        }
    }


    public String getSamsungMdmVersion() {
        if (isEnterpriseSupported()) {
            return buildSdkVersionString();
        } else {
            return "-";
        }
    }


    public String buildSdkVersionString() {
        try {
            EnterpriseSdkVersion mdmVersion = enterpriseManager.getEnterpriseSdkVer();
            // Skips the enum prefix plus its underscore: 22 + 1 = 23 characters. For example,
            // ENTERPRISE_SDK_VERSION_5_4_1 gives "5_4_1", which becomes "5.4.1".
            int left = "ENTERPRISE_SDK_VERSION".length() + 1;
            String dotted = mdmVersion.name().substring(left).replace("_", ".");
            // A single-digit version such as "3" from ENTERPRISE_SDK_VERSION_3 is padded to "3.0".
            if (dotted.length() == 1)
                dotted = dotted + ".0";
            return "Samsung MDM " + dotted;
        } catch (NoSuchMethodError e) {
            // A platform without getEnterpriseSdkVer is reported as version 1.0.
            return "Samsung MDM " + "1.0";
        } catch (StringIndexOutOfBoundsException e) {
            // Reached if a constant name is shorter than the 23-character prefix.
            AppLogger.error("SamsungHelper", "StringIndexOutOfBoundsException in getSamSdkVersion: " + e.getMessage());
            return "-";
        }
    }

    public int getLicenseStatus() {
        try {
            EnterpriseDeviceManager.EnterpriseSdkVersion mdmVersion = enterpriseManager.getEnterpriseSdkVer();
            if (mdmVersion == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 ||
                    mdmVersion == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 ||
                    mdmVersion == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2 ||
                    mdmVersion == EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_3 ) {
                // Returns 1 for SDK 2, 2.1, 2.2 and 3, and 0 for every later level.
                // activateLicense2 acts only on 0.
                return 1;
            } else {
                return 0;
            }
        } catch (NoSuchMethodError e) {
            // A missing getEnterpriseSdkVer is treated like the early SDKs, so no activation is
            // attempted.
            return 1;
        }
    }

    public SamsungDeviceManager createDeviceManagement() {
        try {
            // Resolving a constant that the platform's enum lacks throws NoSuchFieldError, which
            // leads to the basic manager below.
            EnterpriseSdkVersion ver = enterpriseManager.getEnterpriseSdkVer();
            if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2) {
                return new SamsungDeviceManager(context);
            } else if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_3) {
                return new SamsungMdm3KioskDeviceManager(context);
            } else if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4 ||
                ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4_0_1 ||
                ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4_1) {
                return new SamsungMdm4DeviceManager(context);
            } else if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_1) {
                return new ExchangeDeviceManager(context);
            } else if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_2 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_3 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_4 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_4_1 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_5 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_5_1 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_6 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_7) {
                return new AirFeatureDeviceManager(context);
            } else if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_7_1)
            {
                return new DataSavingDeviceManager(context);
            }
            else {
                // Any version not listed above, including ones newer than 5.7.1, gets this
                // manager.
                return new PowerSavingDeviceManager(context);
            }
        } catch (NoSuchFieldError e) {
            return new SamsungDeviceManager(context);
        } catch (NoSuchMethodError e) {
            return new SamsungDeviceManager(context);
        }
    }

    public SamsungEmailManager createEmailManagement() {
        try {
            EnterpriseSdkVersion ver = enterpriseManager.getEnterpriseSdkVer();
            // SDK 2 through 3 use the basic email manager; every other level uses the policy
            // manager.
            if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_3) {
                return new SamsungEmailManager(context);
            } else {
                return new SamsungEmailPolicyManager(context);
            }
        } catch (NoSuchFieldError e) {
            return new SamsungEmailManager(context);
        } catch (NoSuchMethodError e) {
            return new SamsungEmailManager(context);
        }
    }

    public SamsungAppManager createAppManagement() {
        try {
            EnterpriseSdkVersion ver = enterpriseManager.getEnterpriseSdkVer();
            if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_1 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_2_2) {
                return new SamsungAppManager(context);
            } else if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_3 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4_0_1 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_4_1) {
                return new AppManagementV4(context);
            } else if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_1 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_2 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_3 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_4 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_4_1 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_5 ||
                    ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_5_1) {
                return new AppManagementV5(context);
            } else if (ver == EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_6) {
                return new AppManagementV5_6(context);
            }
            else {
                // Any level not listed above, including 5.7 and later, gets the 5.7 manager.
                return new AppManagementV5_7(context);
            }
        } catch (NoSuchFieldError e) {
            return new SamsungAppManager(context);
        } catch (NoSuchMethodError e) {
            return new SamsungAppManager(context);
        }
    }

    public SecurityManagementBase createCallRestrictionManager() {
        try {
            // compareTo orders enum constants by their declaration order, so this relies on the
            // platform's enum listing versions in ascending order.
            if (enterpriseManager.getEnterpriseSdkVer().compareTo(
                    EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5) >= 0) {
                return new com.lannomex.android.bormdm.app.management.security.SecurityManagementV5(context);
            } else {
                return new SecurityManagementBase(context);
            }
        } catch (NoSuchFieldError e) {
            return new SecurityManagementBase(context);
        } catch (NoSuchMethodError e) {
            return new SecurityManagementBase(context);
        }
    }
}
