/*
 * Reacts to connectivity and Bluetooth state broadcasts while the app is active. For a
 * connectivity change it runs these steps in order: a policy refresh if the network's extra info
 * changed, a device-info log entry, VPN enforcement, radio policy enforcement, a log update, and a
 * logout if a temporary token is held when a network connects. Bluetooth changes go straight to
 * the controller's Bluetooth handler. Any exception from these steps is logged and reported
 * instead of escaping onReceive.
 */
package com.lannomex.android.bormdm.app.management.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.info.DeviceInfo;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import org.acra.ACRA;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so the last seen value survives across receiver instances within the process. Only a
     * change in this value triggers a policy refresh.
     */
    private static String lastWifiExtra = "";

    /**
     * Passed to the log writer on every connectivity change; the writer returns the value to keep
     * for the next call.
     */
    private static String lastLogValue = "";

    private ConnectivityController connectivityController;

    private PolicyManager policyManager;

    private DeviceStateReporter logWriter;

    private PrefManager prefs;

    private AndroidHelper deviceStateHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        AndroidHelper androidHelper = new AndroidHelper(context);
        // When the helper reports the app as inactive, broadcasts are dropped before any object is
        // created.
        if (!androidHelper.isActive()) {
            return;
        }

        if (connectivityController == null) {
            connectivityController = new ConnectivityController(context);
        }

        if (logWriter == null) {
            logWriter = ManagementFactory.getInstance().getLogManager(context);
        }

        try {
            // A null action would throw here; the catch below logs and reports it.
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

                handleWifiExtraChange(context, intent);
                // Info is logged before enforcement, so the record reflects the network as it was
                // announced.
                reportDeviceInfo(context, networkInfo);
                connectivityController.enforceVpnConnection();
                // otherNetworkInfo lets the mobile handler avoid forcing data on while the other
                // network is connected.
                connectivityController.handleNetworkChange(context, networkInfo, otherNetworkInfo);
                lastLogValue = logWriter.updateLastValue(lastLogValue);
                handleConnectedNetwork(context, networkInfo);
            }
            else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // -1 when the extra is missing; the controller's checks then match neither on nor
                // off.
                int current = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                connectivityController.handleBluetoothState(context, current);
            }
        }
        catch (Exception e) {
            Log.e("ConnectivityReceiver", "onReceive: ", e);
            AppUtils.reportException(e, context);
        }
    }

    public void handleWifiExtraChange(Context context, Intent intent) {
        String extra = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
        // Both null means nothing changed, so no refresh happens.
        if (lastWifiExtra == null && extra == null) {
            return;
        }

        // A change in either direction, including to null, refreshes policies and stores the new
        // value. Only a non-null value is attached to crash reports.
        if (lastWifiExtra == null || !lastWifiExtra.equals(extra)) {
            refreshPolicyAsync(context);
            lastWifiExtra = extra;

            if (extra != null) {
                // Double quotes are stripped, so "\"lab\"" is stored as lab.
                String wifiInfo = extra.replaceAll("\"", "");
                ACRA.getErrorReporter().putCustomData("wifi", wifiInfo);
            }
        }
    }

    private void refreshPolicyAsync(final Context context) {
        if (policyManager == null) {
            policyManager = new PolicyManager(context);
        }

        // Each change starts a new thread, so the broadcast returns without waiting for policies.
        // Errors are reported from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    policyManager.applyPolicies(false);
                }
                catch (Exception e) {
                    Log.e("ConnectivityReceiver", "unexpected error: ", e);
                    AppUtils.reportException(e, context);
                }
            }
        }).start();
    }

    private void handleConnectedNetwork(Context context, NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return;
        }

        State state = networkInfo.getState();

        if (state == State.CONNECTED) {
            if (prefs == null) {
                prefs = new PrefManager(context);
            }

            String jwtToken = prefs.getTempJwtToken();
            // Logout happens only on a CONNECTED event while a non-empty temporary token is
            // stored.
            if (jwtToken == null || jwtToken.equals("")) {
                // do nothing
            }
            else {
                if (deviceStateHelper == null) {
                    deviceStateHelper = new AndroidHelper(context);
                }

                deviceStateHelper.logout();
            }
        }
    }

    private void reportDeviceInfo(Context context, NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return;
        }

        // Device info is logged only for a connected network, never on disconnect.
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            DeviceInfo info = ManagementFactory.getInstance().getNetworkStateInfo(context);
            logWriter.logDeviceInfo(info.toJsonObject().toString());
        }
    }
}
