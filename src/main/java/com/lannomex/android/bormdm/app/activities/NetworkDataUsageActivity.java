/*
 * Shows network data usage in three tabs: month, today and custom. Each tab's fragment is created
 * the first time the tab is selected and is then shown or hidden. The tab listener stores the
 * selected fragment and tag in static fields. refreshUsage collects fresh usage and then reselects
 * the current tab through another one. The options menu offers refresh and, when the operator
 * config is operator-specific, a confirmed clear of the stored usage.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.OperatorConfig;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.tabs.BaseTabActivity;
import com.lannomex.android.bormdm.app.tabs.FragmentTabListener;
import com.lannomex.android.bormdm.app.tabs.FragmentTabHost;
import com.lannomex.android.bormdm.app.tabs.Tab;
import com.lannomex.android.bormdm.app.management.networkusage.DataUsageManager;
import com.lannomex.android.bormdm.app.management.networkusage.MonthUsageFragment;
import com.lannomex.android.bormdm.app.management.networkusage.NetworkDataManager;
import com.lannomex.android.bormdm.app.management.networkusage.NetworkDataUsageFragment;
import com.lannomex.android.bormdm.app.management.networkusage.TodayUsageFragment;

import de.iotiq.android.gbs.R;

public class NetworkDataUsageActivity extends BaseTabActivity
{

    public PrefManager getSettings()
    {
        return settings;
    }

    /**
     * Static, so preferences made from the first instance's application context are shared by
     * every later instance.
     */
    private static PrefManager settings;
    /**
     * Written by TabFragmentSwitcher; onDestroy clears it only while it still belongs to this
     * activity, so a newer instance's value is kept.
     */
    private static Fragment currentFragment;
    /**
     * refreshUsage reads this tag, so a tab must have been selected before it runs.
     */
    private static String currentTag;
    private DataUsageManager usageManager;
    private NetworkDataManager usageLoader;
    private Tab monthTab;
    private Tab customTab;
    private Tab todayTab;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_data_usage);
        if (settings == null)
        {
            settings = new PrefManager(this.getApplicationContext());
        }


        FragmentTabHost tabHost = this.getTabHost();

        monthTab = tabHost.newTab("month").setText(R.string.title_month_tab).setTabListener(
                new TabFragmentSwitcher(this, MonthUsageFragment.class));
        tabHost.addTab(monthTab);

        todayTab = tabHost.newTab("today").setText(R.string.title_today_tab).setTabListener(
                new TabFragmentSwitcher(this, TodayUsageFragment.class));
        tabHost.addTab(todayTab);

        customTab = tabHost.newTab("custom").setText(R.string.title_custom_tab).setTabListener(
                new TabFragmentSwitcher(this, NetworkDataUsageFragment.class));
        tabHost.addTab(customTab);

        // Runs after all three tabs exist, so refreshUsage can switch between them.
        refreshUsage();
    }

    @Override
    protected void onDestroy()
    {
        if (currentFragment != null && currentFragment.getActivity() == this)
        {
            currentFragment = null;
        }
        super.onDestroy();
    }

    /**
     * An unknown tag leaves the selection unchanged.
     */
    public void selectTab(String tag)
    {
        FragmentTabHost tabHost = this.getTabHost();

        if (tag.equals("month"))
        {
            tabHost.selectTab(monthTab);
        }
        else if (tag.equals("today"))
        {
            tabHost.selectTab(todayTab);
        }
        else if (tag.equals("custom"))
        {
            tabHost.selectTab(customTab);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.network, menu);

        OperatorConfig config = new OperatorConfig();
        // The clear action is hidden unless the config is operator-specific, so only those
        // configurations can reach clearUsageData through the menu.
        if (!config.isOperatorSpecific())
        {
            MenuItem item = menu.findItem(R.id.action_clear);
            item.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_clear)
        {
            showClearDialog();
        }
        else if (id == R.id.action_refresh)
        {
            refreshUsage();
        }

        return true;
    }

    /**
     * Reuses a manager created on first use, and refreshes afterwards so the visible tab shows the
     * data after clearing.
     */
    private void clearUsageData()
    {
        if (usageManager == null)
        {
            usageManager = new DataUsageManager(this);
        }
        usageManager.clearData();
        refreshUsage();
    }

    /**
     * With currentTag "month" the hop goes through "today". With "today" or "custom" it goes
     * through "month". In every case the temporary tab differs from the current one.
     */
    private void refreshUsage()
    {
        if (usageLoader == null)
            usageLoader = ManagementFactory.getInstance().getNetworkDataManager(this);
        usageLoader.collectUsage();

        // Switch away and back so the current tab reloads its data.
        String oldTag = currentTag;
        if (currentTag.equals("month"))
        {
            selectTab("today");
            selectTab(oldTag);
        }
        else
        {
            selectTab("month");
            selectTab(oldTag);
        }

    }

    public void showClearDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.action_clear))
                .setMessage(getString(R.string.clear_network_data_alert_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        clearUsageData();
                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        // No dialog is shown on a finishing activity.
        if (!this.isFinishing())
        {
            alert.show();
        }
    }

    /**
     * Tab listener that creates a tab's fragment on first selection, adds it to the tab content
     * container under the tab's tag and stores it on the tab. After that it only shows or hides
     * the fragment, so each fragment keeps its state across tab switches. Each selection also
     * records the fragment and tag in the activity's static fields.
     */
    public static class TabFragmentSwitcher implements FragmentTabListener
    {
        private final BaseTabActivity hostActivity;
        private final Class fragmentClass;

        public TabFragmentSwitcher(BaseTabActivity activity,
                                   Class<? extends Fragment> cls)
        {
            hostActivity = activity;
            fragmentClass = cls;
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft)
        {
            Fragment prev = tab.getFragment();
            if (prev == null)
            {
                // Fragment.instantiate needs the fragment class to have a public no-argument
                // constructor.
                prev = Fragment.instantiate(hostActivity, fragmentClass.getName());
                tab.setFragment(prev);
                ft.add(android.R.id.tabcontent, prev, tab.getTag());
            }
            else
            {
                ft.show(prev);
            }

            // Shared static state that refreshUsage reads to know which tab to return to.
            currentFragment = prev;
            currentTag = tab.getTag();
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft)
        {
            Fragment fragment = tab.getFragment();
            if (fragment != null)
            {
                ft.hide(fragment);
            }
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft)
        {
            // nothing implemented
        }
    }
}
