/*
 * Replaces the default policy with one built from the whole push payload, labelled "default" with
 * 1. run reports success, or the exception message when building fails. The visible activity is
 * refreshed after either outcome, but not when the payload is null.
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

public class SetDefaultPolicyHandler extends PushMessageHandler {
	private static final String TAG = "SetDefaultPolicyHandler";

	private PolicyManager policyManager;

	public SetDefaultPolicyHandler(Context context, PushMessage pushMessage) {
		super(context, pushMessage);
		policyManager = new PolicyManager(context);
	}

	public void setPolicyManager(PolicyManager policyManager) {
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
			// The whole payload is the policy source. A JSON, parse or invalid-policy exception
			// from this constructor skips replaceDefaultPolicy and gives the same error result.
			Policy policy = new Policy(data, "default", 1);
			policyManager.replaceDefaultPolicy(policy);
			sendResult(ResultJsonHelper.buildResult(true));
		} catch (JSONException | InvalidPolicyException | ParseException e) {
			AppLogger.error(TAG, "Cannot parse json", e);
			sendResult(ResultJsonHelper.errorResult(e.getMessage()));
		}
		policyManager.refreshVisibleActivity();
	}
}
