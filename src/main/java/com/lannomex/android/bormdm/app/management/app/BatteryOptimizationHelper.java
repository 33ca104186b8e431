/*
 * Asks the user to exempt this app from battery optimization by opening the system prompt for its
 * own package, unless the exemption is already granted. The constructor builds its collaborators
 * from the given context. requestBatteryOptimizationExemption reads only the exemption checker and
 * the context, and creates the notification helper on first use.
 */
package com.lannomex.android.bormdm.app.management.app;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.PowerStateHelper;

public class BatteryOptimizationHelper {
    private Context context;
    private AppDownloadManager policyManager;
    private PowerStateHelper appExemptionChecker;
    private PrefManager deviceSettings;
    private AppPolicyStore appPolicyStore;
    private NotificationHelper notificationHelper;

    public BatteryOptimizationHelper(Context context) {
        this.context = context;
        this.appExemptionChecker = new PowerStateHelper(context);
        policyManager = new AppDownloadManager(new AppManager(this.context), this.context);
        deviceSettings = new PrefManager(this.context);
        appPolicyStore = new AppPolicyStore(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestBatteryOptimizationExemption() {
        // Returning early when the package is already exempt means repeated calls do not reopen
        // the prompt.
        if (appExemptionChecker.isBatteryOptimizationIgnored(context.getPackageName())) return;
        if (notificationHelper == null) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationHelper = new NotificationHelper(context, notificationManager);
        }

        Intent intent = new Intent();
        // NEW_TASK is required because the context may not be an Activity, and starting an
        // activity from a non-Activity context without this flag fails.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The request names a single package through a package: URI, here this app's own.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        try {
            // If no activity handles the request, the failure is only logged and the caller gets
            // no other signal.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("PowerSaveModeModule", "ActivityNotFoundException in checkForGbsEnroll: " + e.getMessage());
        }
    }
}
