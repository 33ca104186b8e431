/*
 * Applies a VPN profile from the push data, or from settings stored earlier when the message has
 * none. When the Samsung enterprise API is present but the password policy cannot be used yet, it
 * saves the settings with the message's id and type, removes the message from the queue and sends
 * no result now. Otherwise setVpn removes the profile when name or server is empty, or sets it,
 * and the outcome is sent as the result.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up the L2TP/IPsec PSK VPN from {"name", "server", "sharedSecret", "username", "password"};
 * settings without name or server remove the current VPN. While the Samsung licence is not active
 * yet the settings are stored, and SamsungLicenseReceiver applies them once it is.
 */
public class VpnConfigHandler extends PushMessageHandler {

    private static final String TAG = "VpnConfigHandler";

    public VpnConfigHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        PrefManager prefs = new PrefManager(context);
        JSONObject data = pushMessage.getData();
        if (data == null) {
            // A message replayed after licence activation carries only its id and type.
            data = prefs.getWaitingVpnSettings();
        }
        // Both sources are empty, so there is nothing to apply.
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            sendResult(ResultJsonHelper.failureNullData());
            return;
        }

        if (isLicencePending()) {
            try {
                // put overwrites any id and type already present in settings read back from
                // preferences.
                data.put("pushMessageId", pushMessage.getId());
                data.put("pushMessageType", pushMessage.getType());
            } catch (JSONException e) {
                AppLogger.error(TAG, "JSONException at run", e);
            }
            AppLogger.info(TAG, "Samsung licence is not active yet, vpn settings are kept until it is.");
            // The stored object keeps the two message keys. setVpn ignores them because it reads
            // only the VPN fields.
            prefs.saveWaitingVpnSettings(data);
            // The result is sent when the stored settings are applied.
            deletePushMessage();
            return;
        }

        sendResult(setVpn(data));
    }

    /**
     * Checks the licence again, so a call while it is pending saves the settings and returns a
     * success result without setting anything.
     */
    public JSONObject setVpn(JSONObject vpnSettings) {
        if (isLicencePending()) {
            new PrefManager(context).saveWaitingVpnSettings(vpnSettings);
            return ResultJsonHelper.successResult("VPN will be set when the Samsung licence is active.");
        }

        DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
        String name = vpnSettings.optString("name");
        String server = vpnSettings.optString("server");
        boolean success;
        try {
            // optString gives "" for a missing key, so a missing or empty name or server both take
            // the remove path.
            if (name.isEmpty() || server.isEmpty()) {
                success = deviceManager.removeVpnProfile();
            } else {
                // username and password become null when missing or JSON null, while a missing
                // sharedSecret becomes an empty string.
                success = deviceManager.setVpnProfile(name, server, vpnSettings.optString("sharedSecret"),
                        optStringOrNull(vpnSettings, "username"), optStringOrNull(vpnSettings, "password"));
            }
        } catch (NotSupportedException e) {
            AppLogger.warn(TAG, "VPN is not supported on this device");
            // Unsupported devices get a not-applicable result rather than a failure.
            return ResultJsonHelper.failureNotApplicable();
        }
        return ResultJsonHelper.buildResult(success);
    }

    private boolean isLicencePending() {
        SamsungHelper samsungHelper = new SamsungHelper(context);
        // Devices without the enterprise API are never pending and go straight to the device
        // manager.
        return samsungHelper.isEnterpriseSupported() && !samsungHelper.canUsePasswordPolicy();
    }

    private static String optStringOrNull(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
