/*
 * Chooses which implementation of each device-management feature to build for the current device.
 * The choice rests on AppUtils checks (hasSamsungAddon, isSamsungDevice, device owner, profile
 * owner, system app) and on the Android API level. Callers get the single factory from getInstance
 * and ask it for a manager, passing a Context. Each getter tests its conditions in a fixed order;
 * the first one that holds picks the class, and a base class is the fallback. Apart from its
 * singleton the factory holds no fields, so it keeps none of the managers it returns.
 */
package com.lannomex.android.bormdm.app;

import android.content.Context;
import android.os.Build;

import com.lannomex.android.bormdm.app.location.DeviceLocationAdmin;
import com.lannomex.android.bormdm.app.location.LocationAdministrator;
import com.lannomex.android.bormdm.app.location.SamLocationAdminAddon;
import com.lannomex.android.bormdm.app.location.SamsungLocationAdmin;
import com.lannomex.android.bormdm.app.management.apn.ApnManager;
import com.lannomex.android.bormdm.app.management.apn.SamsungApnManager;
import com.lannomex.android.bormdm.app.management.app.backup.AppBackupManager;
import com.lannomex.android.bormdm.app.management.app.backup.SamsungAppBackupManager;
import com.lannomex.android.bormdm.app.management.app.AppEnabler;
import com.lannomex.android.bormdm.app.management.app.AppEnablerApi21;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.app.AppManagerKitKat;
import com.lannomex.android.bormdm.app.management.app.AppManagerLollipop;
import com.lannomex.android.bormdm.app.management.app.AppPolicyManager;
import com.lannomex.android.bormdm.app.management.app.AppPolicyManagerCompat;
import com.lannomex.android.bormdm.app.management.app.DevicePolicyAppManager;
import com.lannomex.android.bormdm.app.management.app.LockTaskAppManager;
import com.lannomex.android.bormdm.app.management.app.LollipopAppManager;
import com.lannomex.android.bormdm.app.management.app.MarshmallowAppManager;
import com.lannomex.android.bormdm.app.management.networkusage.CameraManagerCompat;
import com.lannomex.android.bormdm.app.management.networkusage.NetworkDataManager;
import com.lannomex.android.bormdm.app.management.data.bluetooth.BluetoothController;
import com.lannomex.android.bormdm.app.management.data.bluetooth.MarshmallowBluetoothController;
import com.lannomex.android.bormdm.app.management.device.DeviceAdminBase;
import com.lannomex.android.bormdm.app.management.device.DeviceFeatureManager;
import com.lannomex.android.bormdm.app.management.device.DeviceInfoManager;
import com.lannomex.android.bormdm.app.management.device.DeviceInfoManagerLegacy;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.management.device.KioskDeviceManager;
import com.lannomex.android.bormdm.app.management.device.LegacyLocationDeviceManager;
import com.lannomex.android.bormdm.app.management.device.LimitedDeviceManager;
import com.lannomex.android.bormdm.app.management.device.PolicyDeviceManager;
import com.lannomex.android.bormdm.app.management.device.RestrictionDeviceManager;
import com.lannomex.android.bormdm.app.management.device.SamsungDeviceManagerAddon;
import com.lannomex.android.bormdm.app.management.device.ScreenShareDeviceManager;
import com.lannomex.android.bormdm.app.management.device.SystemDeviceManager;
import com.lannomex.android.bormdm.app.management.device.UnsupportedDeviceManager;
import com.lannomex.android.bormdm.app.management.device.flashlight.Camera2FlashLightManager;
import com.lannomex.android.bormdm.app.management.device.flashlight.FlashLightManager;
import com.lannomex.android.bormdm.app.management.email.EmailManager;
import com.lannomex.android.bormdm.app.management.email.SamsungEmailManagerAddon;
import com.lannomex.android.bormdm.app.management.screenlock.ContextHolder;
import com.lannomex.android.bormdm.app.management.screenlock.DefaultContextHolder;
import com.lannomex.android.bormdm.app.management.screenlock.ParentProfileScreenLockManager;
import com.lannomex.android.bormdm.app.management.screenlock.SamsungScreenLockManager;
import com.lannomex.android.bormdm.app.management.screenlock.SamsungScreenLockManagerAddon;
import com.lannomex.android.bormdm.app.management.screenlock.ScreenLockManager;
import com.lannomex.android.bormdm.app.management.log.CpuUsageMonitor;
import com.lannomex.android.bormdm.app.management.log.CpuUsageSource;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.log.InfoCollector;
import com.lannomex.android.bormdm.app.management.log.LogManagerMarshmallow;
import com.lannomex.android.bormdm.app.management.log.PowerSaveInfoCollector;
import com.lannomex.android.bormdm.app.management.log.SamsungCpuUsageMonitor;
import com.lannomex.android.bormdm.app.management.network.ContactsManager;
import com.lannomex.android.bormdm.app.management.network.ContactsManagerLegacy;
import com.lannomex.android.bormdm.app.management.network.NetworkManager;
import com.lannomex.android.bormdm.app.management.network.SamsungWifiSettingsManager;
import com.lannomex.android.bormdm.app.management.network.WifiSettingsManager;
import com.lannomex.android.bormdm.app.management.settings.SamsungSettingsManager;
import com.lannomex.android.bormdm.app.management.settings.SamsungSettingsManagerAddon;
import com.lannomex.android.bormdm.app.management.settings.SettingsManager;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportManager;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportManagerCompat;
import com.lannomex.android.bormdm.app.quicksupport.SystemRemoteController;

