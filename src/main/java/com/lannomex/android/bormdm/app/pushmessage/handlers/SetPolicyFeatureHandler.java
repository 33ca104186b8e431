/*
 * Builds a policy from the payload's features array and passes it to
 * PolicyManager.replaceAlwaysPolicy, reporting success or the JSON error message. The visible
 * activity is refreshed after either outcome, but not when the payload is null.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPolicyFeatureHandler extends PushMessageHandler {
	private static final String TAG = "SetPolicyFeatureHandler";

	private PolicyManager policyManager;

	public SetPolicyFeatureHandler(Context context, PushMessage pushMessage) {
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
			// A missing or non-array features value throws JSONException, so replaceAlwaysPolicy
			// is not reached.
			JSONArray features = data.getJSONArray("features");
			Policy policy = new Policy(context, features);
			policyManager.replaceAlwaysPolicy(policy);
			sendResult(ResultJsonHelper.buildResult(true));
		} catch (JSONException e) {
			AppLogger.error(TAG, "Cannot parse json", e);
			sendResult(ResultJsonHelper.errorResult(e.getMessage()));
		}
		policyManager.refreshVisibleActivity();
	}
}
