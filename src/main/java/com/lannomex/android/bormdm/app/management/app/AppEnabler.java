package com.lannomex.android.bormdm.app.management.app;

import android.content.Context;

import java.util.List;

/**
 * Base implementation with no-op defaults. Hide and enable calls do nothing, hasHiddenApps is
 * false, setEnabledSystemApps reports success, and both support checks report false.
 */
public class AppEnabler implements AppRestrictionManager {

    Context context;

    public AppEnabler(Context context) {
        this.context = context;
    }

    public void refresh() {

    }


    public void setAppHidden(String packageName, boolean hidden) {

    }

    public boolean isBatteryOptimizationIgnored(String packageName) {
        return false;
    }


    public boolean setEnabledSystemApps(List<String> packages) {
        return true;
    }


    public void isPowerSaveActive() {

    }

    public void restoreHiddenApps() {

    }

    public boolean hasHiddenApps() {
        return false;
    }


    public void hidePackageIfNotComplianceIsNotMet(String packageName) {

    }


    public void releaseResources() {

    }


    public boolean isAppHidingSupported() {
        return false;
    }


    public boolean isSystemAppEnablingSupported() {
        return false;
    }
}
