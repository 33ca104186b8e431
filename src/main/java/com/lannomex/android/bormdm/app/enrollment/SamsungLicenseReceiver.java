/*
 * Reacts to the Samsung enterprise license broadcast during enrollment. When the
 * "edm.intent.extra.license.status" extra is "success", it applies policies, clears apps on a
 * worker thread, replays any VPN settings stored while waiting, reports device state, re-applies
 * the saved Samsung device settings, and then clears the license key and those saved settings. Any
 * other status, including a missing extra, only turns off the activity's Samsung progress. In both
 * cases the activity's screen is refreshed. Every manager is obtained once in the constructor from
 * the activity.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.management.device.SamsungDeviceManager;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.InvalidPushMessageException;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.handlers.VpnConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungLicenseReceiver extends BroadcastReceiver {

    private final EnrollmentActivity activity;
    private final PrefManager prefs;
    private final DeviceSettingsManager deviceManager;
    private final DeviceStateReporter logManager;
    private final PolicyManager policyManager;
    private final AppManager appManager;

    /**
     * Starts with a null push message; restoreWaitingVpn replaces it with a handler built from the
     * push message when the waiting data came from one.
     */
    private VpnConfigHandler vpnHandler;

    public SamsungLicenseReceiver(EnrollmentActivity activity) {

        this.activity = activity;
        this.vpnHandler = new VpnConfigHandler(activity, null);
        this.prefs = new PrefManager(activity);
        this.deviceManager = ManagementFactory.getInstance().getDeviceManager(activity);
        this.logManager = ManagementFactory.getInstance().getLogManager(activity);
        this.policyManager = new PolicyManager(activity);
        this.appManager = ManagementFactory.getInstance().getAppManager(activity);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        String licenceAction = intent.getStringExtra("edm.intent.extra.license.status");

        if (licenceAction != null && licenceAction.equals("success")) {
            policyManager.applyPolicies(false);

            checkSilentInstallAfterRegistration();

            restoreWaitingVpn();

            logManager.report(true);
            // syncDeviceInfo reads the saved Samsung settings, so it must run before saveSettings
            // overwrites them with null just below.
            syncDeviceInfo(context);

            SamsungHelper.clearLicenseKey();
            SamsungDeviceManager.saveSettings(context, null);

        } else {
            activity.setSamsungProgress(false);
        }

        activity.refreshScreen();
    }

    private void checkSilentInstallAfterRegistration() {

        // clearAll runs on its own thread, so onReceive does not wait for it; a
        // NotSupportedException is only logged and the activity is not told.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    appManager.clearAll();

                } catch (NotSupportedException e) {
                    AppLogger.debug("SamsungLicenceReceiver", "NotSupportedException in SamsungLicenceReceiver.onReceive.checkAllSilentInstallAfterSamsungRegistrationCompleted");
                }

            }
        }).start();
    }

    private void syncDeviceInfo(Context context) {
        deviceManager.checkPolicyJson(SamsungDeviceManager.loadSettings(context));
    }

    private void restoreWaitingVpn() {

        JSONObject waitingVpnSettings = prefs.getWaitingVpnSettings();
        // Null means no VPN settings were stored while waiting, so there is nothing to replay.
        if (waitingVpnSettings == null) {
            return;
        }

        AppLogger.verbose("SamsungLicenceReceiver", "Waiting vpn data is found, try to set it now.");

        try {
            // Data saved from a push message is replayed through the handler,
            // anything else is applied as vpn settings directly.
            boolean vpnFromPushMessage = waitingVpnSettings.has("pushMessageId") && waitingVpnSettings.has("pushMessageType");

            // Example: stored data holding both "pushMessageId" and "pushMessageType" is rebuilt
            // into a PushMessage and run through a new handler; data lacking either key goes to
            // setVpn as a whole object.
            if (vpnFromPushMessage) {
                PushMessage pushMessage = new PushMessage(waitingVpnSettings.getString("pushMessageId"), waitingVpnSettings.getString("pushMessageType"));
                vpnHandler = new VpnConfigHandler(activity, pushMessage);
                vpnHandler.run();
            } else {
                vpnHandler.setVpn(waitingVpnSettings);
            }

            // The stored settings are cleared only when the steps above finished without an
            // exception; on InvalidPushMessageException or JSONException they stay and are tried
            // again on the next success broadcast.
            prefs.saveWaitingVpnSettings((JSONObject) null);

        } catch (InvalidPushMessageException | JSONException e) {
            AppLogger.error("SamsungLicenceReceiver", "Exception at setWaitingVpnSettings", e);
        }
    }

}
