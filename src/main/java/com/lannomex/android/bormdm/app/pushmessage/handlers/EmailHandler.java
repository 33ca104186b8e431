/*
 * Adds an email account from the push message data. run rejects null data with failureNullData;
 * otherwise parseAndAddEmail reads six required fields, builds an Email and passes it to
 * EmailManager.addAccount. Missing or badly typed fields and devices that do not support the call
 * both become an errorResult carrying the exception message. The manager comes from
 * ManagementFactory and can be replaced with setEmailManager.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.email.Email;
import com.lannomex.android.bormdm.app.management.email.EmailManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailHandler extends PushMessageHandler {

    private EmailManager emailManager;

    private static final String TAG = "EmailHandler";

    public EmailHandler(final Context context, PushMessage pushMessage){
        super(context, pushMessage);
        emailManager = ManagementFactory.getInstance().getEmailManager(context);
    }

    public void setEmailManager(final EmailManager emailManager) {
        this.emailManager = emailManager;
    }

    @Override
    public void run() {
        // Null data is answered with failureNullData and parsing is skipped.
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            JSONObject result = ResultJsonHelper.failureNullData();
            sendResult(result);
            return;
        }
        JSONObject response = parseAndAddEmail(data);
        sendResult(response);
    }

    /**
     * Public and returns the result without sending it, so it can be called outside run. Each
     * getString and getInt call throws JSONException when its key is absent, which ends parsing
     * before any account is added. With org.json, a port given as the string "993" is read as 993,
     * while "abc" throws and the error result carries that message.
     */
    public JSONObject parseAndAddEmail(JSONObject emailConfig) {
        final JSONObject response;

        try {
            String incomingProtocol = emailConfig.getString("incomingProtocol");
            String incomingServerName = emailConfig.getString("incomingServerName");
            int incomingServerPort = emailConfig.getInt("incomingServerPort");
            String outgoingProtocol = emailConfig.getString("outgoingProtocol");
            String outgoingServerName = emailConfig.getString("outgoingServerName");
            int outgoingServerPort = emailConfig.getInt("outgoingServerPort");

            final Email email = new Email(null, incomingProtocol, incomingServerName, incomingServerPort, outgoingProtocol, outgoingServerName, outgoingServerPort);

            // Reached only when all six fields parsed; a NotSupportedException here yields an
            // error result instead of success.
            emailManager.addAccount(email);

            response = ResultJsonHelper.buildResult(true);
        } catch (JSONException e) {
            // The whole received config object is written into the error log line.
            AppLogger.error(TAG,"JSONException at EmailHandler, data=" + emailConfig, e);
            return ResultJsonHelper.errorResult(e.getMessage());
        } catch (NotSupportedException e) {
            AppLogger.error(TAG,"NotSupportedException at EmailHandler: " + e.getMessage());
            return ResultJsonHelper.errorResult(e.getMessage());
        }

        return response;
    }
}
