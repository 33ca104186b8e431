/*
 * Shows the current user's summed Wi-Fi and mobile traffic for a period as rows in a list.
 * onCreateView keeps the list view, and onResume, or onHiddenChanged when the tab is shown, calls
 * loadUsage. loadUsage reads records from getPeriodStart() until now through DataUsageManager,
 * adds up the four counters and sets a new adapter. getPeriodStart is the point subclasses change:
 * TodayUsageFragment overrides it to use today's midnight.
 */
package com.lannomex.android.bormdm.app.management.networkusage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lannomex.android.bormdm.app.activities.NetworkDataUsageActivity;

import de.iotiq.android.gbs.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Tab of NetworkDataUsageActivity: summed Wi-Fi and mobile traffic of the current user from the
 * first day of this month until now. It reloads whenever it is shown.
 */
public class MonthUsageFragment extends Fragment {

    /**
     * Null until onCreateView runs; loadUsage dereferences it, so any reload must wait for the
     * view.
     */
    private ListView usageListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View rootView = inflater.inflate(R.layout.fragment_period_usage, container, false);
        usageListView = (ListView) rootView.findViewById(R.id.periodUsageListView);
        // When loadUsage builds no rows, the list shows the periodNoUsage view instead.
        usageListView.setEmptyView(rootView.findViewById(R.id.periodNoUsage));
        usageListView.setItemsCanFocus(false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUsage();
    }

    /**
     * The activity shows a tab again after collecting fresh usage.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The hidden state can change before onCreateView has set the list view; the null check
        // keeps loadUsage from running then.
        if (!hidden && usageListView != null) {
            loadUsage();
        }
    }

    /**
     * Local midnight of the first day of the period.
     */
    protected long getPeriodStart() {
        // Example: at 14:30 on the 17th of a month, this gives 00:00 on the 17th, and the next
        // line moves it to 00:00 on the 1st.
        Calendar cal = todayStart();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    /**
     * The current local time with hour, minute, second and millisecond set to zero. It is static
     * and protected so that subclasses can build their own period start.
     */
    protected static Calendar todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Header/data row pairs as NetworkDataAdapter expects them; no rows when nothing is stored.
     */
    private void loadUsage() {
        // The cast requires the host activity to be a NetworkDataUsageActivity.
        String userName = ((NetworkDataUsageActivity) getActivity()).getSettings().getUserName();
        List<NetworkUsage> usageData = new DataUsageManager(getActivity())
                .getNetworkUsage(getPeriodStart(), System.currentTimeMillis(), userName);

        List<NetworkUsageRow> rows = new ArrayList<>();
        // Records whose counters are all zero still produce rows showing "0 B"; only an empty
        // result leaves the list empty.
        if (!usageData.isEmpty()) {
            long wifiSent = 0;
            long wifiReceived = 0;
            long mobileSent = 0;
            long mobileReceived = 0;
            for (NetworkUsage usage : usageData) {
                wifiSent += usage.getWifiSent();
                wifiReceived += usage.getWifiReceived();
                // getMobileSent and getMobileReceived already include the telephony part of each
                // record.
                mobileSent += usage.getMobileSent();
                mobileReceived += usage.getMobileReceived();
            }

            String mobileLabel = getString(R.string.mobile_data_label);
            // Each network gets a marker row with "-1" values, followed by a row with the same
            // label and the formatted totals, e.g. 1536 bytes becomes "1.50 KB".
            rows.add(new NetworkUsageRow("Wi-Fi", "-1", "-1"));
            rows.add(new NetworkUsageRow("Wi-Fi", NetworkUsageRow.formatData(Long.toString(wifiSent)),
                    NetworkUsageRow.formatData(Long.toString(wifiReceived))));
            rows.add(new NetworkUsageRow(mobileLabel, "-1", "-1"));
            rows.add(new NetworkUsageRow(mobileLabel, NetworkUsageRow.formatData(Long.toString(mobileSent)),
                    NetworkUsageRow.formatData(Long.toString(mobileReceived))));
        }

        // A new adapter replaces the previous rows on every load.
        usageListView.setAdapter(new NetworkDataAdapter(getActivity(), R.layout.network_data_usage_row, rows));
    }
}
