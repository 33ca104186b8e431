package com.lannomex.android.bormdm.app;

import android.accounts.Account;
import android.content.Intent;
import android.os.PersistableBundle;

/**
 * Utility class for getting run-time information about the setup wizard (whether it's running,
 * information about the account, etc.)
 */
public class SetupWizardHelper {
    protected static final String KEY_IS_SETUP_WIZARD = "is_setup_wizard";
    protected static final String KEY_ACCOUNT_NAME = "account_name";

    /**
     * Returns whether the intent carries the setup wizard extra.
     * @see #KEY_IS_SETUP_WIZARD
     */
    public static boolean hasSetupWizardExtra(Intent intent) {
        // Only presence is checked, so an extra whose value is false still counts.
        return (intent != null && intent.getExtras() != null && intent.getExtras().get(KEY_IS_SETUP_WIZARD) != null);
    }

    /**
     * Returns whether the PersistableBundle carries the setup wizard flag.
     * @see #KEY_IS_SETUP_WIZARD
     */
    public static boolean hasSetupWizardFlag(PersistableBundle persistableBundle) {
        return (persistableBundle != null && persistableBundle.get(KEY_IS_SETUP_WIZARD) != null);
    }

    /**
     * Returns the Account supplied in the setup wizard intent.
     */
    public static Account getAccount(Intent intent) {
        // The Account is read from the "account" extra, not from KEY_ACCOUNT_NAME.
        return (intent != null) ? (Account) intent.getParcelableExtra("account") : null;
    }

    /**
     * Returns the account name stored in the persistable bundle.
     */
    public static String getAccountName(PersistableBundle bundle) {
         return (bundle != null) ? bundle.getString(KEY_ACCOUNT_NAME, null) : null;
    }

    /**
     * Copies the setup wizard parameters from the intent parameter to the bundle parameter.
     */
    public static void copyWizardExtras(Intent intent, PersistableBundle bundle) {
        // Writes nothing unless the intent carries the flag. When it does, bundle must be
        // non-null.
        if (hasSetupWizardExtra(intent)) {
            // Stored as the string "true" or "false". hasSetupWizardFlag() checks only presence,
            // so "false" still counts as set.
            bundle.putString(KEY_IS_SETUP_WIZARD, Boolean.toString(
                    intent.getBooleanExtra(KEY_IS_SETUP_WIZARD, false)));
            Account account = getAccount(intent);
            if (account != null) {
                // Only the account name is kept; the account type is not copied.
                bundle.putString(KEY_ACCOUNT_NAME, account.name);
            }
        }
    }

    /**
     * Check for a non-null PersistableBundle.
     */
    public static boolean isNonNull(PersistableBundle persistableBundle) {
        return (persistableBundle != null);
    }
}
