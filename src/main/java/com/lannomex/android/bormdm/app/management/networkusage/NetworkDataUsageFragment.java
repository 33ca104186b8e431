/*
 * Displays total Wi-Fi and mobile data use for a date range the user picks. On creation it
 * inflates the layout, hides the no-data view and starts the calendar picker with request code 1.
 * The picker's result arrives in onActivityResult, which shows the first and last chosen dates and
 * calls loadUsage for that span. loadUsage sums the current user's stored records and gives four
 * rows to a NetworkDataAdapter: header and data for Wi-Fi, then header and data for mobile.
 */
package com.lannomex.android.bormdm.app.management.networkusage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.activities.CalendarPickerViewActivity;
import com.lannomex.android.bormdm.app.activities.NetworkDataUsageActivity;

import de.iotiq.android.gbs.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NetworkDataUsageFragment extends Fragment {

    private DataUsageManager usageDb;
    private TextView startDateView;
    private TextView endDateView;
    private ListView usageListView;
    private Context context;
    private DateFormat dateFormat;
    private View rootView;
    private PrefManager preferences;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle saved) {
        rootView = inflator.inflate(R.layout.activity_network_custom_data_usage, container, false);
        context = container.getContext();
        usageListView = (ListView) rootView.findViewById(R.id.networkUsageCustomListView);
        usageListView.setEmptyView(rootView.findViewById(R.id.noDataUsage));
        // Hidden until dates are chosen, so the no-data view does not appear before any query.
        rootView.findViewById(R.id.noDataUsage).setVisibility(View.GONE);

        // Init date fields
        startDateView = (TextView) rootView.findViewById(R.id.startDateField);
        endDateView = (TextView) rootView.findViewById(R.id.endDateField);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        // The host activity must be a NetworkDataUsageActivity, since getAppPreferences casts to
        // it.
        preferences = getAppPreferences();

        // Setup the date picker button
        Button pickDateBtn = (Button) rootView.findViewById(R.id.chooseDateButton);
        pickDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        // Pop open the date picker on first load
        openDatePicker();
        return rootView;
    }

    public void loadUsage(long startTime, long endTime) {
        List<NetworkUsageRow> rows = new ArrayList<>();
        NetworkDataAdapter adapter = new NetworkDataAdapter(getActivity(),
                R.layout.network_data_usage_row, rows);

        usageDb = getUsageDb();
        List<NetworkUsage> usageData = usageDb.getNetworkUsage(startTime, endTime, preferences.getUserName());
        // With no records the row list stays empty and the list shows its no-data view.
        if (usageData != null && !usageData.isEmpty()) {

            long wifiSent = 0;
            long wifiReceived = 0;
            long mobileSent = 0;
            long mobileReceived = 0;
            // Each counter is summed across all records: two records with 100 and 250 Wi-Fi bytes
            // sent give 350, passed to formatData as "350".
            for (NetworkUsage usage : usageData) {
                wifiSent += usage.getWifiSent();
                wifiReceived += usage.getWifiReceived();
                mobileSent += usage.getMobileSent();
                mobileReceived += usage.getMobileReceived();
            }

            // Header rows carry "-1" for both amounts, which the adapter never shows. The
            // header-then-data order matches the adapter's even/odd row kinds.
            rows.add(new NetworkUsageRow("Wi-Fi", "-1", "-1"));
            rows.add(new NetworkUsageRow("Wi-Fi", NetworkUsageRow.formatData(Long.toString(wifiSent)),
                    NetworkUsageRow.formatData(Long.toString(wifiReceived))));
            rows.add(new NetworkUsageRow(getString(R.string.mobile_data_label), "-1", "-1"));
            rows.add(new NetworkUsageRow(getString(R.string.mobile_data_label),
                    NetworkUsageRow.formatData(Long.toString(mobileSent)),
                    NetworkUsageRow.formatData(Long.toString(mobileReceived))));

        }

        usageListView.setItemsCanFocus(false);
        usageListView.setAdapter(adapter);
    }

    public void showSelectedDates(List<Date> selectedDate) {

        rootView.findViewById(R.id.startDateLabel).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.endDateLabel).setVisibility(View.VISIBLE);

        startDateView.setVisibility(View.VISIBLE);
        endDateView.setVisibility(View.VISIBLE);

        // The list must hold at least one date. A single chosen date gives the same start and end.
        startDateView.setText(dateFormat.format(selectedDate.get(0)));
        endDateView.setText(dateFormat.format(selectedDate.get(selectedDate.size() - 1)));

        // Made visible so the list can show it if the range has no data.
        rootView.findViewById(R.id.noDataUsage).setVisibility(View.VISIBLE);
        loadUsage(selectedDate.get(0).getTime(), selectedDate.get(selectedDate.size() - 1).getTime());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Only an OK result with data from request 1 is used, and its extra is cast to
                    // a List of Date.
                    showSelectedDates(((List<Date>) data.getSerializableExtra("selectedDate")));
                }
            }
        }
    }

    private PrefManager getAppPreferences() {
        return ((NetworkDataUsageActivity) getActivity()).getSettings();
    }

    private DataUsageManager getUsageDb() {
        // loadUsage stores the result in usageDb, so the first created manager is reused
        // afterwards.
        return usageDb == null ? new DataUsageManager(getActivity()) : usageDb;
    }

    private void openDatePicker() {
        Intent intent = new Intent(context, CalendarPickerViewActivity.class);
        startActivityForResult(intent, 1);
    }
}
