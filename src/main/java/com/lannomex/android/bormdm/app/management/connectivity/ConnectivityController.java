/*
 * Enforces device connectivity rules: it keeps a required VPN up while on Wi-Fi, and it switches
 * Wi-Fi, mobile data and Bluetooth on or off to match stored policy states. When VPN enforcement
 * applies, enforceVpn opens the VPN settings screen, posts a warning and starts a single shared
 * timeout. If the timeout fires while the configured server is still not connected, Wi-Fi is
 * turned off. The timeout task, its pending flag and the handler are static, so all instances
 * share one countdown. A receiver passes radio changes to handleNetworkChange or
 * handleBluetoothState, which compare the live state with the policy from DeviceSettingsManager.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.VpnPolicy;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;

import de.iotiq.android.gbs.R;

import java.lang.reflect.Method;

public class ConnectivityController {

    /**
     * Built with no looper argument, so it binds to the looper of the thread that first
     * initializes this class, and the timeout runs on that thread.
     */
    private static final Handler mainHandler = new Handler();
    /**
     * Created once and then reused. The anonymous Runnable captures the instance that first
     * scheduled it, so every later timeout reads that instance's prefs and context.
     */
    private static Runnable vpnTimeoutTask = null;
    /**
     * True from scheduling until the task runs or is cancelled. It stops a second countdown from
     * being stacked, and it makes retryVpnConnection do nothing while a countdown is running.
     */
    private static boolean vpnTimeoutPending = false;

    private final Context context;
    private SamsungHelper enterpriseProvider;
    private PrefManager prefs;
    /**
     * Filled lazily from ManagementFactory on the first network or Bluetooth event, not in the
     * constructor.
     */
    private DeviceSettingsManager deviceState;

    public ConnectivityController(Context context) {
        this.context = context;
        this.enterpriseProvider = new SamsungHelper(context);
        this.prefs = new PrefManager(context);
    }

    private boolean isVpnPolicyEnabled() {
        return prefs.isForceVpn();
    }

    private boolean isSecureConnectionAllowed() {
        // VPN state can only be read through the enterprise VpnPolicy, so enforcement needs both
        // checks to pass.
        return (enterpriseProvider.isEnterpriseSupported() && enterpriseProvider.canUsePasswordPolicy());
    }

    /**
     * Runs on every connectivity broadcast. It does not look at the pending flag, so during a
     * countdown it can reopen settings and repost the warning. scheduleVpnTimeout then returns
     * early, so the running countdown is not restarted.
     */
    public void enforceVpnConnection() {
        if (isVpnPolicyEnabled() && isWifiConnected() && isSecureConnectionAllowed() && !isConnectedToVpnServer()) {
            enforceVpn();
        }
    }

    /**
     * Passing null lets the method look up the system NotificationManager itself, as enforceVpn
     * does.
     */
    public void showVpnWarningNotification(NotificationManager notificationManager) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String title = context.getString(R.string.vpn_warning_title);
        String message = context.getString(R.string.vpn_warning_desc);
        NotificationHelper notificationHelper = new NotificationHelper(context);
        NotificationCompat.Builder builder = notificationHelper.buildNotification(NotificationHelper.Channel.DEFAULT)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        Intent settingsIntent = new Intent("android.net.vpn.SETTINGS");
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code before
        // this one is created.
        notification.contentIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // A fixed id means each new warning replaces the previous one instead of stacking.
        notificationManager.notify(66, notification);
    }

    private boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the Wi-Fi network itself, not whether Wi-Fi is the active network. A null result
        // counts as not connected.
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return (networkInfo != null && networkInfo.isConnected()) ? true : false;
    }

    private void openVpnSettings() {
        Intent intent = new Intent("android.net.vpn.SETTINGS");
        // NEW_TASK is required to start an activity from a context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // If no activity handles the action, the failure is only logged, and enforceVpn still
            // posts the warning and starts the timeout.
            AppLogger.error("BorSecureConnManager", "ActivityNotFoundException in openVpnSettings: " + e.getMessage());
        }
    }

    private void scheduleVpnTimeout() {
        if (vpnTimeoutPending) {
            return;
        }

        // Set before posting, so a call that arrives before the task runs returns early at the
        // check above.
        vpnTimeoutPending = true;
        if (vpnTimeoutTask == null) {
            vpnTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so a later retryVpnConnection can start a new round whatever
                    // the outcome below.
                    vpnTimeoutPending = false;

                    AppLogger.info("BorSecureConnManager", "Vpn connection timeout");

                    // Rechecked when the timer fires, because the user may have connected, or the
                    // policy may have been turned off, during the wait.
                    if (isVpnPolicyEnabled() && !isConnectedToVpnServer()) {
                        disableWifi();
                    }
                }
            };
        }
        mainHandler.postDelayed(vpnTimeoutTask, getTimeoutMillis());
    }

    private long getTimeoutMillis() {
        // The stored value is in seconds; for example, 45 becomes 45000 milliseconds.
        return prefs.getVpnTimeout() * 1000;
    }

    private void disableWifi() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The notification is shown only when Wi-Fi was on and the request to turn it off was
        // accepted. A radio that is already off produces no message.
        if (wifiMgr.isWifiEnabled() && wifiMgr.setWifiEnabled(false)) {
            showWifiDisabledNotification();
        }
    }

    private void showWifiDisabledNotification() {
        NotificationHelper notificationHelper = new NotificationHelper(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        notificationHelper.showResourceNotification(
                R.string.notification_wifi_disabled_title, R.string.notification_wifi_disabled_content, R.drawable.ic_stat_wifi_off);
    }

    private boolean isConnectedToVpnServer() {
        // With no configured server name, no VPN can count as the right one, so enforcement treats
        // the device as unconnected.
        String connServerName = prefs.getVpnServerName();

        if (connServerName == null) {
            return false;
        }

        if (enterpriseProvider.isEnterpriseSupported() && enterpriseProvider.canUsePasswordPolicy()) {
            EnterpriseDeviceManager dm = enterpriseProvider.getEnterpriseManager();
            VpnPolicy vpnPolicy = dm.getVpnPolicy();
            try {
                String[] vpnList = vpnPolicy.getVpnList();

                // Stops at the first profile whose state is CONNECTED and returns whether its
                // server matches. Connected profiles after it are never examined.
                for (String vpnName : vpnList) {
                    String state = vpnPolicy.getState(vpnName);

                    if ("CONNECTED".equals(state)) {
                        String serverName = vpnPolicy.getServerName(vpnName);

                        return connServerName.equals(serverName);
                    }
                }
            }
            catch (SecurityException ex) {
                // The exception is logged and the method falls through to false, so enforcement
                // continues as if no VPN were connected.
                AppLogger.warn("BorSecureConnManager", "SecurityException: " + ex.getMessage());
            }
        }
        return false;
    }

    private void enforceVpn() {
        // Order matters: settings open first, then the warning appears, then the countdown starts
        // that may turn Wi-Fi off.
        openVpnSettings();
        showVpnWarningNotification(null);
        scheduleVpnTimeout();
    }

    public void retryVpnConnection() {
        // Skips while a countdown is pending, so repeated calls cannot reopen settings until the
        // previous round has ended.
        if (!vpnTimeoutPending && isVpnPolicyEnabled() && isWifiConnected() && isSecureConnectionAllowed()) {
            if (!isConnectedToVpnServer()) {
                enforceVpn();
            }
        }
    }

    /**
     * A pending countdown is removed and a fresh one is posted, which pushes the deadline back by
     * a full timeout. For example, with a 30-second timeout, a call 20 seconds in moves the Wi-Fi
     * check to 50 seconds after the start. With nothing pending, the method does nothing.
     */
    public void cancelVpnTimeout() {
        if (vpnTimeoutPending) {
            mainHandler.removeCallbacks(vpnTimeoutTask);
            vpnTimeoutPending = false;
            scheduleVpnTimeout();
        }
    }

    public String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getSSID();
    }

    public void handleNetworkChange(Context context, NetworkInfo currentNetworkInfo, NetworkInfo oldNetworkInfo) {
        // A broadcast without network info gives nothing to act on.
        if (currentNetworkInfo == null) {
            return;
        }

        if (deviceState == null) {
            deviceState = ManagementFactory.getInstance().getDeviceManager(context);
        }

        int networkType = -1;
        State currentState;

        networkType = currentNetworkInfo.getType();
        currentState = currentNetworkInfo.getState();

        // Other network types are ignored.
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            handleWifiState(context, currentState);
        }
        else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            handleMobileState(context, currentState, oldNetworkInfo);
        }
    }

    private void handleWifiState(Context context, State currentState) {
        if (deviceState == null) {
            deviceState = ManagementFactory.getInstance().getDeviceManager(context);
        }

        // Policy state 0 closes the radio, 2 forces it open
        int policyState = DeviceSettingsManager.getWifiState();

        // Only CONNECTED and DISCONNECTED trigger action. Intermediate states such as CONNECTING
        // are left alone.
        if (policyState == 0 && currentState == State.CONNECTED) {
            deviceState.setWifiEnabled(false);
            AppUtils.showToast(context, context.getString(R.string.wifi_close_message));
        }
        else if (policyState == 2 && currentState == State.DISCONNECTED) {
            deviceState.setWifiEnabled(true);
            AppUtils.showToast(context, context.getString(R.string.wifi_force_open_message));
        }
    }

    private void handleMobileState(Context context, State currentState, NetworkInfo oldNetworkInfo) {
        if (deviceState == null) {
            deviceState = ManagementFactory.getInstance().getDeviceManager(context);
        }

        // Mobile data is not forced open while the other network is connected
        boolean isWifi = false;
        boolean success = false;

        // oldNetworkInfo is the other network from the same broadcast. If it is connected, the
        // flag set here keeps mobile data from being forced on.
        if (oldNetworkInfo != null && oldNetworkInfo.getState() == State.CONNECTED) {
            isWifi = true;
        }

        int policyState = DeviceSettingsManager.getMobileDataState();

        if (policyState == 0 && currentState == State.CONNECTED) {
            // The toast appears only when the device manager reports success. The Wi-Fi and
            // Bluetooth paths show their toast unconditionally.
            success = deviceState.setMobileDataEnabled(false);
            if (success) {
                AppUtils.showToast(context, context.getString(R.string.mobile_network_close_message));
            }
        }
        else if (policyState == 2 && currentState == State.DISCONNECTED && !isWifi) {
            success = deviceState.setMobileDataEnabled(true);
            if (success) {
                AppUtils.showToast(context, context.getString(R.string.mobile_network_force_open_message));
            }
        }
    }

    public void handleBluetoothState(Context context, int currentState) {
        if (deviceState == null) {
            deviceState = ManagementFactory.getInstance().getDeviceManager(context);
        }

        int policyState = DeviceSettingsManager.getBluetoothState();

        // Intermediate states such as turning on or turning off are ignored, and a -1 from a
        // missing extra matches neither branch.
        if (policyState == 0 && currentState == BluetoothAdapter.STATE_ON) {
            deviceState.setBluetoothEnabled(false);
            AppUtils.showToast(context, context.getString(R.string.bluetooth_close_message));
        }
        else if (policyState == 2 && currentState == BluetoothAdapter.STATE_OFF) {
            deviceState.setBluetoothEnabled(true);
            AppUtils.showToast(context, context.getString(R.string.bluetooth_force_open_message));
        }
    }

    public boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public boolean isMobileDataEnabled() {
        boolean mobileDataEnabled = false;

        final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getMobileDataEnabled is hidden, so it is called through reflection
            Class conmanClass = Class.forName(conman.getClass().getName());
            Method getMobileDataEnabledMethod = conmanClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);

            mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(conman);
        } catch (Exception e) {
            // Any reflection failure leaves the result false, so callers cannot tell "off" from
            // "unknown".
            AppLogger.error("BorSecureConnManager", "Exception while reading mobile network status: " + e.getMessage());
        }

        return mobileDataEnabled;
    }

    public Boolean isBluetoothEnabled() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // False when the device has no Bluetooth adapter.
            return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
        }
        catch (RuntimeException e) {
            // null rather than false tells callers that the state could not be read.
            return null;
        }
    }
}
