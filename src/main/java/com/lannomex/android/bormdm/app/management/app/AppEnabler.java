package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;

import java.util.List;

/**
 * Base implementation with no-op defaults. Hide and enable calls do nothing, hasHiddenApps is
 * false, setEnabledSystemApps reports success, and isAppHidingSupported and isLockTaskLocked report
 * false.
 */
public class AppEnabler implements AppRestrictionManager {

    Context context;

    public AppEnabler(Context context) {
        this.context = context;
    }

    public void unlockFromOwnApp() {

    }


    public void setAppHidden(String packageName, boolean hidden) {

    }

    public boolean isAppHidden(String packageName) {
        return false;
    }


    public boolean setEnabledSystemApps(List<String> packages) {
        return true;
    }


    public void hideAllApps() {

    }

    public void restoreHiddenApps() {

    }

    public boolean hasHiddenApps() {
        return false;
    }


    public void hidePackageIfNotComplianceIsNotMet(String packageName) {

    }


    public void lockToOwnApp() {

    }


    public boolean isAppHidingSupported() {
        return false;
    }


    public boolean isLockTaskLocked() {
        return false;
    }
}
