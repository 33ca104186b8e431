/*
 * Turns the outcome of one queued upload into a change to the queue. A server status of success
 * removes the queue entry and its file. Any other status or a request error goes to handleFailure,
 * which either drops the item after ten failures or stores a backoff timestamp that FileSendClient
 * honours on later passes. When built with an intent, a key and a LocalBroadcastManager, it also
 * broadcasts success, wait or fail as a string extra.
 */
package com.lannomex.android.bormdm.app.management.filesending;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.IOUtil;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QueueFileSendCallback implements Callback {

    private Intent resultIntent;
    private String resultKey;
    private LocalBroadcastManager broadcastManager;
    /**
     * The item this callback settles; its fail count and wait time are changed in place and
     * written back with queue.update.
     */
    private final QueueFile queueFile;
    private final PersistentQueue<QueueFile> queue;

    @Override
    public void success(Object o, Response response) {
        // Retrofit passes the converted body, cast here to RestResult; synchronous callers call
        // handleResult directly instead.
        handleResult((RestResult) o, response);
    }

    public QueueFileSendCallback(PersistentQueue<QueueFile> queue, QueueFile queueFile) {
        this.queueFile = queueFile;
        this.queue = queue;
    }

    public QueueFileSendCallback(PersistentQueue<QueueFile> queue, QueueFile queueFile, Intent result, String resultKey, LocalBroadcastManager broadcastManager) {
        this(queue, queueFile);
        this.resultIntent = result;
        this.resultKey = resultKey;
        this.broadcastManager = broadcastManager;
    }

    public void handleResult(RestResult result, Response r) {
        AppLogger.debug("QueueFileSendCallback", "success: " + result);
        boolean success;
        // Only the exact status "success" counts. A null body, "fail", "error" or an unknown
        // status all go to handleFailure with retry.
        if (result == null) {
            AppLogger.warn("QueueFileSendCallback", "result is null");
            success = false;
        } else if ("fail".equals(result.getStatus())) {
            AppLogger.warn("QueueFileSendCallback", "status is 'fail', data=" + result.getData());
            success = false;
        } else if ("error".equals(result.getStatus())) {
            AppLogger.warn("QueueFileSendCallback", "status is 'error'. message=" + result.getMessage());
            success = false;
        } else if ("success".equals(result.getStatus())) {
            success = true;
        } else {
            AppLogger.error("QueueFileSendCallback", "wrong response format! status=" + result.getStatus());
            success = false;
        }

        if (success) {
            // Items without a queue id are neither removed from the queue nor have their file
            // deleted.
            if (queueFile.getQueueId() != null) {
                queue.deleteItem(queueFile.getQueueId());

                deleteQueueFile(queueFile);
            }
            // Broadcasting needs all three fields, which only the five-argument constructor sets.
            if (broadcastManager != null && resultIntent != null && resultKey != null) {
                broadcastResult("success");
            }
        } else {
            handleFailure(true);
        }
    }

    private void broadcastResult(String status) {
        resultIntent.putExtra(resultKey, status);
        broadcastManager.sendBroadcast(resultIntent);
    }

    @Override
    public void failure(RetrofitError err) {
        AppLogger.debug("QueueFileSendCallback", "error: " + err);
        boolean retryable = true;
        // Network errors and errors without a response keep retryable true; a response turns it
        // off only for HTTP 401.
        if (err.getKind() == RetrofitError.Kind.NETWORK) {
            AppLogger.warn("QueueFileSendCallback", "network error");
        } else if (err.getResponse() != null) {

            IOUtil converter = new IOUtil();
            // The error body is read only for logging.
            String body = converter.readResponseBody(err.getResponse().getBody());

            AppLogger.warn("QueueFileSendCallback", "retrofit response body: " + body);

            int statusCode = err.getResponse().getStatus();

            AppLogger.warn("QueueFileSendCallback", "statusCode=" + statusCode);
            // A 401 does not get the growing backoff: the item waits a fixed five minutes and its
            // fail count stays the same.
            if (statusCode == 401) {
                retryable = false;
            }
        } else {
            AppLogger.warn("QueueFileSendCallback", "unexpected error=" + err);
        }

        handleFailure(retryable);
    }

    private void handleFailure(boolean withRetry) {
        // Ten or more recorded failures drop the item: the queue entry and its file are deleted
        // and fail is broadcast.
        if (queueFile.getFailCount() >= 10) {
            AppLogger.error("QueueFileSendCallback", "Result Message: cannot send after 100 tries. file: " + queueFile);
            if (queueFile.getQueueId() != null) {
                queue.deleteItem(queueFile.getQueueId());

                deleteQueueFile(queueFile);
            }
            if (broadcastManager != null && resultIntent != null && resultKey != null) {
                broadcastResult("fail");
            }
        } else {
            int failCount = queueFile.getFailCount();
            AppLogger.warn("QueueFileSendCallback", "fail count was: " + failCount);
            // Records the failed process id on the item before it is saved.
            queueFile.setProcessId(PushMessage.PROCESS_ID_FAILED);
            if (withRetry) {
                // calculate wait time
                int waitDuration = 120000 * failCount;
                // Backoff grows by two minutes per prior failure and is capped at thirty minutes.
                // With failCount 0 the wait is 0 ms; with failCount 3 it is 360000 ms (6 min), and
                // the count is then raised to 4.
                waitDuration = Math.min(waitDuration, 1800000);
                queueFile.setWaitUntilTimestamp(new Date().getTime() + waitDuration);
                queueFile.setFailCount(failCount + 1);
            } else {
                // 5 * 60 * 1000 = 300000 ms, a flat five-minute wait.
                queueFile.setWaitUntilTimestamp(new Date().getTime() + 5 * 60 * 1000);
            }
            // Persists the new wait time and fail count so later passes of FileSendClient see
            // them.
            queue.update(queueFile);
            AppLogger.verbose("QueueFileSendCallback", "wait until time: " + new Date(queueFile.getWaitUntilTimestamp()) + ", file path: " + queueFile.getFilePath());
            if (broadcastManager != null && resultIntent != null && resultKey != null) {
                broadcastResult("wait");
            }
        }
    }

    private void deleteQueueFile(QueueFile queueFile) {
        // A failed delete is only logged; the queue entry is already gone by this point.
        boolean deleted = queueFile.deleteFile();
        if (!deleted) {
            AppLogger.error("QueueFileSendCallback", "Cannot delete file: " + queueFile.getFilePath());
        }
    }
}
