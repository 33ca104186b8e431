/*
 * Removes policies on push. run reads a filter object under "policy" and a type string under
 * "from", passes both to removePoliciesMatching, and reports success. A missing or wrongly typed
 * field gives an error result with the JSON message. The visible activity is refreshed after
 * either outcome, but not when the payload is null.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RemovePolicyHandler extends PushMessageHandler {
	private static final String TAG = "RemovePolicyHandler";

	private PolicyManager policyManager;

	public RemovePolicyHandler(Context context, PushMessage pushMessage) {
		super(context, pushMessage);
		policyManager = new PolicyManager(context);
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
			// Both fields are required: getJSONObject and getString throw JSONException when the
			// key is absent, so removePoliciesMatching is not reached.
			JSONObject policyFilter = data.getJSONObject("policy");
			String pushMessagePolicyType = data.getString("from");
			policyManager.removePoliciesMatching(policyFilter, pushMessagePolicyType);
			sendResult(ResultJsonHelper.buildResult(true));
		} catch (JSONException e) {
			AppLogger.error(TAG, "Cannot parse json", e);
			sendResult(ResultJsonHelper.errorResult(e.getMessage()));
		}
		policyManager.refreshVisibleActivity();
	}


	public void setPolicyManager(PolicyManager policyManager) {
		this.policyManager = policyManager;
	}
}
