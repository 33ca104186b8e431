/*
 * Collects one ItemProcessor for each queue of the current user, plus the empty-suffix push result
 * and backup file queues when credentials are stored, and runs them all in one pass. The total of
 * their processQueue results is returned. Async processors run only while the network is
 * connected. An exception from one processor is logged and handed to AppUtils.handleException, and
 * the remaining processors still run.
 */
package com.lannomex.android.bormdm.app.queue;

import android.content.Context;
import android.util.Log;

import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmQueueProcessor;
import com.lannomex.android.bormdm.app.management.app.backup.AppRestoreInfo;
import com.lannomex.android.bormdm.app.management.app.backup.AppRestorer;
import com.lannomex.android.bormdm.app.management.app.backup.SamsungAppBackupManager;
import com.lannomex.android.bormdm.app.management.filesending.FileSendClient;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.policy.violation.ViolationClient;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommand;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommandProcessor;

import java.util.ArrayList;
import java.util.List;

/* * Sistemdeki tum queue'lari dolasip
* icerisindeki elemanlari isler.
*/
public class QueueProcessor {

    private final Context context;

    private PrefManager prefs;
    private AndroidHelper appState;

    /**
     * Filled once on the first processAll and reused afterwards, so the user name read then stays
     * fixed for this instance.
     */
    private List<ItemProcessor> processors = new ArrayList<>();

    public QueueProcessor(Context context) {
        this.context = context;
    }

    public int processAll() {
        initProcessors();
        return runProcessors();
    }

    /**
     * Streams through all available item processors and runs them.
     * If connection is available then all processors, otherwise only synchronous run
     *
     * @return total number of processed inputs
     */
    private int runProcessors() {
        int total = 0;
        for (ItemProcessor pr : processors) {

            // Synchronous processors always run; async ones are skipped entirely while offline and
            // wait for a later pass.
            if (!pr.isAsync() || appState.isNetworkConnected()) { // either synchronous or network available
                try {
                    total += pr.processQueue();
                } catch (Exception e) {
                    Log.e("QueueProcessService", "processQueues: ", e);
                    AppUtils.handleException(e, context);
                }
            }
        }

        return total;
    }

    private void initProcessors() {

        if (prefs == null) {
            prefs = new PrefManager(context);
        }
        if (appState == null) {
            appState = new AndroidHelper(context);
        }

        // For a different user to be processed, a new QueueProcessor is needed, since the list is
        // never rebuilt.
        if (processors.isEmpty()) {

            String suffix = prefs.getUserName();
            // Per-suffix singletons, so this is the same PushResultClient that other callers get
            // through getInstance for the same user.
            processors.add(com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient.getInstanceForUser(context, suffix));
            processors.add(ViolationClient.getInstanceForUser(context, suffix));
            processors.add(com.lannomex.android.bormdm.app.enrollment.EnrollmentClient.getInstanceForUser(context, suffix));
            processors.add(new com.lannomex.android.bormdm.app.pushmessage.PushMessageManager(context));
            addFileCommands(processors, suffix);
            addRestoreCommands(processors, suffix);
            addWaitingCommands(processors, suffix);
            processors.add(new BasicMdmQueueProcessor(context, suffix));

            // also the queues with an empty suffix
            if (prefs.hasCredentials()) {
                suffix = "";
                processors.add(com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient.getInstanceForUser(context, suffix));
                addFileCommands(processors, suffix);
            }

        }
    }

    private void addWaitingCommands(List<ItemProcessor> processors, String suffix) {
        QueueManager manager = new QueueManager(context);
        PersistentQueue<WaitingCommand> queue = manager.waitingCommandQueue(suffix);
        if (queue != null) {
            processors.add(new WaitingCommandProcessor(
                            queue,
                            new com.lannomex.android.bormdm.app.pushmessage.CommandClient(context),
                            new com.lannomex.android.bormdm.app.pushmessage.PushMessageManager(context)
                    )
            );
        }
    }

    /**
     * restoreInfoQueue returns null when backup is unsupported, and then no restorer is added.
     */
    private void addRestoreCommands(List<ItemProcessor> processors, String suffix) {
        QueueManager manager = new QueueManager(context);
        PersistentQueue<AppRestoreInfo> queue = manager.restoreInfoQueue(suffix);
        if (queue != null) {
            processors.add(new AppRestorer(context, new SamsungAppBackupManager(context), queue));
        }
    }

    /**
     * backupFileQueue returns null when backup is unsupported, and then no file sender is added
     * for this suffix.
     */
    private void addFileCommands(List<ItemProcessor> processors, String suffix) {
        QueueManager manager = new QueueManager(context);
        PersistentQueue<QueueFile> queue = manager.backupFileQueue(suffix);
        if (queue != null) {
            processors.add(FileSendClient.getInstanceForQueue(context, queue, suffix));
        }
    }
}
