/*
 * Shows one policy chosen in the policy list, identified by the policyId and policyName extras.
 * onCreate only binds the views. onResume re-reads the policies, finds the match with findPolicy
 * and builds the whole details text in one StringBuilder, so each redraw reflects the current
 * state. If the policy is no longer there, the not-active text replaces the details.
 */
package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.Feature;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import de.iotiq.android.gbs.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Shows one active policy (extras policyId and policyName from PolicyActivity): its type, priority,
 * restrictions and criteria. onResume is public because PolicyManager.refreshVisibleActivity calls
 * it to redraw after a policy change.
 */
public class PolicyDetailsActivity extends BaseActivity {

    private TextView nameTextView;
    private TextView detailsTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_details);
        nameTextView = (TextView) findViewById(R.id.policyNameTextView);
        detailsTextView = (TextView) findViewById(R.id.policyDetailsTextView);
    }

    @Override
    public void onResume() {
        super.onResume();
        String policyId = getIntent().getStringExtra("policyId");
        String policyName = getIntent().getStringExtra("policyName");
        // The name comes from the extras, so it shows even when the policy is gone.
        nameTextView.setText(policyName);

        Policy policy = findPolicy(policyId, policyName);
        if (policy == null) {
            detailsTextView.setText(R.string.policy_details_not_active);
            return;
        }

        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.policy_details_type, policy.getType())).append('\n');
        text.append(getString(R.string.policy_details_priority, policy.getPriority())).append("\n\n");
        text.append(getString(R.string.policy_details_restrictions)).append('\n');
        // Each feature becomes one "type: value" line.
        for (Feature feature : policy.getFeatures()) {
            text.append(feature.getType()).append(": ").append(feature.getValue()).append('\n');
        }
        // The criteria heading is added only when there are criteria; each criterion is written
        // with its toString.
        if (policy.getCriteria() != null && !policy.getCriteria().isEmpty()) {
            text.append('\n').append(getString(R.string.policy_details_criteria)).append('\n');
            for (Object criterion : policy.getCriteria()) {
                text.append(criterion).append('\n');
            }
        }
        detailsTextView.setText(text.toString());
    }

    /**
     * Both id and name must match. TextUtils.equals treats two nulls as equal, so a missing extra
     * matches a policy whose field is also null.
     */
    private Policy findPolicy(String policyId, String policyName) {
        List<Policy> policies = new ArrayList<>();
        // A concurrent change is logged and the search runs over what was read, which may end in
        // the not-active text.
        try {
            policies.addAll(PolicyManager.getPolicies());
        } catch (ConcurrentModificationException e) {
            AppLogger.warn("PolicyDetailsActivity", "Policies changed while reading them");
        }
        for (Policy policy : policies) {
            if (TextUtils.equals(policy.getPolicyId(), policyId) && TextUtils.equals(policy.getName(), policyName)) {
                return policy;
            }
        }
        return null;
    }
}
