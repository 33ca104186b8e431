/*
 * Stores a profile's policies for a group. run reads profile.policies and builds one Policy per
 * entry from that entry's policyId object and priority, tagged "profile" with the payload's
 * groupId. Entries that fail to build are logged and skipped. The collected list goes to
 * addProfilePolicies when at least one entry was built or the array is empty, and the result
 * reports that flag. A missing profile gives a field failure without a refresh; a missing policies
 * field gives a field failure with a refresh.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetProfilePolicyHandler extends PushMessageHandler {
	private static final String TAG = "SetProfilePolicyHandler";

	private PolicyManager policyManager;

	public SetProfilePolicyHandler(Context context, PushMessage pushMessage) {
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
		JSONObject profile;
		try {
			profile = data.getJSONObject("profile");
		} catch (JSONException e) {
			sendResult(ResultJsonHelper.failureForField("profile"));
			return;
		}
		// isNull is true both for an absent key and for JSON null, so either case gives the field
		// failure for "policies".
		if (profile.isNull("policies")) {
			sendResult(ResultJsonHelper.failureForField("policies"));
			policyManager.refreshVisibleActivity();
			return;
		}
		List<Policy> profilePolicies = new ArrayList<>();
		try {
			// A policies value that is present but not an array still throws here, and the outer
			// catch turns that into an error result.
			JSONArray policies = profile.getJSONArray("policies");
			String groupId = data.optString("groupId", null);
			boolean isSuccess = false;
			int profileCount = policies.length();
			for (int i = 0; i < profileCount; i++) {
				try {
					JSONObject policyJson = policies.getJSONObject(i);
					JSONObject tenantPolicy = policyJson.getJSONObject("policyId");
					int priority = policyJson.getInt("priority");
					// Each entry needs a policyId object and an int priority. A bad entry is
					// skipped without stopping the loop, so the valid ones are still kept.
					Policy profilePolicy = new Policy(tenantPolicy, "profile", priority, groupId);
					profilePolicies.add(profilePolicy);
					isSuccess = true;
				} catch (JSONException | ParseException | InvalidPolicyException e) {
					AppLogger.error(TAG, "Cannot create policy, profile=" + profile, e);
				}
			}
			// Example: three entries with one valid gives true and one policy is stored. Three
			// invalid entries give false and addProfilePolicies is not called. Zero entries give
			// true, and an empty list is passed on.
			isSuccess = isSuccess || profileCount == 0;
			if (isSuccess) {
				policyManager.addProfilePolicies(profilePolicies, groupId);
			}
			sendResult(ResultJsonHelper.buildResult(isSuccess));
		} catch (JSONException e) {
			AppLogger.error(TAG, "Cannot get 'policies", e);
			sendResult(ResultJsonHelper.errorResult(e.getMessage()));
		}
		policyManager.refreshVisibleActivity();
	}

	public void setPolicyManager(PolicyManager policyManager) {
		this.policyManager = policyManager;
	}
}
