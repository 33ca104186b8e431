/*
 * Loads device configuration from the enrollment server and passes it to SettingsProcessor.
 * fetchSettings calls EnrollmentClient2.getAllSettings on the calling thread and processes a
 * non-null result; fetchSettingsAsync runs the same call on a new thread. The fetcher and
 * processor are built once in the constructor and reused for every fetch.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for (re-)loading device configuration
 */
public class SettingsManager {

    private EnrollmentClient2 settingsFetcher;
    private SettingsProcessor settingsProcessor;

    /**
     * Set up new instance
     *
     * @param context application context
     */
    public SettingsManager(Context context) {

        PrefManager prefs = new PrefManager(context);
        settingsFetcher = new EnrollmentClient2(context);
        PolicyManager policyManager = new PolicyManager(context);
        DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
        settingsProcessor = new SettingsProcessor(context, prefs, policyManager, deviceManager);
    }

    public void fetchSettings(boolean forceManagememt) {

        JSONObject data = this.settingsFetcher.getAllSettings(forceManagememt);

        // A null response is skipped silently, so stored configuration stays as it was.
        if (data != null) {

            // Every exception from process is caught and logged, so a bad response never reaches
            // the caller; steps that ran before the failure stay applied.
            try {
                this.settingsProcessor.process(data);
            } catch (JSONException | NotSupportedException e) {
                AppLogger.error("SettingsManager", "Exception at processData", e);
            } catch (Exception e) {
                AppLogger.error("SettingsManager", "Exception at processData", e);
            }

        }
    }

    /**
     * Fetch settings in a separated thread.
     */
    public void fetchSettingsAsync(final boolean forceManagement) {
        // Each call starts a fresh thread, and nothing here orders or serializes overlapping
        // fetches.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsManager.this.fetchSettings(forceManagement);
            }
        }).start();
    }

}
