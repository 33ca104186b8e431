/*
 * Starts the ringing service and reports success at once. The result neither waits for ringing to
 * end nor checks that it began.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;
import com.lannomex.android.bormdm.app.services.RingDeviceService;

/**
 * Makes the device ring. RingDeviceService stops by itself after 60 seconds.
 */
public class RingDeviceHandler extends PushMessageHandler {

    public RingDeviceHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    @Override
    public void run() {
        RingDeviceService.startRinging(context);
        // sendResult also removes the message from the push queue.
        sendResult(ResultJsonHelper.buildResult(true));
    }
}
