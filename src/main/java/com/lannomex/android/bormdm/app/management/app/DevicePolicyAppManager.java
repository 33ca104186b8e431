/*
 * Routes each app-management call to an AppManagerKitKat delegate when this app is device owner,
 * and otherwise to the inherited AppManager behaviour. The delegate is chosen once at
 * construction, so a later change in device-owner status takes effect only for a new instance.
 * Every routed call catches all exceptions and logs them. Void calls then return quietly and
 * boolean calls return false, so callers cannot tell a failure from a negative answer. isSupported
 * and isManaged report whether the delegate exists.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

/**
 * Passes requests to an AppManagerKitKat delegate when one is available,
 * otherwise to the base implementation.
 */
public class DevicePolicyAppManager extends AppManager {

    private String tag = DevicePolicyAppManager.class.getSimpleName();
    protected DevicePolicyManager devicePolicyManager;
    protected ComponentName adminComponent;
    /**
     * Null when this app is not device owner; every routed call checks it first.
     */
    protected AppManagerKitKat delegate;

    public DevicePolicyAppManager(Context context) {
        super(context);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, MdmDeviceAdmin.class);
        delegate = createDelegate();
    }

    @Override
    public void install(AppInfo appInfo, String path, boolean replaceExisting) {

        // Install errors are only logged; nothing is reported back to the caller.
        try {
            if (delegate != null)
                delegate.install(appInfo, path, replaceExisting);
            else
                super.install(appInfo, path, replaceExisting);
        } catch (Exception e) {
            AppLogger.warn(tag, "Exception at install " + e.getMessage());
        }
    }

    @Override
    public void uninstall(AppInfo appInfo) {
        try {
            if (delegate != null)
                delegate.uninstall(appInfo);
            else
                super.uninstall(appInfo);
        } catch (Exception e) {
            AppLogger.warn(tag, "Exception at uninstall " + e.getMessage());
        }
    }

    @Override
    public void setAppEnabled(String packageName, boolean enabled) {
        // Every exception is swallowed, including a NotSupportedException from the base class. A
        // caller catching that exception never receives it from this class.
        try {
            if (delegate != null)
                delegate.setAppEnabled(packageName, enabled);
            else
                super.setAppEnabled(packageName, enabled);
        } catch (Exception e) {
            AppLogger.warn(tag, "Exception at setApplicationEnabled " + e.getMessage());
        }
    }

    @Override
    public boolean isAppAllowed(String packageName) {
        try {
            if (delegate != null)
                return delegate.isAppAllowed(packageName);
            else
                return super.isAppAllowed(packageName);
        } catch (Exception e) {
            // Any exception is answered with false, so the package counts as not allowed.
            AppLogger.warn(tag, "Exception at isApplicationEnabled " + e.getMessage());
            return false;
        }
    }

    @Override
    public void setGooglePlayAllowed(boolean allowed) {
        try {
            if (delegate != null)
                delegate.setGooglePlayAllowed(allowed);
            else
                super.setGooglePlayAllowed(allowed);
        } catch (Exception e) {
            AppLogger.warn(tag, "Exception at allowGooglePlay " + e.getMessage());
        }
    }

    @Override
    public boolean stopApp(String packageName) {
        try {
            if (delegate != null)
                return delegate.stopApp(packageName);
            else
                return super.stopApp(packageName);
        } catch (Exception e) {
            AppLogger.warn(tag, "Exception at stopApplication " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isSupported() {
        return delegate != null;
    }

    @Override
    public boolean isManaged() {
        return delegate != null;
    }

    @Override
    public boolean setAppInstallAllowed(String packageName, boolean allowed) throws NotSupportedException {
        // Although the method is declared to throw NotSupportedException, every exception is
        // caught here and turned into false.
        try {
            if (delegate != null)
                return delegate.setAppInstallAllowed(packageName, allowed);
            else
                return super.setAppInstallAllowed(packageName, allowed);
        } catch (Exception e) {
            AppLogger.warn(tag, "Exception at setAllowPackageInstallation " + e.getMessage());
            return false;
        }
    }

    private AppManagerKitKat createDelegate() {
        // Device-owner status is the only condition; without it, the base class handles every
        // call.
        if (AppUtils.isDeviceOwner(context)) {
            return new AppManagerKitKat(context);
        } else {
            return null;
        }
    }
}
