/*
 * Shows the app catalog as four tabs, installed, uninstalled, need install and need uninstall,
 * each backed by a fragment created when its tab is first selected. On creation it sends users
 * with no stored user name to enrollment and reconciles stored app statuses with the versions
 * actually installed. It then builds the tabs and picks one from the launching intent's type and
 * status extras. While started, it receives IntHolder events from the EventBus, which re-run the
 * status reconciliation and refresh the visible fragment. Pending downloads are resumed on every
 * resume.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.model.IntHolder;
import com.lannomex.android.bormdm.app.management.app.AppDownloadManager;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.AppInfoStore;
import com.lannomex.android.bormdm.app.management.app.fragments.AppListFragment;
import com.lannomex.android.bormdm.app.management.app.fragments.InstalledAppsFragment;
import com.lannomex.android.bormdm.app.management.app.fragments.NeedInstallFragment;
import com.lannomex.android.bormdm.app.management.app.fragments.NeedUninstallFragment;
import com.lannomex.android.bormdm.app.management.app.fragments.UninstalledAppsFragment;
import com.lannomex.android.bormdm.app.tabs.BaseTabActivity;
import com.lannomex.android.bormdm.app.tabs.FragmentTabHost;
import com.lannomex.android.bormdm.app.tabs.FragmentTabListener;
import com.lannomex.android.bormdm.app.tabs.Tab;

import de.iotiq.android.gbs.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CatalogActivity extends BaseTabActivity {

    /**
     * Both fields are static and therefore shared by every instance; currentFragment holds the
     * fragment of the last selected tab.
     */
    protected static PrefManager settings;
    protected static Fragment currentFragment;
    private Tab installedTab;
    private Tab uninstalledTab;
    private Tab needInstallTab;
    private Tab needUninstallTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.catalog_tab_activity);

        ensureEnrolled();

        this.loadAppInfos();

        FragmentTabHost tabHost = this.getTabHost();
        AppInfoStore appInfoStore = new AppInfoStore(this);
        appInfoStore.initialize();

        installedTab = tabHost.newTab("installed")
                .setText(R.string.installed)
                .setTabListener(new TabFragmentListener(this, InstalledAppsFragment.class));
        tabHost.addTab(installedTab);

        uninstalledTab = tabHost.newTab("uninstalled")
                .setText(R.string.uninstalled)
                .setTabListener(new TabFragmentListener(this, UninstalledAppsFragment.class));
        tabHost.addTab(uninstalledTab);

        needInstallTab =  tabHost.newTab("needInstall")
                .setText(R.string.need_install)
                .setTabListener(new TabFragmentListener(this, NeedInstallFragment.class));
        tabHost.addTab(needInstallTab);

        needUninstallTab = tabHost.newTab("needUninstall")
                .setText(R.string.need_uninstall)
                .setTabListener(new TabFragmentListener(this, NeedUninstallFragment.class));
        tabHost.addTab(needUninstallTab);

        // Only a type extra of 0 or 1 changes the tab; otherwise the selection stays as the tab
        // host set it.
        handleIntent(this.getIntent());
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // A failure while resuming downloads is logged and handed to the shared exception
            // handler instead of being thrown.
            new AppDownloadManager(ManagementFactory.getInstance().getAppManager(this), this).resumeDownloads();
        } catch (Exception e) {
            AppLogger.error("CatalogActivity", "Exception", e);
            AppUtils.handleException(e, getApplicationContext());
        }
    }

    /**
     * Ties one tab to one fragment class; the fragment is instantiated on first selection and
     * afterwards only shown and hidden, so the same instance is reused across tab switches.
     */
    public static class TabFragmentListener implements FragmentTabListener {
        private final BaseTabActivity activity;
        private final Class fragmentClass;

        public TabFragmentListener(BaseTabActivity activity, Class<? extends Fragment> fragmentClass) {
            this.activity = activity;
            this.fragmentClass = fragmentClass;
        }

        private void cancelNotification() {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each tab selection cancels the notification with id 123123.
            notificationManager.cancel(123123);
        }

        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft) {
            Fragment fragment = tab.getFragment();
            if (fragment == null) {
                fragment = Fragment.instantiate(activity, fragmentClass.getName());
                tab.setFragment(fragment);
                // The fragment goes into the tab content container under the tab's tag.
                ft.add(android.R.id.tabcontent, fragment, tab.getTag());
            } else {
                ft.show(fragment);
            }

            // Stored in the static field so that refreshCurrentFragment and onMessageEvent act on
            // the visible tab.
            currentFragment = fragment;
            cancelNotification();
        }

        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft) {
            Fragment fragment = tab.getFragment();
            if (fragment != null) {
                ft.hide(fragment);
            }
        }

        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft) {

        }
    }

    public void refreshCurrentFragment() {
        if (currentFragment == null) {
            return;
        }
        try {
            // Any failure here, including a failed cast to AppListFragment, is logged and reported
            // instead of thrown.
            AppListFragment fragment = ((AppListFragment) currentFragment);
            fragment.refreshList();
        } catch (Exception e) {
            AppLogger.e("CatalogActivity", "Unexpected error: " + e.getMessage());
            AppUtils.handleException(e, getApplicationContext());
        }
    }

    /**
     * Checks local list for any updates, as the app may be installed/uninstalled
     * */
    private void loadAppInfos() {
        AppInfoStore appInfoStore = new AppInfoStore(this);
        for (AppInfo appInfo : appInfoStore.getAll()) {
            updateAppStatus(appInfo, appInfoStore);
        }
    }

    /**
     * Changes status of an application and updates everything on any change
     * @param appInfo
     * @param appInfoStore
     */
    private void updateAppStatus(AppInfo appInfo, AppInfoStore appInfoStore) {
        // Only entries of type 0 whose status is not already 0 are checked.
        if (appInfo.getType() != 0 || appInfo.getStatus() == 0) {
            return;
        }
        // With a known stored version code and the package installed, an equal installed version
        // sets status 0 and a newer installed one sets 5, written only if it changed; e.g. stored
        // 3 with installed 5 gives 5, while an older installed version falls through.
        if (appInfo.getVersionCode() != null && AppUtils.isPackageInstalled(this, appInfo.getPackageName())) {
            int currentVersionCode = new AndroidHelper(this).getApplicationVersionCode(this, appInfo.getPackageName());
            if (appInfo.getVersionCode() == currentVersionCode) {
                appInfo.setStatus(0);
                appInfoStore.updateAppInfo(appInfo);
                return;
            } else if (appInfo.getVersionCode() < currentVersionCode) {
                if (appInfo.getStatus() != 5) {
                    appInfo.setStatus(5);
                    appInfoStore.updateAppInfo(appInfo);
                }
                return;
            }
        }
        // Any entry that reaches here with a non-empty path gets status 1, and one with no path is
        // left unchanged.
        if (appInfo.getPath() != null && !appInfo.getPath().isEmpty()) {
            appInfo.setStatus(1);
            appInfoStore.updateAppInfo(appInfo);
        }
    }

    /**
     * Unknown names select nothing; tabName must not be null.
     */
    public void selectTab(String tabName) {
        FragmentTabHost tabHost = this.getTabHost();
        if (tabName.equals("installed")) {
            tabHost.selectTab(installedTab);
        } else if (tabName.equals("uninstalled")) {
            tabHost.selectTab(uninstalledTab);
        } else if (tabName.equals("needInstall")) {
            tabHost.selectTab(needInstallTab);
        } else if (tabName.equals("needUninstall")) {
            tabHost.selectTab(needUninstallTab);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Both extras default to -1. Example: type 1 with status 3 selects needUninstall, and type
        // 0 with status 2 selects installed.
        int actionType = intent.getIntExtra("type", -1);
        int newStatus = intent.getIntExtra("status", -1);
        if (actionType == 0) {
            if (newStatus == 0 || newStatus == 2) {
                this.selectTab("installed");
            } else {
                this.selectTab("needInstall");
            }
        } else if (actionType == 1) {
            if (newStatus == 0 || newStatus == 2) {
                this.selectTab("uninstalled");
            } else {
                this.selectTab("needUninstall");
            }
        }
    }

    private void ensureEnrolled() {
        if (settings == null) {
            settings = new PrefManager(getApplicationContext());
        }
        // An empty user name starts the enrollment screen with CLEAR_TOP and NEW_TASK and finishes
        // this activity.
        if ("".equals(settings.getUserName())) {
            Intent intent = new Intent(this, EnrollmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IntHolder event) {
        // A value of 2 also shows the install or uninstall error toast, while every event reloads
        // statuses and refreshes the visible list.
        if (event.getValue() == 2) {
            Toast.makeText(getApplicationContext(), R.string.app_install_uninstall_error_message, Toast.LENGTH_LONG).show();
        }
        this.loadAppInfos();
        refreshCurrentFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events arrive only between onStart and onStop, and the subscriber runs on the main
        // thread, so it can touch views directly.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared fragment only if it belongs to this instance, so a newer
        // CatalogActivity's fragment is kept.
        if (currentFragment != null && currentFragment.getActivity() == this) {
            currentFragment = null;
        }
        super.onDestroy();
    }
}
