/*
 * Runs sign-in and device enrollment off the main thread. doInBackground stores the server URL,
 * signs in by password or QR token, then starts the asynchronous enroll call. It first adds the
 * Android Enterprise work account when a token is stored and the account has not been added yet.
 * The enrollment result reaches the shared EnrollmentCallback; a sign-in RetrofitError is returned
 * instead and passed to that callback's failure in onPostExecute.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.crypto.MessageCrypto;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;

import retrofit.RetrofitError;

public class EnrollmentTask extends AsyncTask<String,Integer,RetrofitError> {

    private static final String TAG = "EnrollmentTask";

    private Context context;
    private PrefManager prefs;
    private EnrollmentClient2 enrollmentClient;
    private EnrollmentCallback enrollmentCallback;
    private DeviceStateReporter logManager;
    private MessageCrypto keyProvider;
    /**
     * Kept in fields because the work-account callback reads them after doInBackground has
     * returned.
     */
    private String deviceInfoJson;
    private String deviceKey;

    public EnrollmentTask(Context context, EnrollmentCallback registrationCallback) {
        this.context = context;
        this.prefs = new PrefManager(context);
        enrollmentClient = new EnrollmentClient2(context);
        this.enrollmentCallback = registrationCallback;
        this.logManager = ManagementFactory.getInstance().getLogManager(context);
        keyProvider = new MessageCrypto(context);
    }
    public EnrollmentClient2 getEnrollmentClient() {
        return enrollmentClient;
    }


    @Override
    protected RetrofitError doInBackground(String... params) {
        String authType = params[0];
        String serverUrl = params[1];
        AppLogger.debug(TAG, "serverUrl=" + serverUrl);

        // Saved and handed to the callback before sign-in; the callback clears it again on any
        // failure.
        prefs.setServerUrl(serverUrl);
        enrollmentCallback.setServerUrl(serverUrl);

        if ("username-auth".equals(authType)) {
            String username = params[2];
            String password = params[3];

        try {
            enrollmentClient.authenticate(username, password, serverUrl);
        } catch (RetrofitError ex) {
            AppLogger.error(TAG, "Retrofit error while signing in: " + ex.getMessage());
            return ex;
        }
        } else if ("token-auth".equals(authType)) {
            String username = params[2];
            String jwt = params[3];

            try {
                enrollmentClient.authenticateQrCode(username, jwt, serverUrl);
            } catch (RetrofitError ex) {
                AppLogger.error(TAG, "Retrofit error while signing in: " + ex.getMessage());
                return ex;
            }
        }

        deviceInfoJson = logManager.getDeviceInfo().toString();
        deviceKey = keyProvider.getDeviceKey();

        // With a stored enterprise token and no account yet, enroll waits for onAccountReady. An
        // account failure is reported to the callback as an unexpected RetrofitError.
        if (prefs.getAndroidEnterpriseAuthToken() != null && !prefs.isGooglePlayAccountAdded()) {
            AndroidForWorkAccountSupport googlePlayAccountSupport = new AndroidForWorkAccountSupport(context,
                    MdmDeviceAdmin.getComponentName(context));

            WorkAccountAddedCallback workAccountAddedCallback = new WorkAccountAddedCallback() {
                @Override
                public void onAccountReady(Account account, String token) {
                    AppLogger.info(TAG, "onAccountReady: " + account);

                    prefs.setGooglePlayAccountAdded(true);
                    // The registration id is sent as the user argument of enroll.
                    enrollmentClient.enroll(prefs.getRegistrationId(), enrollmentCallback, deviceInfoJson, deviceKey);
                }
                @Override
                public void onFailure(WorkAccountAddedCallback.Error error) {
                    AppLogger.error(TAG, "onFailure: " + error);
                    enrollmentCallback.failure(RetrofitError.unexpectedError(null, new Exception("Cannot add Google Play Account!")));

                }
            };
            googlePlayAccountSupport.addAndroidForWorkAccount(prefs.getAndroidEnterpriseAuthToken(), workAccountAddedCallback);
        } else {
            enrollmentClient.enroll(prefs.getRegistrationId(), enrollmentCallback, deviceInfoJson, deviceKey);
        }

        // Null means sign-in raised no error; the enrollment outcome arrives through the callback
        // instead.
        return null;
    }

    @Override
    protected void onPostExecute(RetrofitError ex) {
        if (ex != null) {
            enrollmentCallback.failure(ex);
        }
    }

}
