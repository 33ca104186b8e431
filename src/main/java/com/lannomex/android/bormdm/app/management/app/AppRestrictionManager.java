package com.lannomex.android.bormdm.app.management.app;

import java.util.List;

/**
 * The hide/unhide and system-app view of AppEnabler that LollipopAppManager and PolicyManager
 * use. AppEnabler's own names are setAppHidden, isAppHidden and setEnabledSystemApps.
 */
public interface AppRestrictionManager {

    void setAppHidden(String packageName, boolean hidden);

    boolean isAppHidden(String packageName);

    boolean setEnabledSystemApps(List<String> packages);

    default void setApplicationHidden(String packageName, boolean hidden) {
        setAppHidden(packageName, hidden);
    }

    default boolean isApplicationHidden(String packageName) {
        return isAppHidden(packageName);
    }

    default boolean setEnabledApps(List<String> packages) {
        return setEnabledSystemApps(packages);
    }
}
