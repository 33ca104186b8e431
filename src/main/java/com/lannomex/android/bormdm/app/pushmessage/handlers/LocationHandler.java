/*
 * Schedules a location poll for a location push message. run packs the message id, type and queue
 * id into a Bundle and passes it to LocationPollScheduler.schedulePoll together with
 * PushMessageLocationReceiver. No result is sent here.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.location.LocationPollScheduler;
import com.lannomex.android.bormdm.app.location.PushMessageLocationReceiver;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

public class LocationHandler extends PushMessageHandler {

    private LocationPollScheduler locationRequester;
    /**
     * Bundle keys under which run stores the message id, queue id and type.
     */
    public static final String MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String MESSAGE_QUEUE_ID = "EXTRA_MESSAGE_QUEUE_ID";
    public static final String MESSAGE_TYPE = "EXTRA_MESSAGE_TYPE";

    public LocationHandler(Context context, PushMessage pushMessage){
        super(context, pushMessage);
        locationRequester = new LocationPollScheduler(context);
    }

    public void setLocationRequester(final LocationPollScheduler locationRequester) {
        this.locationRequester = locationRequester;
    }

    @Override
    public void run() {
        Bundle extras = new Bundle();
        extras.putString(MESSAGE_ID, pushMessage.getId());
        extras.putString(MESSAGE_TYPE, pushMessage.getType());

        Long queueId = pushMessage.getQueueId();
        // A null queue id is stored as 0, so the bundle always holds a long under this key.
        extras.putLong(MESSAGE_QUEUE_ID, queueId != null? queueId : 0);
        locationRequester.schedulePoll(extras, PushMessageLocationReceiver.class);
    }

}
