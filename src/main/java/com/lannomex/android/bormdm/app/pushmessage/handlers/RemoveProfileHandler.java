/*
 * On push, passes an empty policy list and the payload's groupId to addProfilePolicies, reports
 * success, then refreshes the visible activity. Only a null payload yields a failure result, since
 * no field is required.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RemoveProfileHandler extends PushMessageHandler {
	private static final String TAG = "RemoveProfileHandler";

	private PolicyManager policyManager;

	public RemoveProfileHandler(Context context, PushMessage pushMessage) {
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
		// An empty list is handed over for the group.
		List<Policy> profileList = new ArrayList<>();
		// The null fallback means addProfilePolicies receives null when groupId is absent.
		String groupId = data.optString("groupId", null);
		policyManager.addProfilePolicies(profileList, groupId);
		// Success is sent before the refresh, so the result does not wait for the activity update.
		sendResult(ResultJsonHelper.buildResult(true));
		policyManager.refreshVisibleActivity();
	}

	public void setPolicyManager(PolicyManager policyManager) {
		this.policyManager = policyManager;
	}
}
