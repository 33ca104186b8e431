/*
 * Runs a debug-log collection command in a fixed order. First, handleLogs reports device state,
 * logs downloads and silent apps that are not installed, writes and rotates the debug log, and
 * starts a LogSendTask. Only if all of that succeeds, addDebugLogFileQueueProcessor waits one
 * second and then sends pending files through a debug FileSendClient. Last, a success or failure
 * result is posted unless sendResult was set to false. Every collaborator left null by its setter
 * is built on first use and kept in its field, so later runs reuse it.
 */
package com.lannomex.android.bormdm.app.pushmessage.handlers;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.app.AppDownloadManager;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.management.filesending.FileSendClient;
import com.lannomex.android.bormdm.app.management.log.DebugLogWriter;
import com.lannomex.android.bormdm.app.management.log.DeviceStateReporter;
import com.lannomex.android.bormdm.app.management.log.LogSendTask;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.result.ResultJsonHelper;

import org.json.JSONObject;

public class CollectDebugLogsHandler extends PushMessageHandler {

    private static final String TAG = "CollectDebugLogsHandler";

    /**
     * When false, run still collects and sends the logs but posts no result JSON back; the default
     * is true.
     */
    private boolean sendResult = true;
    /**
     * The collaborators below can be injected through the setters; any left null is created the
     * first time it is needed.
     */
    private DebugLogWriter debugLogWriter;
    private LogSendTask logSendTask;
    private AppDownloadManager appManagerHelper;
    private FileSendClient fileSendClient;
    private DeviceStateReporter deviceStateReporter;
    public static final String SUCCESS_DEBUG_LOG_SEND_RESULT = "success";
    public static final String FAIL_DEBUG_LOG_SEND_RESULT = "fail";
    public static final String WAIT_DEBUG_LOG_SEND_RESULT = "wait";
    public static final String EXTRA_DEBUG_LOG_SEND_RESULT = "intent.com.lannomex.android.bormdm.app.DEBUG_LOG_SEND_RESULT";
    public static final String INTENT_DEBUG_LOG_SEND_RESULT = "intent.com.lannomex.android.bormdm.app.DEBUG_LOG_SEND_RESULT";
    /**
     * Milliseconds that addDebugLogFileQueueProcessor sleeps on the calling thread before
     * sendPendingFiles, counted from when logSendTask.start() has returned.
     */
    private static final long SEND_WAIT_TIME = 1000;

    public CollectDebugLogsHandler(Context context, PushMessage pushMessage) {
        super(context, pushMessage);
    }

    public void setSendResult(boolean sendResult) {
        this.sendResult = sendResult;
    }

    public void setDebugLogWriter(DebugLogWriter debugLogWriter) {
        this.debugLogWriter = debugLogWriter;
    }

    public void setLogSendTask(LogSendTask logSendTask) {
        this.logSendTask = logSendTask;
    }

    public void setFileSendClient(FileSendClient fileSendClient) {
        this.fileSendClient = fileSendClient;
    }

    public void setDeviceStateReporter(DeviceStateReporter deviceStateReporter) {
        this.deviceStateReporter = deviceStateReporter;
    }

    public void setAppManagerHelper(AppDownloadManager appManagerHelper) {
        this.appManagerHelper = appManagerHelper;
    }

    @Override
    public void run() {
        // The file flush is attempted only after a successful handleLogs, so run blocks for about
        // one second on success. A result is still sent on failure.
        boolean success = handleLogs();
        if (success) {
            addDebugLogFileQueueProcessor(context);
        }
        sendResult(success);
    }

    /**
     * Overload that applies the sendResult flag, turns the boolean into a ResultJsonHelper result
     * and hands it to the inherited sendResult(JSONObject).
     */
    private void sendResult(boolean success){
        if(!sendResult)
            return;
        JSONObject result = ResultJsonHelper.buildResult(success);
        sendResult(result);
    }

    /**
     * Any exception from any step is caught, logged and turned into false. Steps that ran before
     * the failure keep their effect; for example, device state is already reported if the log
     * write later throws.
     */
    private boolean handleLogs(){
        try {
            if (deviceStateReporter == null) {
                // Taken from the ManagementFactory log manager and cached in the field.
                deviceStateReporter = ManagementFactory.getInstance().getLogManager(context);
            }
            deviceStateReporter.reportDeviceState();

            if (appManagerHelper == null) {
                appManagerHelper = new AppDownloadManager(new AppManager(context), context);
            }
            // An exception from either logging call skips the log write and the send, so the
            // method returns false.
            appManagerHelper.logDownloads();
            appManagerHelper.logNotInstalledSilentApps();

            if (debugLogWriter == null) {
                debugLogWriter = DebugLogWriter.getInstance(context);
            }
            debugLogWriter.writeLine(debugLogWriter.getLogContent());
            // Only rotated copies are archived, so the lines just written are rotated out for this send.
            debugLogWriter.forceRotate(debugLogWriter.getLogDirectory());

            if(logSendTask == null){
                // Built over the same directory that forceRotate just rotated. Created only once,
                // so later runs call start again on the same task.
                logSendTask = new LogSendTask(context, debugLogWriter.getLogDirectory(), 222);
            }
            logSendTask.start();
            // True means the send task was started, not that the logs have already been delivered.
            return true;
        } catch (Exception e){
            AppLogger.warn(TAG, "Exception", e);
            return false;
        }
    }

    /**
     * Nothing here is caught, so an exception from the client leaves run before sendResult is
     * reached. The debug client is obtained for the user name stored in PrefManager.
     */
    private void addDebugLogFileQueueProcessor(Context context){
        AppUtils.sleepMillis(SEND_WAIT_TIME);
        if(fileSendClient == null){
            PrefManager prefManager = new PrefManager(context);
            fileSendClient = FileSendClient.getDebugInstance(context, prefManager.getUserName());
        }
        fileSendClient.sendPendingFiles();
    }
}
