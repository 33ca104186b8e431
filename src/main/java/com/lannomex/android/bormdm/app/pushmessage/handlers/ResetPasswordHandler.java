/*
 * Sets a new device password from the push payload through DeviceSettingsManager.resetPassword and
 * reports its boolean outcome. On a device that throws NotSupportedException, that exception is
 * logged and the result is false. Any other exception gives an error result carrying its message.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class ResetPasswordHandler extends PushMessageHandler {
	private static final String TAG = "ResetPasswordHandler";

	public ResetPasswordHandler(Context context, PushMessage pushMessage) {
		super(context, pushMessage);
	}

	@Override
	public void run() {
		JSONObject data = pushMessage.getData();
		if (data == null) {
			AppLogger.error(TAG, "Data can not be null");
			sendResult(ResultJsonHelper.failureNullData());
			return;
		}
		try {

			// optString does not throw, so a payload without a password field still reaches
			// resetPassword.
			String password = data.optString("password");
			// Stays false when the device is unsupported, so that case is reported as an
			// unsuccessful result, not as an error result.
			boolean success = false;
			try {
				DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
				success = deviceManager.resetPassword(password);
			} catch (NotSupportedException e) {
				AppLogger.error(TAG, "NotSupportedException at reset password", e);
			}
			sendResult(ResultJsonHelper.buildResult(success));
		} catch (Exception e) {
			AppLogger.error(TAG, "Exception at TextMessageStatusHandler", e);
			sendResult(ResultJsonHelper.errorResult(e.getMessage()));
		}
	}
}
