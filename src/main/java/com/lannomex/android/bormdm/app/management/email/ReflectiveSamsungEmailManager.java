/*
 * Performs the same email account steps as SamsungEmailManager, but reaches the account policy by
 * method name through a ReflectiveInvoker instead of calling EmailAccountPolicy directly. Each
 * overridden method first runs AccessGuard.check on the stored context, then reads any result from
 * the first element of the returned MethodParameter values. clearEmailAccounts is inherited, so
 * its background thread calls the removePendingAccount, getAccountId and deleteAccount overrides
 * here, in that order.
 */
package com.lannomex.android.bormdm.app.management.email;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.MethodParameter;
import com.lannomex.android.bormdm.app.reflection.AccessGuard;
import com.lannomex.android.bormdm.app.reflection.ReflectiveInvoker;

public class ReflectiveSamsungEmailManager extends SamsungEmailManager {
    /**
     * Built with the name getEmailAccountPolicy, which is the same getter the parent constructor
     * calls on the enterprise manager; each call passes it a method name and that method's
     * arguments.
     */
    private final ReflectiveInvoker reflector;
    private final Context context;

    public ReflectiveSamsungEmailManager(final Context context) {
        // The parent constructor still runs and fills the queue, the user name source and the
        // direct policy fields, so addAccount here can use emailQueue and accountNameProvider.
        super(context);
        this.context = context;
        this.reflector = new ReflectiveInvoker(context, "getEmailAccountPolicy");
    }

    @Override
    public void addAccount(final Email email) {
        AccessGuard.check(this.context);

        // The one stored user name fills the incoming login, outgoing login and account name
        // arguments, and is later written into the email so the queued copy can find the account
        // again.
        final String userName = accountNameProvider.getUserName();


        try {
            MethodParameter addAccountParams = this.reflector.invokeForParameter(
                    "addNewAccount",
                    userName, email.getInComingProtocol(), email.getInComingServerAddress(),
                    email.getInComingServerPort(), userName, email.getPassword(),
                    email.getOutGoingProtocol(), email.getOutGoingServerAddress(),
                    email.getOutGoingServerPort(), userName, email.getPassword());

            // Stays -1 when the call returns no MethodParameter or an empty value array, so that
            // case takes the failure branch.
            long accountId = -1;

            if (addAccountParams != null && addAccountParams.getValues().length > 0) {
                accountId = (Long) addAccountParams.getValues()[0];
            }

            // Only a non-negative id counts as success; the email is queued before the broadcast,
            // and a SecurityException at any of these steps only logs a warning.
            if (accountId >= 0) {
                AppLogger.debug("SamsungEmailManagerAddon", "Adding a new email account has succeeded!");
                email.setUsername(userName);
                emailQueue.push(email);
                this.reflector.invoke("sendAccountsChangedBroadcast");
            } else {
                AppLogger.debug("SamsungEmailManagerAddon", "Adding a new email account failed.");
            }
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManagerAddon", "SecurityException in addNewEmail: " + securityException.getMessage());
        }
    }

    @Override
    protected void deleteAccount(final long accountId) {
        AccessGuard.check(this.context);
        try {
            MethodParameter deleteAccountSuccessful = this.reflector.invokeForParameter("deleteAccount", accountId);

            // Stays false when no value comes back, so neither the success log nor the broadcast
            // runs.
            boolean result = false;
            if (deleteAccountSuccessful != null && deleteAccountSuccessful.getValues().length > 0) {
                result = (Boolean) deleteAccountSuccessful.getValues()[0];
            }

            if (result) {
                AppLogger.debug("SamsungEmailManagerAddon", "Deleting account succeeded!");

                this.reflector.invoke("sendAccountsChangedBroadcast");
            } else {
                AppLogger.debug("SamsungEmailManagerAddon", "Deleting account failed.");
            }
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManagerAddon", "SecurityException: " + securityException.getMessage());
        }
    }

    @Override
    protected void removePendingAccount(final Email email) {
        AccessGuard.check(this.context);
        try {
            this.reflector.invoke("removePendingAccount", email.getUsername(), email.getInComingProtocol(), email.getInComingServerAddress());
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManagerAddon", "SecurityException: " + securityException.getMessage());
        } catch (NoSuchMethodError noSuchMethodError) {
            AppLogger.warn("SamsungEmailManagerAddon", "NoSuchMethodError in deletePendingEmailAcc: " + noSuchMethodError.getMessage());
        }
    }

    @Override
    protected long getAccountId(final Email email) {
        AccessGuard.check(this.context);

        // Stays -1 when the lookup returns no value or throws SecurityException;
        // clearEmailAccounts passes that value to deleteAccount unchanged.
        long accountId = -1;
        try {
            MethodParameter getAccountIdResult = this.reflector.invokeForParameter(
                    "getAccountId",
                    email.getUsername(),
                    email.getInComingServerAddress(),
                    email.getInComingProtocol());

            if (getAccountIdResult != null && getAccountIdResult.getValues().length > 0) {
                accountId = (Long) getAccountIdResult.getValues()[0];
            }
        } catch (SecurityException securityException) {
            AppLogger.warn("SamsungEmailManagerAddon", "SecurityException: " + securityException.getMessage());
        }
        return accountId;
    }
}
