/*
 * Handles a push message that adds a policy. It reads the policy JSON and its source type ("from")
 * from the message data, then gives the new policy a priority one above the highest existing
 * priority for that type. The policy is stored through PolicyManager, and either success or the
 * parse error is sent back. The visible activity is refreshed after both the success and the
 * caught-error path, but not when the data is missing.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.InvalidPolicyException;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPolicyHandler extends PushMessageHandler {

    private static final String TAG = "AddPolicyHandler";

    private PolicyManager policyManager;

    public AddPolicyHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
        this.policyManager = new PolicyManager(context);
    }

    /**
     * Replaces the manager created in the constructor, so it must be called before run to take
     * effect.
     */
    public void setPolicyManager(PolicyManager policyManager){
        this.policyManager = policyManager;
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        try {
            // A missing "policy" or "from" key throws JSONException here; it is caught below and
            // reported as an error result.
            JSONObject policyJson = data.getJSONObject("policy");
            String type = data.getString("from");

            int maxPriorityForType = policyManager.getMaxPriorityForType(type);

            // The priority is the current maximum for this type plus one: if a type's highest
            // policy has priority 3, the new one gets 4.
            Policy policy = new Policy(policyJson, type, maxPriorityForType + 1);
            policyManager.addPolicy(policy);

            sendResult(ResultJsonHelper.buildResult(true));

        } catch (JSONException | ParseException | InvalidPolicyException e) {
            AppLogger.error(TAG, "Cannot parse json", e);
            sendResult(ResultJsonHelper.errorResult(e.getMessage()));
        }

        policyManager.refreshVisibleActivity();
    }
}