public final class ManagementFactory {
    /**
     * volatile, so a thread that reads a non-null value also sees a fully constructed object, as
     * double-checked locking needs.
     */
    private static volatile ManagementFactory instance;

    public static ManagementFactory getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from creating two factories.
        if (instance == null) {
            synchronized (ManagementFactory.class) {
                if (instance == null) {
                    instance = new ManagementFactory();
                }
            }
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a factory.
     */
    private ManagementFactory() {
    }

    public AppBackupManager getAppBackupManager(Context context) {
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungAppBackupManager(context);
        }

        return new AppBackupManager(context);
    }

    /**
     * Order matters: a device that passes hasSamsungAddon gets AppManagerLollipop even if it is
     * also a device owner or a system app. The device-owner test runs only when both vendor checks
     * fail.
     */
    public AppManager getAppManager(Context context) {
        if (AppUtils.hasSamsungAddon(context)) {
            return new AppManagerLollipop(context);
        }
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungHelper(context).createAppManagement();
        }
        // The device-owner case goes through the version ladder below, so the concrete class also
        // depends on the API level.
        if (AppUtils.isDeviceOwner(context)) {
            return getAppManagerForVersion(context);
        }
        if (AppUtils.isSystemApp(context)) {
            return new AppManagerKitKat(context);
        }

