/*
 * Updates one policy on push. run reads policyId from the payload, fetches that policy through
 * PolicyUpdateClient, converts the Gson JsonObject into an org.json JSONObject, and stores it with
 * PolicyManager.updatePolicy before reporting success. After success or a JSON failure, the
 * visible activity is refreshed; a null payload returns before that refresh.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.policy.PolicyUpdateClient;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyUpdateHandler extends PushMessageHandler {
	private static final String TAG = "PolicyUpdateHandler";
	private PolicyManager policyManager;
	private PolicyUpdateClient policyUpdateClient;

	public PolicyUpdateHandler(Context context, PushMessage pushMessage) {
		super(context, pushMessage);
		policyManager = new PolicyManager(context);
		policyUpdateClient = new PolicyUpdateClient(context);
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
			// getString throws JSONException when policyId is absent, so nothing is fetched and
			// the result carries that exception's message.
			String policyId = data.getString("policyId");
			JsonObject jsonObject = policyUpdateClient.fetchPolicy(policyId);
			// Serialising and reparsing the object bridges the two JSON libraries, since
			// updatePolicy takes an org.json object.
			JSONObject policyObject = new JSONObject(jsonObject.toString());
			policyManager.updatePolicy(policyId, policyObject);
			sendResult(ResultJsonHelper.buildResult(true));
		} catch (JSONException e) {
			AppLogger.error(TAG, "Cannot parse json", e);
			sendResult(ResultJsonHelper.errorResult(e.getMessage()));
		}
		// This refresh sits outside the try, so it runs after success and after a parse failure
		// alike.
		policyManager.refreshVisibleActivity();
	}
}
