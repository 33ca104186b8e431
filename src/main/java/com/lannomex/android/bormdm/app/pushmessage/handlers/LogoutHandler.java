/*
 * Handles a logout command: replies with success first, then clears the first-time-no-user
 * preference and resets the agent state through AndroidHelper.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class LogoutHandler extends PushMessageHandler {

    private AndroidHelper androidHelper;
    private PrefManager prefManager;

    private static final String TAG = "LogoutHandler";

    public LogoutHandler(final Context context, PushMessage pushMessage){
        super(context, pushMessage);
        androidHelper = new AndroidHelper(context);
        prefManager = new PrefManager(context);
    }

    @Override
    public void run() {
        AppLogger.debug(TAG, "run: start logout process.");
        // The reply goes out before any state is touched, so it is sent even if the reset later
        // fails.
        JSONObject response = ResultJsonHelper.buildResult(true);
        sendResult(response);
        prefManager.setFirstTimeNoUser(false);

        // Called last, after the preference write.
        androidHelper.resetAgentState(false, false, true);
    }
}
