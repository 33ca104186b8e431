/*
 * Refreshes kiosk mode on push and sends one result. The result is success, not-applicable when
 * the device throws NotSupportedException, or a fixed error message for any other exception. The
 * device manager comes from ManagementFactory in the constructor and can be replaced through
 * setDeviceManager before run.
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

public class RefreshKioskHandler extends PushMessageHandler {

	private static final String TAG = "RefreshKioskHandler";

	private DeviceSettingsManager deviceManager;
	/**
	 * Public so callers can match this fixed text in results; the exception's own message never
	 * reaches the result.
	 */
	public static final String UNEXPECTED_ERROR_MESSAGE = "Unexpected error while refreshing kiosk mode";

	public RefreshKioskHandler(Context context, PushMessage pushMessage) {
		super(context, pushMessage);
		deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
	}

	public void setDeviceManager(DeviceSettingsManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	@Override
	public void run() {
		JSONObject result;
		try {
			deviceManager.refreshKiosk();
			result = ResultJsonHelper.buildResult(true);
		} catch (NotSupportedException e) {
			// An unsupported device counts as not applicable, not as an error.
			AppLogger.debugOnly(TAG, "Refresh kiosk is not supported for this device");
			result = ResultJsonHelper.failureNotApplicable();
		} catch (Exception e) {
			// The exception message is logged only through debugOnly, and the result always
			// carries UNEXPECTED_ERROR_MESSAGE instead.
			AppLogger.debugOnly(TAG, "Unexpected error: " + e.getMessage());
			result = ResultJsonHelper.errorResult(UNEXPECTED_ERROR_MESSAGE);
		}
		sendResult(result);
	}
}