        return new AppManager(context);
    }

    /**
     * Picks the newest class whose minimum level the device meets. For example, SDK 22 fails the M
     * check (23) and passes the LOLLIPOP check (21), so it gets LollipopAppManager; anything below
     * 21 gets DevicePolicyAppManager.
     */
    public DevicePolicyAppManager getAppManagerForVersion(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new MarshmallowAppManager(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopAppManager(context);
        }

        return new DevicePolicyAppManager(context);
    }

    public ApnManager getApnManager(Context context) {
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungApnManager(context);
        }

        return new ApnManager();
    }

    public ScreenLockManager getScreenLockManager(Context context) {
        if (AppUtils.hasSamsungAddon(context)) {
            return new SamsungScreenLockManagerAddon(context);
        }
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungScreenLockManager(context);
        }
        // Profile owners get the parent-profile manager only from N on; a profile owner on an
        // older release falls through to ScreenLockManager.
        if (AppUtils.isProfileOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new ParentProfileScreenLockManager(context);
        }

        return new ScreenLockManager(context);
    }

    /**
     * Uses the same priority as getAppManager: addon, then vendor device, then device owner by
     * version, then system app, then the base class.
     */
    public DeviceSettingsManager getDeviceManager(Context context) {
        if (AppUtils.hasSamsungAddon(context)) {
            return new SamsungDeviceManagerAddon(context);
        }
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungHelper(context).createDeviceManagement();
        }
        if (AppUtils.isDeviceOwner(context)) {
            return getDeviceManagerForVersion(context);
        }
        if (AppUtils.isSystemApp(context)) {
            return new SystemDeviceManager(context);
        }

        return new DeviceSettingsManager(context);
    }

    /**
     * Uses the same ladder: level 23 and up gets KioskDeviceManager, levels 21 and 22 get
     * RestrictionDeviceManager, and lower levels get PolicyDeviceManager.
     */
    public PolicyDeviceManager getDeviceManagerForVersion(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new KioskDeviceManager(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new RestrictionDeviceManager(context);
        }

        return new PolicyDeviceManager(context);
    }

    public SettingsManager getFirewallManager(Context context) {
        if (AppUtils.hasSamsungAddon(context)) {
            return new SamsungSettingsManagerAddon(context);
        }
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungSettingsManager(context);
        }

        return new SettingsManager();
    }

    /**
     * Each branch tests an upper bound, so the first bound above the device level wins. For
     * example, SDK 17 is not below JELLY_BEAN_MR1 (17) but is below KITKAT (19), so it gets
     * LegacyLocationDeviceManager. SDK 19 gets ScreenShareDeviceManager, and 21 or higher gets
     * DeviceFeatureManager.
     */
    public DeviceFeatureManager getDeviceFeatureManager(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return new UnsupportedDeviceManager(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return new LimitedDeviceManager(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new DeviceAdminBase(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return new LegacyLocationDeviceManager(context);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new ScreenShareDeviceManager(context);
        }

        return new DeviceFeatureManager(context);
    }

    public QuickSupportManager getQuickSupportManager(Context context) {
        // The vendor check runs before the system-app check, so a system app on such a device
        // still gets QuickSupportManagerCompat.
        if (AppUtils.isSamsungDevice(context)) {
            return new QuickSupportManagerCompat();
        }
        if (AppUtils.isSystemApp(context)) {
            return new SystemRemoteController();
        }

        return new QuickSupportManager();
    }

    public ContextHolder getContextHolder(Context context) {
        // Only releases below HONEYCOMB (11) get DefaultContextHolder.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                ? new DefaultContextHolder(context)
                : new ContextHolder(context);
    }

    /**
     * Level 23 and up gets LogManagerMarshmallow, 21 and 22 get PowerSaveInfoCollector, 18 to 20
     * get InfoCollector, and anything lower gets the base DeviceStateReporter.
     */
    public DeviceStateReporter getLogManager(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new LogManagerMarshmallow(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new PowerSaveInfoCollector(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new InfoCollector(context);
        }

        return new DeviceStateReporter(context);
    }

    public DeviceInfoManager getUsbStorageManager(Context context) {
        // HONEYCOMB_MR1 is level 12, so only levels below 12 get the legacy class.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1
                ? new DeviceInfoManagerLegacy(context)
                : new DeviceInfoManager(context);
    }

    public LocationAdministrator getLocationManager(Context context) {
        // Order is addon, vendor device, system app, then the base LocationAdministrator;
        // device-owner status is not consulted here.
        if (AppUtils.hasSamsungAddon(context)) {
            return new SamLocationAdminAddon(context);
        }
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungLocationAdmin(context);
        }
        if (AppUtils.isSystemApp(context)) {
            return new DeviceLocationAdmin(context);
        }

        return new LocationAdministrator(context);
    }

    public NetworkManager getCallRestrictionManager(Context context) {
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungHelper(context).createCallRestrictionManager();
        }

        return new NetworkManager(context);
    }

    public WifiSettingsManager getWifiManager(Context context) {
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungWifiSettingsManager(context);
        }

        return new WifiSettingsManager();
    }

    public CpuUsageSource getLogCollector(Context context) {
        // Only the addon check leads to SamsungCpuUsageMonitor; a vendor device without the addon
        // gets CpuUsageMonitor.
        if (AppUtils.hasSamsungAddon(context)) {
            return new SamsungCpuUsageMonitor(context);
        }
        if (AppUtils.isSamsungDevice(context)) {
            return new CpuUsageMonitor(context);
        }

        return new CpuUsageSource(context);
    }

    public EmailManager getEmailManager(Context context) {
        if (AppUtils.hasSamsungAddon(context)) {
            return new SamsungEmailManagerAddon(context);
        }
        if (AppUtils.isSamsungDevice(context)) {
            return new SamsungHelper(context).createEmailManagement();
        }

        return new EmailManager();
    }

    public ContactsManager getNetworkStateInfo(Context context) {
        // KITKAT_WATCH is level 20, so levels up to 19 get ContactsManagerLegacy.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH
                ? new ContactsManagerLegacy(context)
                : new ContactsManager(context);
    }

    public NetworkDataManager getNetworkDataManager(Context context) {
        if (AppUtils.isSamsungDevice(context)) {
            return new CameraManagerCompat(context);
        }

        return new NetworkDataManager(context);
    }

    public AppPolicyManager getUpdateReminderManager(Context context) {
        if (AppUtils.isSamsungDevice(context)) {
            return new AppPolicyManagerCompat(context);
        }

        return new AppPolicyManager(context);
    }

    public FlashLightManager getFlashLightManager(Context context) {
        // Either constructor may throw; the exception is logged and null is returned, so callers
        // of this getter must check for null.
        try {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    ? new FlashLightManager(context)
                    : new Camera2FlashLightManager(context);
        } catch (Exception ex) {
            AppLogger.warn("DeviceManagementFactory", "Exception in getFlashLightManager: " + ex.getMessage());
            return null;
        }
    }

    public BluetoothController getAppNetworkLogger(Context context) {
        // Below M (23) the controller is built without a Context.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? new BluetoothController()
                : new MarshmallowBluetoothController(context);
    }

    public AppEnabler getAppRestrictionManager(Context context) {
        // A device owner on M or later gets LockTaskAppManager; a device owner on 21 or 22 fails
        // this test and is handled by the next branch.
        if (AppUtils.isDeviceOwner(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new LockTaskAppManager(context);
        }

        // Either owner role qualifies from LOLLIPOP on. For example, a profile owner on SDK 23
        // gets AppEnablerApi21, because the first branch needs a device owner.
        if ((AppUtils.isProfileOwner(context) || AppUtils.isDeviceOwner(context)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AppEnablerApi21(context);
        }

        // Apps that hold neither owner role, or that run below 21, get the base AppEnabler.
        return new AppEnabler(context);
    }
}
