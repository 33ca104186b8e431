package com.lannomex.android.bormdm.app.management.app;

/**
 * The hide/unhide view of AppEnabler that LollipopAppManager uses. AppEnabler's own names are
 * setAppHidden and isBatteryOptimizationIgnored (the latter reads the hidden state).
 */
public interface AppRestrictionManager {

    void setAppHidden(String packageName, boolean hidden);

    boolean isBatteryOptimizationIgnored(String packageName);

    default void setApplicationHidden(String packageName, boolean hidden) {
        setAppHidden(packageName, hidden);
    }

    default boolean isApplicationHidden(String packageName) {
        return isBatteryOptimizationIgnored(packageName);
    }
}
