/*
 * Locks the screen on push through the ScreenLockManager obtained from ManagementFactory, which
 * setScreenLockManager can replace, and maps the manager's string reply to a result.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.screenlock.ScreenLockManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

public class ScreenLockHandler extends PushMessageHandler {
	private ScreenLockManager screenLockManager;

	public ScreenLockHandler(Context context, PushMessage pushMessage) {
		super(context, pushMessage);
		ManagementFactory factory = ManagementFactory.getInstance();
		screenLockManager = factory.getScreenLockManager(context);
	}

	public void setScreenLockManager(ScreenLockManager screenLockManager) {
		this.screenLockManager = screenLockManager;
	}

	@Override
	public void run() {
		// Reply mapping: "okay" gives success, null gives a plain unsuccessful result, and any
		// other text becomes an error result carrying that text.
		String ret = screenLockManager.lockDevice();
		if (ret != null) {
			if (ret.equals("okay")) {
				sendResult(ResultJsonHelper.buildResult(true));
			} else {
				sendResult(ResultJsonHelper.errorResult(ret));
			}
		} else {
			sendResult(ResultJsonHelper.buildResult(false));
		}

	}
}
