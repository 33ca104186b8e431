/*
 * Asks the ScreenLockManager to force a password change and reports its boolean outcome as the
 * result; a device that throws NotSupportedException gets failureNotApplicable instead. The
 * manager is taken from ManagementFactory in the constructor.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.screenlock.ScreenLockManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class EnforcePasswordChangeHandler extends PushMessageHandler {

    private ScreenLockManager screenLockManager;

    private static final String TAG = "EnforcePwdChangeHandler";

    public EnforcePasswordChangeHandler(final Context context, PushMessage pushMessage){
        super(context, pushMessage);
        screenLockManager = ManagementFactory.getInstance().getScreenLockManager(context);
    }

    public void setScreenLockManager(final ScreenLockManager screenLockManager) {
        this.screenLockManager = screenLockManager;
    }

    @Override
    public void run() {
        JSONObject result;
        try {
            // The manager's boolean return becomes the success flag, so false is reported as an
            // ordinary failure.
            result = ResultJsonHelper.buildResult(screenLockManager.enforcePasswordChange());
        } catch (NotSupportedException e) {
            AppLogger.debugOnly(TAG, "EnforcePasswordChange is not supported for this device");
            // Unsupported devices get failureNotApplicable rather than a general error, which
            // keeps them apart from a change that was attempted and failed.
            result = ResultJsonHelper.failureNotApplicable();
        }
        sendResult(result);
    }
}
