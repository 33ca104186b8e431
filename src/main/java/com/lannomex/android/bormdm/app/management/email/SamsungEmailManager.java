/*
 * Adds and removes a device email account through the Samsung enterprise EmailAccountPolicy and
 * keeps each added account in a persistent queue. addAccount builds the account from the stored
 * user name and the Email settings, writes the user name into the Email and pushes it onto the
 * queue. clearEmailAccounts later reads the first queued Email on a new thread and runs
 * removePendingAccount, getAccountId and deleteAccount on it, in that order. These three steps are
 * protected, so subclasses can change how the policy is reached while the order stays fixed here.
 */
package com.lannomex.android.bormdm.app.management.email;

import android.app.enterprise.EmailAccountPolicy;
import android.app.enterprise.EmailPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.queue.QueueManager;

public class SamsungEmailManager extends EmailManager {
    protected final EnterpriseDeviceManager enterpriseManager;
    protected final EmailAccountPolicy accountPolicy;
    protected final EmailPolicy emailPolicy;
    /**
     * Shared with subclasses: it holds the Email objects of added accounts, and its first element
     * is the one clearEmailAccounts works on.
     */
    protected final PersistentQueue<Email> emailQueue;
    protected final PrefManager accountNameProvider;

    public SamsungEmailManager(final Context context) {
        accountNameProvider = new PrefManager(context);
        emailQueue = new QueueManager(context).emailQueue();
        enterpriseManager = new SamsungHelper(context).getEnterpriseManager();
        // Both policies come from the same enterprise manager and are fetched once here;
        // SamsungEmailPolicyManager uses emailPolicy.
        accountPolicy = this.enterpriseManager.getEmailAccountPolicy();
        emailPolicy = this.enterpriseManager.getEmailPolicy();
    }

    @Override
    public void addAccount(Email email) {
        final String username = accountNameProvider.getUserName();

        try {
            long accountId = accountPolicy.addNewAccount(
                    username, email.getInComingProtocol(), email.getInComingServerAddress(),
                    email.getInComingServerPort(), username, email.getPassword(),
                    email.getOutGoingProtocol(), email.getOutGoingServerAddress(),
                    email.getOutGoingServerPort(), username, email.getPassword());

            // Only a non-negative id counts as success. The Email gets the user name before it is
            // queued because removePendingAccount and getAccountId later read it from the queued
            // copy.
            if (accountId >= 0) {
                AppLogger.debug("SamsungEmailManager", "Adding a new email account has succeeded!");
                email.setUsername(username);
                emailQueue.push(email);
                accountPolicy.sendAccountsChangedBroadcast();
            } else {
                AppLogger.debug("SamsungEmailManager", "Adding a new email account failed.");
            }
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManager", "SecurityException in addNewEmail: " + securityException.getMessage());
        }
    }

    @Override
    public void clearEmailAccounts() {
        // Runs on a separate thread, so the method returns before any account is removed; if the
        // queue is empty, the thread ends at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Email email = emailQueue.peek();

                    if (email == null)
                        return;

                    removePendingAccount(email);

                    // The id is passed on without a check, so a -1 from a failed lookup also
                    // reaches deleteAccount.
                    long accountId = getAccountId(email);

                    deleteAccount(accountId);
                } catch (Exception e) {
                    AppLogger.error("SamsungEmailManager", "Exception", e);
                    AppUtils.reportException(e, null);
                }
            }
        }).start();
    }

    protected void deleteAccount(final long accountId) {
        try {
            boolean result = accountPolicy.deleteAccount(accountId);
            if (result) {
                AppLogger.debug("SamsungEmailManager", "Deleting account succeeded!");
                accountPolicy.sendAccountsChangedBroadcast();
            } else {
                AppLogger.debug("SamsungEmailManager", "Deleting account failed.");
            }
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManager", "SecurityException: " + securityException.getMessage());
        }
    }

    protected void removePendingAccount(final Email email) {
        try {
            accountPolicy.removePendingAccount(email.getUsername(), email.getInComingProtocol(), email.getInComingServerAddress());
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManager", "SecurityException: " + securityException.getMessage());
        } catch (NoSuchMethodError noSuchMethodError) {
            AppLogger.warn("SamsungEmailManager", "NoSuchMethodError in deletePendingEmailAcc: " + noSuchMethodError.getMessage());
        }
    }

    protected long getAccountId(final Email email) {
        long accountId = -1;

        try {
            accountId = accountPolicy.getAccountId(
                    email.getUsername(),
                    email.getInComingServerAddress(),
                    email.getInComingProtocol()
            );
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManager", "SecurityException: " + securityException.getMessage());
        }
        return accountId;
    }
}
