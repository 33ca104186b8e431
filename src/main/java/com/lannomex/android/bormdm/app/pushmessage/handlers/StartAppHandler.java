/*
 * Launches the app named by the payload's package field. run checks that the app is installed,
 * then that it is allowed, then calls launchApp; each outcome maps to a result. The public message
 * constants let callers recognise which step failed.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class StartAppHandler extends PushMessageHandler {
	public static final String NOT_INSTALLED_MESSAGE = "Application is not installed";
	public static final String IN_BLACKLIST_MESSAGE = "Application is in a blacklist";
	public static final String ERROR_MESSAGE = "An error occurred while starting";
	private static final String TAG = "StartAppHandler";
	private static final String PACKAGE_JSON = "package";
	private AppManager appManager;

	public StartAppHandler(Context context, PushMessage pushMessage) {
		super(context, pushMessage);
		ManagementFactory factory = ManagementFactory.getInstance();
		appManager = factory.getAppManager(context);
	}

	public void setAppManager(AppManager appManager) {
		this.appManager = appManager;
	}

	@Override
	public void run() {
		JSONObject data = pushMessage.getData();
		if (data == null) {
			AppLogger.error(TAG, "Data can not be null");
			sendResult(ResultJsonHelper.failureNullData());
			return;
		}
		String packageName = data.optString(PACKAGE_JSON);
		boolean installed = appManager.isInstalled(packageName, null);
		if (!installed) {
			sendResult(ResultJsonHelper.errorResult(NOT_INSTALLED_MESSAGE));
			return;
		} else {
			try {
				// The allow check runs only for installed apps. If it throws
				// NotSupportedException, the check is skipped and the launch still goes ahead.
				if (!appManager.isAppAllowed(packageName)) {
					sendResult(ResultJsonHelper.errorResult(IN_BLACKLIST_MESSAGE));
					return;
				}
			} catch (NotSupportedException e) {
				AppLogger.debugOnly(TAG, "isApplicationEnabled not supported for this device");
			}
		}
		// Reached only when the app is installed and either allowed or the allow check was
		// unsupported; a false return becomes ERROR_MESSAGE.
		boolean success = appManager.launchApp(packageName, null);
		if (success) {
			sendResult(ResultJsonHelper.buildResult(true));
		} else {
			sendResult(ResultJsonHelper.errorResult(ERROR_MESSAGE));
		}
	}
}
