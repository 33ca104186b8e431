/*
 * Turns the server's reply to a device enrollment request into local state and a single result for
 * an EnrollmentListener. Retrofit delivers either success, which hands off to handleResult, or
 * failure; each path maps the outcome to localized messages and ends with one onEnrollmentResult
 * call. On success it saves the user name and server URL, applies the settings in the reply's
 * data, runs post-enrollment setup, cancels notifications and starts reporting services. On any
 * failure it clears the stored server URL. setUserName and setServerUrl must be called before a
 * result arrives.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.app.NotificationManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.setup.PostEnrollmentSetup;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.log.LogWriter;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import de.iotiq.android.gbs.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EnrollmentCallback implements Callback<RestResult> {

    private static final String TAG = "EnrollmentCallback";

    private final EnrollmentListener listener;

    private String userName;
    private String serverUrl;

    /**
     * Created lazily in the success branch of handleResult; applyPolicies later in that method
     * relies on that branch having run first.
     */
    private PolicyManager policyManager;
    /**
     * Fetched from ManagementFactory on first use in attachLogUser.
     */
    private DeviceStateReporter logManager;
    private DeviceSettingsManager deviceManager;
    /**
     * Shared by the three notification methods and created by whichever of them runs first.
     */
    private NotificationHelper notificationHelper;
    private AndroidHelper deviceInfo;
    private PrefManager prefs;


    private Context context;

    public EnrollmentCallback(Context context,
                              EnrollmentListener listener) {
        this.context = context;
        this.listener = listener;
        this.prefs = new PrefManager(context);
        deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
        deviceInfo = new AndroidHelper(context);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    public void success(RestResult result, Response response) {
        handleResult(result, response);
    }

    /**
     * Handles the response in the same thread.
     * @param result the result of the registration operation
     * @param response the response
     */
    public void handleResult(RestResult result, Response response) {
        // describeResult masks the enterprise key before the result text reaches the log.
        AppLogger.debug(TAG, "enrollmentCallback success: " + describeResult(result));
        String message = null;
        String detailedMessage = null;
        boolean success = false;
        // The status picks the branch: a null result, "fail", "error" and any unknown status all
        // leave success false, so the server URL is cleared below. Only "success" keeps it.
        if (result == null) {
            AppLogger.warn(TAG, "result is null");
            message = context.getString(R.string.message_enroll_unexpected_null_result);

        } else if ("fail".equals(result.getStatus())) {
            message = context.getString(R.string.message_enroll_unexpected_fail);

        } else if ("error".equals(result.getStatus())) {
            AppLogger.warn(TAG, "status is 'error'. message=" + result.getMessage());
            // If no code then display raw message, similar to failure()
            if (result.getCode() != null) {
                message = context.getString(R.string.message_enroll_server_generic, result.getCode());

            } else {
                message = context.getString(R.string.message_enroll_unexpected_error);
                detailedMessage = result.getMessage();
            }
        } else if ("success".equals(result.getStatus())) {
            success = true;
            // Runs before LogWriter.reset further down in this method.
            deviceInfo.sendLogs(LogWriter.getInstance(context));

            // Storing an empty string clears the temporary JWT once enrollment has succeeded.
            prefs.setTempJwtToken("");

            // Without a user name, neither the user name nor the server URL is saved here and the
            // error is only logged, but enrollment still counts as successful.
            if (userName == null) {
                AppLogger.error(TAG, "enrollmentCallback userName is not set!");
            } else {
                boolean saved = prefs.setUserName(userName);
                AppLogger.verbose(TAG, "username is saved: " + saved);
                prefs.setServerUrl(serverUrl);
            }

            if (policyManager == null) {
                policyManager = new PolicyManager(context);
            }

            // handleData only logs when data is null or unparseable, so the later setup steps run
            // regardless.
            handleData(result.getData());
            runPostEnrollmentSetup();
            showInitialNotification();
            showPolicyNotification();
            showDeviceNotification();

            // Acts only while kiosk mode is active.
            unlockDeviceIfNeeded();
        } else {
            AppLogger.error(TAG, "wrong response format! status=" + result.getStatus());
        }

        // Failure paths clear the server URL. The success path first applies policies, passing
        // true, and then starts the login broadcast, location and log services.
        if (!success) {
            clearServerUrl();
        } else {
            policyManager.applyPolicies(true);
            LogWriter.reset(context);
            attachLogUser();

            deviceInfo.broadcastLogin(context, userName);
            deviceInfo.startInitialLocation();
            deviceInfo.sendInitialLogs();
            // The notification's sync action, asked once the service runs.
            deviceInfo.ensureAlwaysRunningService(false);
            deviceInfo.ensureAlwaysRunningService(true);
        }

        // The connection time and the listener call happen for every outcome, and the listener is
        // called last.
        prefs.setLastConnectionTime(System.currentTimeMillis());
        listener.onEnrollmentResult(success, message, detailedMessage);
    }

    /**
     * Parses data as a JSON object and hands it to a new SettingsProcessor together with the
     * shared prefs, policy manager and device manager; policyManager must already be set, which
     * handleResult ensures. Null data, bad JSON and NotSupportedException are logged and
     * swallowed.
     */
    private void handleData(String data) {
        if (data != null) {
            try {
                SettingsProcessor syncHelper = new SettingsProcessor(context, prefs,
                        policyManager, deviceManager);
                JSONObject dataJson = new JSONObject(data);
                syncHelper.process(dataJson);
            } catch (NotSupportedException e) {
                AppLogger.error(TAG, "NotSupportedException at handleData", e);
            } catch (JSONException e) {
                AppLogger.error(TAG, "data is not well suited for JSON", e);
            }
        } else {
            AppLogger.error(TAG, "data is null");
        }
    }


    /**
     * Cancels notification id 1 rather than showing one.
     */
    private void showInitialNotification() {

        if (notificationHelper == null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationHelper = new NotificationHelper(context, manager);
        }
        notificationHelper.cancelNotification(1);
    }

    /**
     * Cancels notification id 76.
     */
    private void showPolicyNotification() {

        if (notificationHelper == null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationHelper = new NotificationHelper(context, manager);
        }
        notificationHelper.cancelNotification(76);
    }

    /**
     * Cancels notification id 106.
     */
    private void showDeviceNotification() {

        if (notificationHelper == null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationHelper = new NotificationHelper(context, manager);
        }
        notificationHelper.cancelNotification(106);
    }

    /**
     * A NotSupportedException from the unlock is logged at debug level and ignored.
     */
    private void unlockDeviceIfNeeded() {
        if (deviceManager.isKioskModeActive()) {
            try {
                deviceManager.unlockAfterLogin();
            } catch (NotSupportedException e) {
                AppLogger.debug(TAG, "unlockDeviceAfterLogin not supported");
            }
        }
    }

    private void attachLogUser() {
        if (logManager == null) {
            logManager = ManagementFactory.getInstance().getLogManager(context);
        }

        logManager.setUserName(userName);
    }

    /**
     * Returns the result's toString with every occurrence of the data's samsungEnterpriseKey value
     * replaced by <filtered>. optString yields an empty string for a missing key, and the empty
     * check matters because replacing an empty string would insert the marker between every
     * character. Data that is not JSON is logged and the text is returned unmasked.
     */
    private String describeResult(RestResult result) {
        if (result == null) {
            return "null";
        }
        String dataStr = result.toString();
        String resultData = result.getData();
        if (resultData != null) {
            try {
                JSONObject data = new JSONObject(resultData);
                String token = data.optString("samsungEnterpriseKey");
                if (!"".equals(token)) {
                    dataStr = dataStr.replace(token, "<filtered>");
                }
            } catch (JSONException e) {
                AppLogger.error(TAG, "cannot parse resultData=" + resultData);
            }
        }

        return dataStr;
    }

    private void runPostEnrollmentSetup() {
        PostEnrollmentSetup postEnrollmentSetup = new PostEnrollmentSetup(context);
        postEnrollmentSetup.run();
    }

    /**
     * Prefixes the Retrofit error message. With network message N and server message M the result
     * is "N: M"; with M empty it is just "N". With no network message, M comes back unchanged and
     * may be empty.
     */
    private String appendErrorMessage(RetrofitError error, String message) {
        String networkMessage = error.getMessage();
        if (networkMessage != null) {
            String prefix = "" + networkMessage;
            if (!"".equals(message)) {
                message = prefix + ": " + message;
            } else {
                message = prefix;
            }
        }
        return message;
    }

    /**
     * Reads the error body as text and returns its JSON "message" field; it is only called once
     * getResponse is known to be non-null. A missing body or an IOException leaves "", whose parse
     * throws and is logged, so the result is "". A body that is not JSON, or that lacks "message",
     * is returned as raw text.
     */
    private String getJsonErrorMessage(RetrofitError error) {
        String message = "";

        if (error.getResponse().getBody() != null) {
            try {
                IOUtil ioUtil = new IOUtil();
                message = ioUtil.readStreamAsString(error.getResponse().getBody().in());
            } catch (IOException e) {
                AppLogger.error(TAG, "IOException at getJsonErrorMessage", e);
            }
        }
        try {
            JSONObject json = new JSONObject(message);
            message = json.getString("message");
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException at getJsonErrorMessage", e);
        }
        return message;
    }

    private void clearServerUrl() {
        prefs.setServerUrl((String) null);
    }

    @Override
    public void failure(RetrofitError error) {
        AppLogger.debug(TAG, "enrollmentCallback error: " + error);

        // Cleared before any branch, so every failure leaves no server URL stored.
        clearServerUrl();

        // Network errors carry no response, so they are handled first with a fixed message and no
        // detail.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn(TAG, "enrollmentCallback network error");
            listener.onEnrollmentResult(false, context.getString(R.string.message_enroll_network), null);

        } else if (error.getResponse() != null) {
            int statusCode = error.getResponse().getStatus();
            AppLogger.warn(TAG, "statusCode=" + statusCode);

            String message = "";
            String detailedMessage = null;
            String jsonMessage = getJsonErrorMessage(error);

            // Server messages are matched in order and the first match picks the text. Example: a
            // 402 reply whose body says "jwt expired" gets the JWT message, because that check
            // comes before the status code.
            if (jsonMessage.equals("LDAP authentication error")) {
                message = context.getString(R.string.message_enroll_auth_fail);
            } else if (jsonMessage.contains("Invalid Credentials") || jsonMessage.contains("User is not found") ) {
                message = context.getString(R.string.message_enroll_auth_fail);
            } else if (jsonMessage.contains("jwt expired")) {
                message = context.getString(R.string.message_enroll_auth_fail_jwt);
            } else if (jsonMessage.contains("Payment Required") ||
                statusCode == 402) {
                    message = context.getString(R.string.message_enroll_payment_required);
                    detailedMessage = context.getString(R.string.message_enroll_payment_required_message);
            } else if (jsonMessage.equals("No Android Enterprise")) {
                message = context.getString(R.string.message_enroll_no_android_enterprise_title);
                detailedMessage = context.getString(R.string.message_enroll_no_android_enterprise_message);
            } else {
                message = context.getString(R.string.message_enroll_unexpected_error);
                detailedMessage = appendErrorMessage(error, jsonMessage);
            }

            // An empty detail means both the network message and the server message were empty.
            // For example, a 500 with no body and a null error message shows the generic message
            // formatted with 500.
            if ("".equals(detailedMessage)) {
                message = context.getString(R.string.message_enroll_generic, statusCode);
                detailedMessage = null;
            }
            listener.onEnrollmentResult(false, message, detailedMessage);
            // Only this branch records the connection time, after notifying the listener.
            prefs.setLastConnectionTime(System.currentTimeMillis());

        } else {
            // Neither a network kind nor a response: the raw error message becomes the detail.
            AppLogger.warn(TAG, "unexpected error=" + error);
            String message = context.getString(R.string.message_enroll_unexpected_error);
            String detailedMessage = error.getMessage();
            listener.onEnrollmentResult(false, message, detailedMessage);
        }
    }

}
