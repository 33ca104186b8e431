package com.lannomex.android.bormdm.app.management.screenlock;

import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.activities.PasswordChangeInfoActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppEnabler;

/**
 * Android API'si üzerinden ekran korumasının şifre ile ilgili işlemleri yapar.
 */
public class ScreenLockManager {
    protected final Context context;
    protected final ComponentName adminComponent;
    protected DevicePolicyManager devicePolicyManager;
    protected ContextHolder contextHolder;
    protected AppEnabler appHider;

    public ScreenLockManager(final Context context) {
        this.context = context;
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Which holder and app hider are used is decided by ManagementFactory.
        contextHolder = ManagementFactory.getInstance().getContextHolder(context);
        appHider = ManagementFactory.getInstance().getAppRestrictionManager(context);
    }

    /**
     * Kullanıcıyı ekran kilidi şifresini değiştirmeye zorlar.
     *
     * @throws NotSupportedException Cihaz desteklemediği durumda.
     */
    public boolean enforcePasswordChange() throws NotSupportedException {
        throw new NotSupportedException();
    }

    /**
     * Cihaz için istenilen şifre gereksinimini ayarlar.
     *
     * @param passwordQuality şifre kalitesi
     */
    public boolean setPasswordQuality(final int passwordQuality) {
        // Quality is set only when the admin is active and the limit-password policy is granted.
        // It returns false otherwise or on SecurityException.
        if (!isAdminActive() || !hasPasswordPolicy()) {
            return false;
        }

        try {
            devicePolicyManager.setPasswordQuality(adminComponent, passwordQuality);
        } catch (SecurityException securityException) {
            return false;
        }

        return true;
    }

    /**
     * Cihaza atanan şifre gereksinimi durumunu döner.
     *
     * @return şifre kalitesi, yönetici aktif değilse -1
     */
    public int getPasswordQuality() {
        // Subclasses can override this method on its own; the parent-profile manager does.
        return queryPasswordQuality();
    }

    /**
     * Cihaza atanan şifre gereksinimi durumunu döner.
     *
     * @return şifre kalitesi, yönetici aktif değilse -1
     */
    public int queryPasswordQuality() {
        if (!isAdminActive()) {
            return -1;
        }

        return devicePolicyManager.getPasswordQuality(adminComponent);
    }

    /**
     * Cihazın zamanlı olarak kilitlenmesi için istenen kilit süresini maksimum olarak ayarlar.
     *
     * @param maximumTimeToLockInSeconds saniye olarak kilit zamanı
     */
    public boolean setMaximumTimeToLock(final int maximumTimeToLockInSeconds) {
        if (!isAdminActive() || !hasForceLockPolicy()) {
            return false;
        }

        // Converts seconds to milliseconds, e.g. 300 s gives 300000 ms. The 1000L keeps the
        // product in long so large inputs do not overflow int.
        long maximumTimeToLockInMili = maximumTimeToLockInSeconds * 1000L;

        try {
            devicePolicyManager.setMaximumTimeToLock(adminComponent, maximumTimeToLockInMili);
        } catch (SecurityException securityException) {
            return false;
        }

        return true;
    }

    /**
     * Cihaz yöneticisi aktif ve kilitleme izni varsa cihazı kilitler.
     *
     * @return Bilgi mesajı.
     */
    public String lockDevice() {
        // The returned text is the only result; "okay" means lockNow was called without error.
        if (!isAdminActive()) {
            return "Device admin is not active.";
        }

        if (!hasForceLockPolicy()) {
            // A missing force-lock policy and a SecurityException both give "BYOD flavor".
            return "BYOD flavor";
        }

        try {
            devicePolicyManager.lockNow();
        } catch (SecurityException securityException) {
            return "BYOD flavor";
        }

        return "okay";
    }

    /**
     * @return Uygulamanın cihaz yöneticisi olarak aktif olup olmadığını döner.
     */
    public boolean isAdminActive() {
        return devicePolicyManager != null && devicePolicyManager.isAdminActive(adminComponent);
    }

    private boolean hasForceLockPolicy() {
        return devicePolicyManager != null && devicePolicyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_FORCE_LOCK);
    }

    /**
     * Ekran koruması şifresini değiştirmek için gerekli işlemleri uygular.
     */
    public void openChangePasswordSettings(boolean forParentProfile) {
        Intent intent;
        // The parent-profile action needs API 24. On older versions, or when forParentProfile is
        // false, the ordinary set-new-password screen opens.
        if (forParentProfile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent("android.app.action.SET_NEW_PARENT_PROFILE_PASSWORD");
        } else {
            intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        }

        // NEW_TASK lets the activity start from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.error("ScreenLockManager", "ActivityNotFoundException in openChangePasswordSettings: " + e.getMessage());
        }
    }

    /**
     * Ekran koruması şifresini değiştirmeden önce kullanıcıyı bilgilendirir.
     */
    public void openPasswordChangeInfo() {
        Intent intent = new Intent(context, PasswordChangeInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Mevcut şifrenin gereksinimleri karşılayıp karşılamadığını döner.
     *
     * @return yönetici aktif değilse veya izin yoksa true
     */
    public boolean isPasswordSufficient() {
        boolean passwordSufficient;

        // Reported as sufficient when the admin is inactive, the policy is not granted, or the
        // query throws SecurityException.
        if (devicePolicyManager.isAdminActive(adminComponent) && hasPasswordPolicy()) {
            try {
                passwordSufficient = devicePolicyManager.isActivePasswordSufficient();
            } catch (SecurityException securityException) {
                passwordSufficient = true;
            }
        } else {
            passwordSufficient = true;
        }

        return passwordSufficient;
    }

    /**
     * @return Uygulamanın şifre politikası için izni var mı?
     */
    public boolean hasPasswordPolicy() {
        return devicePolicyManager != null && devicePolicyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
    }

    public void hideAllApps() {
        appHider.hideAllApps();
    }

    public boolean hasHiddenApps() {
        return appHider.hasHiddenApps();
    }

    public void restoreHiddenApps() {
        appHider.restoreHiddenApps();
    }

    public void hideIfNonCompliant(final String packageName) {
        appHider.hidePackageIfNotComplianceIsNotMet(packageName);
    }

    /**
     * Unboxes the value, so null throws NullPointerException. The parent-profile manager overrides
     * only this overload; the int overload still sets the device's own quality.
     */
    public boolean setPasswordQuality(final Integer passwordQuality) {
        return setPasswordQuality(passwordQuality.intValue());
    }

    /**
     * Hook that the parent-profile manager overrides; here it uses the device's own policy
     * manager.
     */
    public boolean checkPasswordSufficient() {
        return isPasswordSufficient();
    }

    public void showPasswordChangeInfo() {
        openPasswordChangeInfo();
    }
}
