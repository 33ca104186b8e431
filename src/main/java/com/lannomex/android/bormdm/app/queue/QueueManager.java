/*
 * Creates PersistentQueue objects whose database names are a suffix joined to a base name with
 * "-". The suffix is either passed in or is the user name stored in PrefManager. Each call returns
 * a new PersistentQueue over the named database. Queues are cleared by listing the app's database
 * directory and matching file names by their endings, either against the known base names minus
 * exceptions, or against caller-given suffixes.
 */
package com.lannomex.android.bormdm.app.queue;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.basicmdm.BasicMdmItem;
import com.lannomex.android.bormdm.app.contacts.Contact;
import com.lannomex.android.bormdm.app.enrollment.AppInstalledUpdatedRequest;
import com.lannomex.android.bormdm.app.management.app.AppInfo;
import com.lannomex.android.bormdm.app.management.app.backup.AppRestoreInfo;
import com.lannomex.android.bormdm.app.management.email.Email;
import com.lannomex.android.bormdm.app.management.filesending.QueueFile;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.violation.ViolationAlarmRequest;
import com.lannomex.android.bormdm.app.pushmessage.PushMessage;
import com.lannomex.android.bormdm.app.pushmessage.WaitingCommand;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A manager class that is responsible for:
 *
 * 1)Creating persistent queue objects for any given context
 *
 * 2)Database re-use
 *
 * 3)Providing user based queue suffixes
 *
 */
public class QueueManager {

    /**
     * Base names that clearQueuesExcept treats as queue databases. "commands.db" and
     * "app_installed_updated.db" are not listed, so that method never clears them.
     */
    private static final List<String> dbFileNames = Collections.unmodifiableList(
            Arrays.asList(
                    "log_file.db",
                    "debug_log_file.db",
                    "app_backup_file.db",
                    "push_message.db",
                    "push_result.db",
                    "policy.db",
                    "app_info.db",
                    "contacts.db",
                    "app_restore.db",
                    "email.db",
                    "basic_mdm.db",
                    "violations.db"
            )
    );

    private Context context;
    private PrefManager prefs;

    public QueueManager(Context context, PrefManager prefs) {
        this.context = context;
        this.prefs = prefs;
    }
    /* Constructor methods */

    public QueueManager(Context context) {
        this(context, new PrefManager(context));
    }

    public PersistentQueue<PushMessage> pushMessageQueue() {
        // The prefix comes from PrefManager.getUserName, so the result is the same as calling
        // pushMessageQueueFor with that name.
        return new PersistentQueue<>(context, withDeviceId("push_message.db"));
    }

    // Queue for given user
    public PersistentQueue<PushMessage> pushMessageQueueFor(String userName) {
        return new PersistentQueue<>(context, joinName(userName, "push_message.db"));
    }

    /**
     * For example, suffix "user1" opens "user1-push_result.db", and the empty suffix opens
     * "-push_result.db". By Java string concatenation, a null suffix yields "null-push_result.db".
     */
    public PersistentQueue<PushResult> pushResultQueue(String suffix) {
        return new PersistentQueue<>(context, joinName(suffix, "push_result.db"));
    }

    public PersistentQueue<AppInstalledUpdatedRequest> installedUpdatedQueue(String suffix) {
        return new PersistentQueue<>(context, joinName(suffix, "app_installed_updated.db"));
    }

    public PersistentQueue<ViolationAlarmRequest> violationQueue(String suffix) {
        return new PersistentQueue<>(context, joinName(suffix, "violations.db"));
    }

    public PersistentQueue<QueueFile> logFileQueue(String suffix) {
        return new PersistentQueue<>(context, joinName(suffix, "log_file.db"));
    }
    /**
     * Not joined with any suffix, so the file is exactly "debug_log_file.db" and is shared by all
     * users.
     */
    public PersistentQueue<QueueFile> debugLogQueue() {
        // user independent queue
        return new PersistentQueue<>(context, "debug_log_file.db");
    }

