/*
 * Handles a push message by reporting device state and checking whether time-based log sending is
 * due, then replying with a success result. Dependencies come from the setters or are created on
 * the calling thread before the work moves to a new background thread. The push data is not read.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.log.LogWriter;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import java.util.Date;

public class AppsInstalledHandler extends PushMessageHandler {

    private DeviceStateReporter deviceStateReporter;

    private AndroidHelper androidHelper;

    private LogWriter logWriter;

    public AppsInstalledHandler(Context context, PushMessage pushMessage){
        super(context, pushMessage);
    }

    public void setDeviceStateReporter(DeviceStateReporter deviceStateReporter){
        this.deviceStateReporter = deviceStateReporter;
    }

    public void setAndroidHelper(AndroidHelper androidHelper){
        this.androidHelper = androidHelper;
    }

    public void setLogWriter(LogWriter logWriter){
        this.logWriter = logWriter;
    }

    @Override
    public void run() {
        if (deviceStateReporter == null)
            deviceStateReporter = ManagementFactory.getInstance().getLogManager(context);

        if (androidHelper == null)
            androidHelper = new AndroidHelper(context);

        if (logWriter == null)
            logWriter = LogWriter.getInstance(context);

        // The work runs on a new thread, so run returns at once. Success is sent only after report
        // and the log check finish, and an exception in either ends the thread without a result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deviceStateReporter.report();
                // The current time in epoch milliseconds is passed as the reference for the
                // time-based check.
                androidHelper.checkLogSendTimeBased(context, (new Date()).getTime());
                sendResult(ResultJsonHelper.buildResult(true));
            }
        }).start();
    }
}
