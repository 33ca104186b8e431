package com.lannomex.android.bormdm.app.management.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.management.info.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device info with the state of the network just connected (type, Wi-Fi link, mobile operator)
 * and whether the screen is on, logged by ConnectivityReceiver.
 */
public class ContactsManager extends DeviceInfo {

    private static final String TAG = "ContactsManager";

    protected final Context context;

    public ContactsManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = super.toJsonObject();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
            if (network != null) {
                json.put("network_type", network.getTypeName());
                json.put("network_state", String.valueOf(network.getState()));
                json.put("roaming", network.isRoaming());
            }

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI && wifi != null) {
                json.put("wifi_ssid", wifi.getSSID());
                json.put("wifi_bssid", wifi.getBSSID());
                json.put("wifi_rssi", wifi.getRssi());
                json.put("wifi_link_speed", wifi.getLinkSpeed());
            }

            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                json.put("network_operator", telephony.getNetworkOperator());
                json.put("network_operator_name", telephony.getNetworkOperatorName());
                json.put("sim_operator", telephony.getSimOperator());
            }

            json.put("screen_on", isScreenOn());
        } catch (JSONException | SecurityException e) {
            AppLogger.error(TAG, "Cannot read network info", e);
        }
        return json;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    protected boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }
}