    public PersistentQueue<QueueFile> backupFileQueue(String suffix) {
        // Returns null when backup is unsupported, so callers must check for null, as
        // QueueProcessor.addFileCommands does.
        if (!AppUtils.isBackupSupported(context)) return null;
        return new PersistentQueue<>(this.context, joinName(suffix, "app_backup_file.db"));
    }

    public PersistentQueue<AppRestoreInfo> restoreInfoQueue(String suffix) {
        if (!AppUtils.isBackupSupported(context)) return null;
        return new PersistentQueue<>(context, joinName(suffix, "app_restore.db"));
    }

    public PersistentQueue<Policy> policyQueue() {
        return new PersistentQueue<>(context, withDeviceId("policy.db"));
    }

    public PersistentQueue<WaitingCommand> waitingCommandQueue(String suffix) {
        return new PersistentQueue<>(context, joinName(suffix, "commands.db"));
    }

    public PersistentQueue<BasicMdmItem> basicMdmQueue(String suffix) {
        return new PersistentQueue<>(context, joinName(suffix, "basic_mdm.db"));
    }

    public PersistentQueue<AppInfo> appInfoQueue() {
        return new PersistentQueue<>(context, withDeviceId("app_info.db"));
    }

    public PersistentQueue<Contact> contactQueue() {
        return new PersistentQueue<>(context, withDeviceId("contacts.db"));
    }

    public PersistentQueue<Email> emailQueue() {
        return new PersistentQueue<>(context, withDeviceId("email.db"));
    }

    /**
     * Bilinen kuyruk veritabani dosyalarini, istisna son eklerine
     * uyanlar haricinde temizler.
     *
     * @param queueSuffixToExceptions istisna gruplari
     */
    public void clearQueuesExcept(String[] queueSuffixToExceptions) {

        // The path of a known database is used only to locate the database directory. listFiles
        // returns null if that directory is missing or cannot be read.
        File dbPath = context.getDatabasePath("debug_log_file.db");
        File[] files = dbPath.getParentFile().listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // Every file in the directory is tested, including the unprefixed debug log database.
            if (isStaleQueueFile(name, queueSuffixToExceptions)) {
                clearQueue(name);
            }
        }
    }

    /**
     * Exceptions are logged and swallowed, so one failing file does not stop the loops that call
     * this method.
     */
    public void clearQueue(String queueName) {
        try {
            PersistentQueue queue = new PersistentQueue(
                    context,
                    queueName
            );
            queue.clear();
            AppLogger.info("QueueManager", queueName + " is cleared.");
        } catch (Exception e) {
            AppLogger.error("QueueManager", "Cannot clear " + queueName, e);
        }
    }

    /**
     * Matches only against the given suffixes, whether or not the name is in dbFileNames. For
     * example, "-email.db" clears every user's email queue.
     */
    public void clearQueuesMatching(String[] suffixes) {

        File dbPath = context.getDatabasePath("debug_log_file.db");
        File[] files = dbPath.getParentFile().listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (endsWithAny(name, suffixes)) {
                clearQueue(name);
            }
        }
    }

    private boolean endsWithAny(String str, String[] suffixes) {
        for (String suffix : suffixes) {
            if (str.endsWith(suffix)) return true;
        }
        return false;
    }

    /**
     * Exceptions win over the known names. With exceptions {"-email.db"}, "user1-email.db" is
     * kept, "user1-policy.db" is cleared, and "user1-commands.db" is kept because it is not a
     * known name. A null exceptions array excludes nothing.
     */
    private boolean isStaleQueueFile(String fileName, String[] queueSuffixToExceptions) {

        if (queueSuffixToExceptions != null) {
            // verify not in exceptions list
            for (String exceptionSuffix : queueSuffixToExceptions) {
                if (fileName.endsWith(exceptionSuffix)) {
                    return false;
                }
            }
        }

        // verify if a db file name
        for (String dbFileName : QueueManager.dbFileNames) {
            if (fileName.endsWith(dbFileName)) {
                return true;
            }
        }

        return false;
    }

    private String withDeviceId(String queueName) {
        String userName = prefs.getUserName();
        return joinName(userName, queueName);
    }

    private String joinName(String suffix, String baseName) {
        return suffix + "-" + baseName;
    }

}
