/*
 * Handles screen-sharing support pushes whose payload type is start, stop or action. start and
 * stop go to processConfig, which reads stream settings with defaults, validates them, and asks
 * the DeviceSettingsManager to switch screen sharing on or off. action goes to processAction,
 * which forwards the parsed command by Intent to ScreenShareService, but only on a supported
 * device type and only while that service is running. Each branch ends by sending one result
 * through sendResult.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportCommandParams;
import com.lannomex.android.bormdm.app.quicksupport.QuickSupportParams;
import com.lannomex.android.bormdm.app.quicksupport.ScreenShareService;

import org.json.JSONObject;

public class QuickSupportHandler extends PushMessageHandler {

	private static final String TAG = "QuickSupportHandler";
	/**
	 * Quality bounds used by processConfig are inclusive, so 0 and 100 are both accepted.
	 */
	private static final int QUALITY_MIN = 0;
	private static final int QUALITY_MAX = 100;
	private static final String TYPE_ACTION = "action";
	private static final String TYPE_START = "start";
	private static final String TYPE_STOP = "stop";

	public QuickSupportHandler(Context context, PushMessage pushMessage) {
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
		String type = data.optString("type");
		// A missing or unknown type fails all three comparisons and gets the error result before
		// any settings are read.
		if (!TYPE_START.equals(type) && !TYPE_STOP.equals(type) && !TYPE_ACTION.equals(type)) {
			sendResult(ResultJsonHelper.errorResult("Cannot find valid type"));
			return;
		}
		if (TYPE_ACTION.equals(type)) {
			// The device-type check applies only to actions; for start and stop, support is judged
			// by whether setScreenShareEnabled throws NotSupportedException.
			if (!AppUtils.isSupportedDeviceType(context)) {
				sendResult(ResultJsonHelper.errorResult("Unsupported device type"));
				return;
			}
			processAction(data);
		} else {
			processConfig(type, data);
		}
	}

	/**
	 * The inner catch reports an IllegalArgumentException, for example from building the command
	 * params, with its message and no logging. The outer catch logs and reports any other
	 * exception, and also passes it to AppUtils.reportException.
	 */
	private void processAction(JSONObject data) {
		try {
			try {
				QuickSupportCommandParams params = new QuickSupportCommandParams(data);
				boolean running = new AndroidHelper(context).isServiceRunning(ScreenShareService.class);
				// Commands reach the service only when it is already running, so an action never
				// starts a session on its own.
				if (!running) {
					sendResult(ResultJsonHelper.errorResult("Service is not running"));
					return;
				}
				Intent intent = new Intent(context, ScreenShareService.class);
				intent.setAction("com.lannomex.android.bormdm.app.QUICK_SUPPORT_SEND_COMMAND");
				intent.putExtra("com.lannomex.android.bormdm.app.quick_support_service_params", params);
				context.startService(intent);
				JSONObject result = ResultJsonHelper.buildResult(true);
				sendResult(result);
			} catch (IllegalArgumentException e) {
				sendResult(ResultJsonHelper.errorResult(e.getMessage()));
			}
		} catch (Exception e) {
			AppLogger.error(TAG, "Exception", e);
			AppUtils.reportException(e, context);
			sendResult(ResultJsonHelper.errorResult(e.getMessage()));
		}
	}

	/**
	 * Defaults are quality 20, duration 10, fileSendWaitTime 1000, skipStatusBarChanges true, and
	 * webP false. For example, fileSendWaitTime 50 becomes 100, quality 101 is rejected, and
	 * duration 0 is rejected.
	 */
	private void processConfig(String type, JSONObject data) {
		boolean useWebP = data.optBoolean("webP");
		int quality = data.optInt("quality", 20);
		int timeout = data.optInt("duration", 10);
		int fileSendWaitTime = data.optInt("fileSendWaitTime", 1000);
		// Only a lower floor of 100 is enforced; larger values pass unchanged.
		if (fileSendWaitTime < 100) {
			fileSendWaitTime = 100;
		}
		boolean skipStatusBarChanges = data.optBoolean("skipStatusBarChanges", true);
		String tenant = data.optString("tenant", "mean");
		if (quality < QUALITY_MIN || quality > QUALITY_MAX) {
			sendResult(ResultJsonHelper.errorResult("Quality not in range (" + QUALITY_MIN + "-" + QUALITY_MAX + "): " + quality));
			return;
		}
		if (timeout <= 0) {
			sendResult(ResultJsonHelper.errorResult("Timeout should be greater than zero: " + timeout));
			return;
		}
		// A stop also builds and validates params, so a stop with out-of-range quality or a
		// non-positive duration is rejected as well.
		boolean enabled = TYPE_START.equals(type);
		QuickSupportParams params = new QuickSupportParams(useWebP, quality, timeout, fileSendWaitTime, skipStatusBarChanges, tenant);
		DeviceSettingsManager deviceManager = ManagementFactory.getInstance().getDeviceManager(context);
		// The result starts as success and changes only when the device throws
		// NotSupportedException.
		JSONObject result = ResultJsonHelper.buildResult(true);
		try {
			deviceManager.setScreenShareEnabled(enabled, params);
		} catch (NotSupportedException e) {
			result = ResultJsonHelper.errorResult("Not supported for this device!");
		}
		sendResult(result);
	}


}
