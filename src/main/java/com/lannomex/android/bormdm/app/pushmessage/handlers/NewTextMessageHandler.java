/*
 * Handles a push that asks the device to fetch text messages. run first checks that the messaging
 * app is installed. If it is not, run sends an error result, vibrates, posts a notification whose
 * form depends on kiosk mode, and stops. If the app is installed and stored credentials exist, run
 * broadcasts a request action limited to holders of a permission and reports success; without
 * credentials it only logs and sends no result. One constructor builds the helpers from the
 * Context, while the other takes them ready-made, and the PrefManager can also be swapped through
 * its setter before run.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.NotificationHelper;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import de.iotiq.android.gbs.R;

public class NewTextMessageHandler extends PushMessageHandler {
	/**
	 * Receivers must hold this permission to get the broadcast from broadcastTextMessagesRequest;
	 * it is public so receiving code can declare or check the same string.
	 */
	public static final String TEXT_MESSAGE_REQUEST_PERMISSION = "com.lannomex.android.bormdm.RECEIVE_TEXT_MESSAGE_REQUEST";
	private static final String TAG = "NewTextMessageHandler";
	private static final String TEXT_MESSAGE_REQUEST_ACTION = "bormdm.intent.action.TEXT_MESSAGE_REQUEST";
	private PrefManager prefManager;
	private AndroidHelper androidHelper;
	private NotificationHelper notificationHelper;

	public NewTextMessageHandler(Context context, PushMessage pushMessage) {
		super(context, pushMessage);
		prefManager = new PrefManager(context);
		androidHelper = new AndroidHelper(context);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationHelper = new NotificationHelper(context, notificationManager);
	}

	/**
	 * Uses the given collaborators instead of building them from the Context, so callers can pass
	 * their own instances.
	 */
	public NewTextMessageHandler(Context context, PushMessage pushMessage, PrefManager prefManager, AndroidHelper androidHelper, NotificationHelper notificationHelper) {
		super(context, pushMessage);
		this.prefManager = prefManager;
		this.androidHelper = androidHelper;
		this.notificationHelper = notificationHelper;
	}

	@Override
	public void run() {
		if (!androidHelper.isMessagingAppInstalled()) {
			// The error result goes out before any notification work, so the sender learns of the
			// failure whichever notification branch follows.
			sendResult(ResultJsonHelper.errorResult("MobiVisor messaging is not installed"));
			androidHelper.vibrate();
			boolean kioskModeActive = ManagementFactory.getInstance().getDeviceManager(context).isKioskModeActive();
			// Outside kiosk mode the notification opens the market page for the messaging
			// app; in kiosk mode, a plain notification with no intent is shown.
			if (!kioskModeActive) {

				Intent messagingMarketIntent = androidHelper.buildMarketIntent("com.lannomex.android.bormessaging");
				notificationHelper.showIntentNotification(messagingMarketIntent,
						6,
						R.string.messaging_not_installed,
						R.string.messaging_install_to_view_message,
						R.drawable.ic_stat_new_message);
			} else {
				notificationHelper.showResourceNotification(R.string.messaging_not_installed, R.string.messaging_install_to_view_message, R.drawable.ic_stat_new_message);
			}
			return;
		}
		// Without stored credentials nothing is broadcast and no result is sent, so the sender
		// gets no reply for this case.
		if (prefManager.hasCredentials()) {
			broadcastTextMessagesRequest(context);
			AppLogger.debug(TAG, "text message requested.");
			sendResult(ResultJsonHelper.buildResult(true));
		} else {
			AppLogger.debug(TAG, "text message requested but not logged in");
		}
	}

	public void setPrefManager(PrefManager prefManager) {
		this.prefManager = prefManager;
	}

	private void broadcastTextMessagesRequest(Context context) {
		Intent intentReq = new Intent(TEXT_MESSAGE_REQUEST_ACTION);
		// The second argument of sendBroadcast limits delivery to receivers granted
		// TEXT_MESSAGE_REQUEST_PERMISSION.
		context.sendBroadcast(intentReq, TEXT_MESSAGE_REQUEST_PERMISSION);
	}
}
