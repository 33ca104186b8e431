/*
 * Starts KioskActivity in single-app or multi-app kiosk mode, and switches that activity component
 * on or off in the package manager. Both start methods use NEW_TASK with CLEAR_TASK, so the
 * activity opens as the only one in a fresh task, even from a non-Activity context. The mode goes
 * in the "kiosk_type" extra, with either a package name or a package list. KioskDeviceManager
 * enables the component before starting it, because a disabled component cannot be launched.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.lannomex.android.bormdm.app.activities.KioskActivity;

import java.util.ArrayList;

public class KioskLauncher {

    /**
     * DONT_KILL_APP keeps the app process running while the component state changes.
     */
    public void enableKioskActivity(Context context) {
        PackageManager p = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, KioskActivity.class);
        p.setComponentEnabledSetting(componentName , PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                , PackageManager.DONT_KILL_APP);
    }

    public void disableKioskActivity(Context context) {
        PackageManager p = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, KioskActivity.class);
        p.setComponentEnabledSetting(componentName , PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                , PackageManager.DONT_KILL_APP);
    }

    public void startSingleAppKiosk(Context ctx, String singleAppPackageName)
    {
        Intent intent = new Intent(ctx, KioskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("kiosk_type", KioskActivity.KIOSK_TYPE.SINGLE_APP);
        intent.putExtra("single_app_package_name", singleAppPackageName);

        ctx.startActivity(intent);
    }

    public void startKioskMode(Context ctx, ArrayList<String> kioskPackages)
    {
        Intent intent = new Intent(ctx, KioskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("kiosk_type", KioskActivity.KIOSK_TYPE.KIOSK);
        // May be empty; stopKiosk passes an empty list.
        intent.putStringArrayListExtra("kiosk_packages", kioskPackages);
        ctx.startActivity(intent);
    }

}
