/*
 * Adds reading of home-screen shortcuts from the application policy to AppManagementV4.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.content.ComponentName;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;

import java.util.List;

public class AppManagementV5 extends AppManagementV4 {

    public AppManagementV5(Context context) {
        super(context);
    }

    @Override
    public List<ComponentName> getHomeShortcuts(){
        try {
            // Returns null, not an empty list, when the policy throws SecurityException, so
            // callers must check for null.
            return applicationPolicy.getHomeShortcuts(null, true);
        } catch (SecurityException e) {
            AppLogger.warn("SamsungAppManagerMdm5", "SecurityException in getHomeShortcuts: " + e);
            return null;
        }
    }
}
