/*
 * Locks the device in kiosk mode from a push command. When the data has a "password" key, the
 * password's String.hashCode is saved through PrefManager and lockDeviceWithKiosk is called with
 * true; without the key it is called with false. Null data gets failureNullData, and a
 * JSONException becomes an error result.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LockDeviceHandler extends PushMessageHandler {

    private DeviceSettingsManager deviceManager;
    private PrefManager prefManager;

    private static final String TAG = "LockDeviceHandler";
    private static final String EXTRA_PASSWORD = "password";

    public LockDeviceHandler(final Context context, PushMessage pushMessage){
        super(context, pushMessage);
        deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
        prefManager = new PrefManager(context);
    }

    public void setDeviceManager(final DeviceSettingsManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setPrefManager(final PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    @Override
    public void run() {
        JSONObject data = pushMessage.getData();
        if (data == null) {
            AppLogger.error(TAG, "Data can not be null");
            JSONObject result = ResultJsonHelper.failureNullData();
            sendResult(result);
            return;
        }
        JSONObject response;
        try {
            boolean enabled;
            // The key's presence alone decides the flag, so even an empty password string turns
            // the kiosk lock on.
            if (data.has(EXTRA_PASSWORD)) {
                String password = data.getString(EXTRA_PASSWORD);
                // Saved before locking, so the stored value is already updated when
                // lockDeviceWithKiosk runs.
                savePassword(password);
                enabled = true;
            } else {
                enabled = false;
            }
            deviceManager.lockDeviceWithKiosk(enabled);
            response = ResultJsonHelper.buildResult(true);
        } catch (JSONException e) {
            response = ResultJsonHelper.errorResult(e.getMessage());
            AppLogger.error(TAG,"JSONException in LockDeviceHandler: " + e.getMessage());
        }
        sendResult(response);
    }

    private void savePassword(String password) {
        // Only the int hash is stored; for example, "ab".hashCode() is 97*31+98 = 3105. Different
        // passwords can share a hash.
        int hashCode = password.hashCode();
        prefManager.setUnlockPassword(hashCode);
    }
}
