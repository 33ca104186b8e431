/*
 * Handles the reply to one asynchronous submit of a single PushResult. A reply whose status is
 * "success" removes the item from the persistent queue through PushResultClient. Any other reply,
 * and any transport or HTTP failure, puts the item back in the queue with a wait time instead. The
 * last connection time in preferences is updated whenever the server actually answered, but not on
 * network errors.
 */
package com.lannomex.android.bormdm.app.pushmessage.result;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Each instance is bound to one PushResult and is created per send by PushResultClient.sendResult,
 * which passes itself as the client.
 */
public class PushResultCallback implements Callback {

    private final PushResult pushResult;

    private PushResultClient client;
    private PrefManager prefs;

    public PushResultCallback(PushResult pushResult, PushResultClient client, PrefManager prefs) {
        this.pushResult = pushResult;
        this.client = client;
        this.prefs = prefs;
    }

    @Override
    public void success(Object o, Response response) {
        // The body is assumed to be a RestResult; any other type would throw ClassCastException
        // here.
        handleResult((RestResult) o, response);
    }

    @Override
    public void failure(RetrofitError error) {
        AppLogger.debug("PushResultCallback", "pushResultCallback error: " + error);
        // Network errors and failures with no response keep the growing back-off; only a 401
        // status switches to the fixed wait.
        boolean shouldRetry = true; // default shouldRetry is true
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn("PushResultCallback", "pushResultCallback network error");
        } else {
            if (error.getResponse() != null) {
                String resp = new IOUtil().readResponseBody(error.getResponse().getBody());
                AppLogger.warn("PushResultCallback", "retrofit response body: " + resp);

                int statusCode = error.getResponse().getStatus();
                AppLogger.warn("PushResultCallback", "statusCode=" + statusCode);
                // A 401 takes the fixed 5-minute wait path, which does not raise the fail count,
                // so repeated 401s alone never reach the 100-try removal.
                if (statusCode == 401) {
                    shouldRetry = false;
                }
                // Any HTTP response counts as contact with the server, even an error status.
                prefs.setLastConnectionTime(System.currentTimeMillis());
            } else {
                AppLogger.warn("PushResultCallback", "unexpected error=" + error);
            }
        }

        // queue current state
        scheduleRetry(shouldRetry);
    }

    public void handleResult(RestResult result, Response response) {
        AppLogger.debug("PushResultCallback", "pushResultCallback success: " + result);
        // A null result or any status string other than the three checked leaves this false and is
        // retried like a failure.
        boolean removeNeeded = false;
        if (result == null) {
            AppLogger.warn("PushResultCallback", "result is null");
            removeNeeded = false;
        } else if ("fail".equals(result.getStatus())) {
            AppLogger.warn("PushResultCallback", "status is 'fail', data=" + result.getData());
            removeNeeded = false;
        } else if ("error".equals(result.getStatus())) {
            AppLogger.warn("PushResultCallback", "status is 'error'. message=" + result.getMessage());
            removeNeeded = false;
        } else if ("success".equals(result.getStatus())) {
            // remove from queue
            removeNeeded = true;
        }

        if (removeNeeded) {
            // Items without a queue id cannot be deleted and are simply left as they are.
            if (pushResult.getQueueId() != null) {
                client.removeById(pushResult.getQueueId().longValue());
            }
        } else {
            scheduleRetry(true);
        }

        prefs.setLastConnectionTime(System.currentTimeMillis());
    }

    /**
     * Removes the result after 100 failures, otherwise marks it as failed
     * and puts it back to the queue with a wait time.
     *
     * @param shouldRetry if true: wait 2 minutes per failure (at most 30 minutes)
     * and increase the fail count, else wait 5 minutes.
     */
    private void scheduleRetry(boolean shouldRetry) {
        // Once 100 growing retries have been counted, the item is deleted instead of being queued
        // again.
        if (pushResult.getFailCount() >= 100) {
            AppLogger.error("PushResultCallback", "Result Message: cannot send after 100 tries. msg: " + pushResult);
            if (pushResult.getQueueId() != null) {
                client.removeById(pushResult.getQueueId().longValue());
            }
        } else {

            int failCount = pushResult.getFailCount();
            AppLogger.warn("PushResultCallback", "fail count was: " + failCount);
            // Replaces the process id set by PushResultClient.markProcessing, so the stored item
            // no longer carries its in-flight id.
            pushResult.setProcessId(PushMessage.PROCESS_ID_FAILED);

            if (shouldRetry) {
                // Uses the count from before the increment: count 0 waits 0 ms, count 3 waits 6
                // minutes, and from count 15 on the cap of 30 minutes applies. The largest
                // product, at count 99, fits in an int.
                int interval = Math.min(2 * 60 * 1000 * failCount, 30 * 60 * 1000); // ~ 2 min * failCount
                pushResult.setWaitUntilTimestamp(new Date().getTime() + interval);
                pushResult.setFailCount(++failCount);
            } else {
                pushResult.setWaitUntilTimestamp(new Date().getTime() + 5 * 60 * 1000); // ~5 minute
            }

            // then add message to the queue
            client.enqueue(pushResult);

            AppLogger.verbose("PushResultCallback", "wait until time: " + new Date(pushResult.getWaitUntilTimestamp()) + ", server id: " + pushResult.getMessageId());
        }
    }
}
