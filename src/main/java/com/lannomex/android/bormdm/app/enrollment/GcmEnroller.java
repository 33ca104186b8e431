/*
 * Registers the device with Google Cloud Messaging once Google Play Services is usable and reports
 * the outcome to an enrollment activity. checkAndRegister first runs checkPlayServices, which may
 * show an update or error dialog; when that passes and no registration id is stored,
 * registerInBackground calls register on an AsyncTask worker thread, stores the id, and hands the
 * result to activity.onProvisioningResult on the main thread. The activity must be set through
 * setActivity before checkAndRegister, because the dialogs and their callbacks are built on it.
 * The gcm client and the update dialog are kept in fields across calls.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.iotiq.android.gbs.R;

import java.io.IOException;

public class GcmEnroller {
    private final Context context;
    private PrefManager prefs;
    private EnrollmentActivity activity;
    /**
     * The update dialog is kept so that a later check made while it is still showing returns false
     * instead of stacking a second dialog.
     */
    private AlertDialog dialog;
    private GoogleCloudMessaging gcm;
    private AndroidHelper settings;

    public GcmEnroller(Context context) {

        this.context = context;
        prefs = new PrefManager(context);
        settings = new AndroidHelper(context);
    }

    public void setActivity(EnrollmentActivity activity) {

        this.activity = activity;
    }

    public void checkAndRegister() {

        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (checkPlayServices()) {

            // Registration runs only when getRegistrationId returns an empty string; otherwise the
            // method ends and the activity gets no onProvisioningResult call.
            if (prefs.getRegistrationId().isEmpty()) {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                registerInBackground();
            }

        } else {
            AppLogger.info("GcmEnroller", "No valid Google Play Services APK found.");
        }
    }

    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // Same outdated-services case with the dialog already on screen: fail the check without
        // building another dialog.
        if (dialog != null && dialog.isShowing()
                && resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && prefs.getRegistrationIdAnyVersion().equals("")) {
            return false;
        }

        // Outdated Play Services and no stored registration id yet: offer the update
        if ((dialog == null || !dialog.isShowing())
                && resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && prefs.getRegistrationIdAnyVersion().equals("")) {
            // Show update dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.google_play_services_not_up_to_date);
            dialog.setMessage(R.string.google_play_services_not_up_to_date_description);
            dialog.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    activity.refreshScreen();
                    di.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    // Hands off to Play Services' own error dialog for the update-required code,
                    // with 9000 passed as the request code, and then closes this dialog.
                    Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, activity,
                            9000);
                    errDialog.show();
                    di.dismiss();
                }
            });
            this.dialog = dialog.create();
            // The dialog is stored either way, but it is shown only while the activity is not
            // finishing; the check still returns false.
            if (!activity.isFinishing()) {
                this.dialog.show();
            }

            return false;

        } else if (resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {

            // Any other non-success code: recoverable errors get the Play Services error dialog,
            // and non-recoverable ones report provisioning as failed.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        9000).show();
            } else {
                AppLogger.debugOnly("GcmEnroller", "This device is not supported.");
                if (activity != null) {
                    activity.onProvisioningResult(false);
                }
            }

            return false;
        }

        // Reached on SUCCESS, and also on SERVICE_VERSION_UPDATE_REQUIRED when a registration id
        // of any version is already stored, so registration can go on with outdated services in
        // that case.
        return true;
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {

                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // register does blocking network work, which is why it runs in doInBackground;
                    // an IOException here makes the task return false.
                    String registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                    String oldRegistrationId = prefs.getRegistrationIdAnyVersion();

                    //show them in the logs
                    AppLogger.verbose("GcmEnroller", "old registrationId=" + oldRegistrationId);
                    AppLogger.verbose("GcmEnroller", "new registrationId=" + registrationId);

                    // Example: old "" and new "abc" sets no flag; old "abc" and new "xyz" sets the
                    // send flag and calls updateRegistrationId; old "abc" and new "abc" only saves
                    // the id again.
                    final boolean previouslyRegistered = !"".equals(oldRegistrationId);
                    final boolean registrationChanged = !oldRegistrationId.equals(registrationId);

                    if (previouslyRegistered && registrationChanged) {
                        // the id changed since an earlier registration: flag it for sending
                        prefs.setSendGcmRegId(true);
                        settings.updateRegistrationId(registrationId);
                    }

                    // Store the new registration id
                    prefs.saveRegistrationId(registrationId);

                } catch (IOException e) {
                    AppLogger.error("GcmEnroller", "IOException at registerInBackground", e);
                    return false;
                }

                return true;
            }

            // The activity is told false when register threw.
            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread after doInBackground; the result is true only when
                // register and the save finished without an IOException.
                if (activity != null) {
                    activity.onProvisioningResult(result);
                }
            }

        }.execute();
    }
}
