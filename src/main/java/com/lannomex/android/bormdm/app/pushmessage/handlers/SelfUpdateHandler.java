/*
 * Takes a URL from the push payload and hands it to AndroidHelper.resolveUrl; a null payload gives
 * a failure result instead.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class SelfUpdateHandler extends PushMessageHandler {
	private static final String TAG = "SelfUpdateHandler";
	public static final String URL_JSON = "url";

	public SelfUpdateHandler(Context context, PushMessage pushMessage) {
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
		// optString does not throw, so resolveUrl is called even when the payload has no url
		// field.
		String url = data.optString(URL_JSON);
		AndroidHelper androidHelper = new AndroidHelper(context);
		androidHelper.resolveUrl(url);
	}
}
