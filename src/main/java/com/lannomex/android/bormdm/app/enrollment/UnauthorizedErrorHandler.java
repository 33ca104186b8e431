/*
 * Retrofit error hook that detects an expired login token. For each failed request it logs the
 * error, and when the response is HTTP 401, a user name is stored and the body's "message" is "jwt
 * expired", it posts a notification that opens EnrollmentActivity and resets the agent state. The
 * original RetrofitError is always returned, so callers still see the failure.
 */
package com.lannomex.android.bormdm.app.enrollment;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;

import de.iotiq.android.gbs.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * Error handler, which checks whether a JWT token has expired, and resets the agent state
 */
public class UnauthorizedErrorHandler implements ErrorHandler {

    private final NotificationHelper notifications;
    private final PrefManager prefs;
    private final AndroidHelper settings;

    public UnauthorizedErrorHandler(NotificationHelper notifications, PrefManager prefs, AndroidHelper settings) {
        this.notifications = notifications;
        this.prefs = prefs;
        this.settings = settings;
    }

    @Override
    public Throwable handleError(RetrofitError error) {

        AppLogger.warn("UnauthorizedErrorHandler", "Retrofit error: " + error.getMessage());

        Response response = error.getResponse();
        // Errors with no response, such as network failures, and any status other than 401 only
        // get logged.
        if (response != null && response.getStatus() == 401) {

            // The user name check comes first, so the body is read only when someone is logged in;
            // other 401 messages leave the state alone.
            if (!prefs.getUserName().equals("") && isTokenExpired(response.getBody())) {
                handleSessionTimeout();
            }
        }

        return error;
    }

    private boolean isTokenExpired(TypedInput body) {

        if (body != null) {
            // A missing "message" field or a body that is not JSON throws JSONException, which is
            // logged and counted as not expired.
            String json = new IOUtil().readResponseBody(body);
            try {
                JSONObject response = new JSONObject(json);
                return response.getString("message").equals("jwt expired");
            } catch (JSONException e) {
                AppLogger.error("UnauthorizedErrorHandler", "JSONException at isExpired");
            }
        }

        return false;
    }

    private void handleSessionTimeout() {

        AppLogger.info("UnauthorizedErrorHandler", "Session is timeout!");
        // The user is notified before the reset, so the notification is posted even if resetting
        // the state fails.
        notifications.showActivityNotification(EnrollmentActivity.class, 1, R.string.notification_title_token_expire, R.string.notification_message_token_expire, android.R.drawable.ic_dialog_info);

        // reset agent state
        settings.resetAgentState(false, false, false);
    }
}
