/*
 * Fetches all device settings from the server again through EnrollmentClient2. It passes them to
 * SettingsProcessor with fresh preference, policy and device managers. Each path sends one result:
 * an error when the fetch returns null, success when processing completes, or an error carrying
 * the exception message when processing throws JSONException or NotSupportedException.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.enrollment.EnrollmentClient2;
import com.lannomex.android.bormdm.app.enrollment.SettingsProcessor;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the device settings from the server again and applies them, as SettingsManager does,
 * and reports whether that worked.
 */
public class UpdateSettingsHandler extends PushMessageHandler {

    private static final String TAG = "UpdateSettingsHandler";

    public UpdateSettingsHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        JSONObject settings = new EnrollmentClient2(context).getAllSettings(false);
        // A null return is the only fetch failure checked here.
        if (settings == null) {
            sendResult(ResultJsonHelper.errorResult("Cannot fetch settings"));
            return;
        }

        try {
            // Nothing here rolls back changes made before an exception, so an error result can
            // follow a partial apply.
            new SettingsProcessor(context, new PrefManager(context), new PolicyManager(context),
                    ManagementFactory.getInstance().getDeviceManager(context)).process(settings);
            sendResult(ResultJsonHelper.buildResult(true));
        } catch (JSONException | NotSupportedException e) {
            AppLogger.error(TAG, "Cannot process settings", e);
            // getMessage may be null, and then the error result carries null.
            sendResult(ResultJsonHelper.errorResult(e.getMessage()));
        }
    }
}
