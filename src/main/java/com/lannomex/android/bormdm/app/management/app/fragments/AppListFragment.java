/*
 * Base class for the app catalog tabs. Subclasses supply the layout, a filter, the status text and
 * the tap action. refreshList reads every stored AppInfo newest first, keeps those the filter
 * accepts and installs a new adapter. The list is rebuilt on resume, when the fragment is shown
 * again and after every tap, so changes made by an action appear at once.
 */
package com.lannomex.android.bormdm.app.management.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppInfoStore;
import com.lannomex.android.bormdm.app.management.app.AppManager;

import de.iotiq.android.gbs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog tab: the stored AppInfo entries (newest first) that the subclass accepts. Tapping an
 * entry runs the subclass action.
 */
public abstract class AppListFragment extends Fragment {

    private static final String TAG = "AppListFragment";

    private ListView listView;

    /**
     * The tab layout: a ListView appListView and its empty view appListEmpty.
     */
    protected abstract int getLayoutId();

    protected abstract boolean accept(AppInfo appInfo);

    /**
     * Text under the app name.
     */
    protected abstract String getStatusText(AppInfo appInfo);

    protected abstract void onAppClicked(AppInfo appInfo, AppManager appManager);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        listView = (ListView) rootView.findViewById(R.id.appListView);
        listView.setEmptyView(rootView.findViewById(R.id.appListEmpty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Exceptions from the subclass action are logged, so a failed action cannot crash
                // the tab; the list is refreshed either way.
                AppInfo appInfo = (AppInfo) parent.getItemAtPosition(position);
                try {
                    onAppClicked(appInfo, ManagementFactory.getInstance().getAppManager(getActivity()));
                } catch (Exception e) {
                    AppLogger.error(TAG, "Action failed for " + appInfo, e);
                }
                refreshList();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    /**
     * onResume does not run when a fragment is only shown or hidden, so becoming visible refreshes
     * here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshList();
        }
    }

    public void refreshList() {
        // Skipped before onCreateView has run or once the fragment has no activity, since both the
        // store and the adapter need it.
        if (listView == null || getActivity() == null) {
            return;
        }
        List<AppInfo> apps = new ArrayList<>();
        for (AppInfo appInfo : new AppInfoStore(getActivity()).getAllSortedByDate()) {
            if (accept(appInfo)) {
                apps.add(appInfo);
            }
        }
        listView.setAdapter(new AppAdapter(getActivity(), apps));
    }

    /**
     * Status 0 (done) and 2 (already in target state) both count as done. Each type 0 entry
     * therefore shows in exactly one of the installed and need-install tabs.
     */
    protected static boolean isDone(AppInfo appInfo) {
        return appInfo.getStatus() == 0 || appInfo.getStatus() == 2;
    }

    private class AppAdapter extends ArrayAdapter<AppInfo> {

        AppAdapter(Context context, List<AppInfo> apps) {
            super(context, R.layout.app_list_row, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a missing or empty app name falls back to the package
            // name.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.app_list_row, parent, false);
            AppInfo appInfo = getItem(position);
            String name = appInfo.getAppName();
            ((TextView) row.findViewById(R.id.appRowName)).setText(
                    name == null || name.isEmpty() ? appInfo.getPackageName() : name);
            ((TextView) row.findViewById(R.id.appRowStatus)).setText(getStatusText(appInfo));
            return row;
        }
    }
}
