package com.lannomex.android.bormdm.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a push request with the current fix and cell data.
 */
public class PushMessageLocationReceiver extends BroadcastReceiver {

	private PushResultClient pushResultHandler;

    @Override
	public void onReceive(Context context, Intent intent) {
		if (pushResultHandler == null)
			pushResultHandler = PushResultClient.getInstance(context);
        LocationAdministrator administrator = ManagementFactory.getInstance().getLocationManager(context);
        LocationResult2 result = new LocationResult2(intent.getExtras());
        LocationController locationHandler = new LocationController(context);
        locationHandler.onLocationUpdate(result.getLocation());
        // The queue entry is removed before the reply is built, so it is gone even if building or
        // sending the result fails.
        removeFromQueue(context, result);
        GsmCellInfo gsm = administrator.getCellInfo();
        AndroidHelper settings = new AndroidHelper(context);
		// The offset in minutes is sent with the fix time so the receiver can place the timestamp
		// in local time.
		int timeZone = settings.getTimezoneOffsetMinutes();
		try {
			PushResult pushMessage = buildPushResult(result, gsm, timeZone);
			pushResultHandler.enqueueAndSend(pushMessage);
		} catch (InvalidPushResultException e) {
            AppLogger.error("PushMessageLocReceiver", "Invalid push result!!!", e);
        }
	}

	private void removeFromQueue(Context context, LocationResult2 result) {
		Bundle data = result.getData();
		// Bundle.getLong returns 0 for a missing key, so 0 is treated as "no queue id" and nothing
		// is removed.
		long messageQueueId = data.getLong("EXTRA_MESSAGE_QUEUE_ID");
		if (messageQueueId != 0L)
			new QueueManager(context).pushMessageQueue().removeById(messageQueueId);
		else
			AppLogger.warn("PushMessageLocReceiver", "queue id is 0L at removePushMessageFromQueue");
	}

	/**
	 * The message id and type are copied from the poll data so the reply matches the request.
	 */
	private PushResult buildPushResult(LocationResult2 result, GsmCellInfo gsm, int timeZone)
			throws InvalidPushResultException {
		Bundle data = result.getData();
		Location location = result.getLocation();
		String messageId = data.getString("EXTRA_MESSAGE_ID");
		String messageType = data.getString("EXTRA_MESSAGE_TYPE");
		JSONObject payload = createLocationJson(location, gsm, timeZone);
		return new PushResult(messageId, messageType, payload);
	}

	/**
	 * Builds {"status":"success","payload":{...}}. The status is "success" even when there is no
	 * fix and no cell, in which case the payload is empty.
	 */
	private JSONObject createLocationJson(Location l, GsmCellInfo gsm, int timeZone) {
		JSONObject json = new JSONObject();
		JSONObject payload = new JSONObject();
		try {
			json.put("status", "success");
			if (gsm != null)
				payload.put("cell", new JSONObject(gsm.toString()));
			if (l != null) {
				payload.put("latitude", l.getLatitude());
				payload.put("longitude", l.getLongitude());
				payload.put("altitude", l.getAltitude());
				// Accuracy, speed and heading are added only when the Location reports them, so
				// absent values are omitted rather than sent as 0.
				if (l.hasAccuracy())
					payload.put("accuracy", l.getAccuracy());
				if (l.hasSpeed())
					payload.put("speed", l.getSpeed());
				if (l.hasBearing())
					payload.put("heading", l.getBearing());
				payload.put("time", l.getTime());
				payload.put("timeZone", timeZone);
			}
			json.put("payload", payload);
		} catch (JSONException e) {
			AppLogger.error("PushMessageLocReceiver", "JSONException at createLocationJson", e);
		}
		return json;
	}

}
