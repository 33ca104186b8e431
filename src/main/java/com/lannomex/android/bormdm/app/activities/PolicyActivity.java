/*
 * Lists the policies from PolicyManager and opens PolicyDetailsActivity for a tapped row. Each
 * onResume rebuilds both the Policy list and the adapter's row strings from a fresh read. Both
 * lists are filled in the same order, so a row position indexes the matching policy.
 */
package com.lannomex.android.bormdm.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import de.iotiq.android.gbs.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Lists the active policies, strongest first. onResume is public because
 * PolicyManager.refreshVisibleActivity calls it to redraw the list after a policy change.
 */
public class PolicyActivity extends BaseActivity {

    /**
     * Parallel to the adapter's rows: the click handler maps a row position straight into this
     * list.
     */
    private final List<Policy> policies = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);

        ListView listView = (ListView) findViewById(R.id.policyListView);
        listView.setEmptyView(findViewById(R.id.policyEmptyTextView));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes only the id and name; PolicyDetailsActivity looks the policy up again on
                // its own read rather than receiving the object.
                Policy policy = policies.get(position);
                Intent intent = new Intent(PolicyActivity.this, PolicyDetailsActivity.class);
                intent.putExtra("policyId", policy.getPolicyId());
                intent.putExtra("policyName", policy.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a concurrent change interrupts the read, a warning is logged and the screen shows
        // whatever the list holds, possibly nothing, until the next resume.
        policies.clear();
        try {
            policies.addAll(PolicyManager.getPolicies());
        } catch (ConcurrentModificationException e) {
            AppLogger.warn("PolicyActivity", "Policies changed while reading them");
        }
        adapter.clear();
        // Row text comes from the policy_list_row format string, with name and type as its
        // arguments.
        for (Policy policy : policies) {
            adapter.add(getString(R.string.policy_list_row, policy.getName(), policy.getType()));
        }
        adapter.notifyDataSetChanged();
    }
}
