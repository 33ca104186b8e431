/*
 * Sets airplane, developer mode and firmware recovery restrictions through the inherited
 * restriction policy, and adds or removes one Exchange account through the enterprise device
 * manager's account policy. The Exchange config in prefs links the two account methods:
 * removeExchangeAccount reads it to find the account and clears it only after a removal, while
 * addExchangeAccount compares against it, calls removeExchangeAccount and stores the new config
 * only after the platform accepts the account. Caught policy errors become false or a no-op
 * instead of being thrown.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.app.enterprise.ExchangeAccount;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exchange account handling layered over SamsungMdm4DeviceManager. The Exchange config stored in
 * prefs records the last account applied, and every add and delete here is keyed on it.
 */
public class ExchangeDeviceManager extends SamsungMdm4DeviceManager {

    public ExchangeDeviceManager(Context context) {
        super(context);
    }

    @Override
    protected void allowAirplaneMode(boolean allowed) {
        try {
            // Calls allowAirplaneMode only when the current state differs, so a matching request
            // changes nothing. NoSuchMethodError covers policies that lack these methods.
            if (restrictionPolicy.isAirplaneModeAllowed() != allowed) {
                restrictionPolicy.allowAirplaneMode(allowed);
            }
        } catch (SecurityException se) {
            AppLogger.warn("SamDeviceManMdm5", "SecurityException: " + se.getMessage());
        } catch (NoSuchMethodError ne) {
            AppLogger.debug("SamDeviceManMdm5", "NoSuchMethodError at allowAirplaneMode");
        }
    }

    @Override
    public boolean setDeveloperModeAllowed(boolean allowed) {
        try {
            // Returns true without writing when the mode already matches. Otherwise the return of
            // allowDeveloperMode decides, and any caught error yields false.
            if (restrictionPolicy.isDeveloperModeAllowed() == allowed || restrictionPolicy.allowDeveloperMode(allowed)) {
                return true;
            }
        } catch (SecurityException se) {
            AppLogger.warn("SamDeviceManMdm5", "SecurityException: " + se.getMessage());
        } catch (NoSuchMethodError ne) {
            AppLogger.debug("SamDeviceManMdm5", "NoSuchMethodError at allowDeveloperMode");
        }
        return false;
    }

    @Override
    public boolean setFirmwareRecoveryAllowed(boolean enabled) throws NotSupportedException {
        try {
            // There is no current-state check here: allowFirmwareRecovery is always called and its
            // result returned, and any exception, not only SecurityException, becomes false.
            return restrictionPolicy.allowFirmwareRecovery(enabled);
        } catch (SecurityException se) {
            AppLogger.warn("SamDeviceManMdm5", "SecurityException at allowFirmwareRecovery: " + se.getMessage());
        } catch (Exception e) {
            AppLogger.warn("SamDeviceManMdm5", "Exception at allowFirmwareRecovery: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void removeExchangeAccount() throws NotSupportedException {
        JSONObject exchangeConfig = prefs.getExchangeConfig();
        // With no stored config there is nothing to remove, and the method returns silently.
        if (null != exchangeConfig) {
            ExchangeAccountPolicy exchangeAccountPolicy
                    = enterpriseDeviceManager.getExchangeAccountPolicy();
            // optString returns an empty string for a missing key, so the lookup below still runs
            // when keys are absent.
            String easDomain = exchangeConfig.optString("EasDomain");
            String name = exchangeConfig.optString("UserName");
            String hostName = exchangeConfig.optString("Host");
            // getAccountId returns -1 when no active account matches the domain, user name and
            // host.
            long id = exchangeAccountPolicy.getAccountId(easDomain, name, hostName);
            if (id == -1) {
                // If you couldn't found an active account with this properties,
                // remove pending state of accounts
                String emailAddress = exchangeConfig.optString("EmailAddress");
                AppLogger.info("SamDeviceManMdm5", "deleteExchangeConfiguration: Cannot find account id remove pending account");
                exchangeAccountPolicy.removePendingAccount(emailAddress, name, easDomain, hostName);
                // The stored config is cleared without checking what removePendingAccount did, so
                // a later add is not blocked.
                prefs.setExchangeConfig(null);
            } else if (exchangeAccountPolicy.deleteAccount(id)) {
                AppLogger.info("SamDeviceManMdm5", "deleting account succeeded!");
                exchangeAccountPolicy.sendAccountsChangedBroadcast();
                prefs.setExchangeConfig(null);
            } else {
                // The config stays in prefs, so the next call looks the same account up again.
                AppLogger.error("SamDeviceManMdm5", "deleting account failed.");
            }
        }
    }

    /**
     * Replaces the current Exchange account with the one in accountConfig, unless that config is
     * already the applied one.
     */
    @Override
    public void addExchangeAccount(JSONObject accountConfig) throws NotSupportedException {

        JSONObject exchangeConfig = prefs.getExchangeConfig();
        if (null != exchangeConfig) {
            // Returns early when the requested config matches the stored one, so repeating the
            // same call does not recreate the account.
            if (AppUtils.isSameConfig(accountConfig, exchangeConfig)) {
                AppLogger.verbose("SamDeviceManMdm5", "addExchangeConfiguration: Same config is already applied.");
                return;
            }
        }
        // Removes the previously applied account first. If that delete fails, the new account is
        // not added, so a later call tries again.
        removeExchangeAccount();
        if (null != prefs.getExchangeConfig()) {
            AppLogger.error("SamDeviceManMdm5", "addExchangeConfiguration: previous account still present.");
            return;
        }
        ExchangeAccount account;
        try {
            ExchangeAccountPolicy exchangeAccountPolicy
                    = enterpriseDeviceManager.getExchangeAccountPolicy();
            String userName = accountConfig.optString("UserName");
            String password = accountConfig.optString("Password");
            String hostName = accountConfig.optString("Host");
            String emailAddress = accountConfig.optString("EmailAddress");
            String easDomain = accountConfig.optString("EasDomain");
            // The constructor takes email, user name, domain, host and password, an order that
            // differs from the order the fields are read above.
            account = new ExchangeAccount(emailAddress,
                    userName,
                    easDomain,
                    hostName,
                    password);
            if (accountConfig.has("SSL")) {
                // getBoolean throws JSONException for a value it cannot read as a boolean. That
                // exception is caught below, and no account is added.
                account.mUseSSL = accountConfig.getBoolean("SSL");
            }
            if (accountConfig.has("MailNumberOfPastDaysToSync")) {
                // Maps a day count to a lookback code: 1 gives 1, 2-3 gives 2, 4-7 gives 3, 8-14
                // gives 4 and above 14 gives 5. For example, 10 days gives 4. Zero or negative
                // counts leave mSyncLookback as the constructor set it.
                int days = accountConfig.getInt("MailNumberOfPastDaysToSync");
                if (days == 1) {
                    account.mSyncLookback = 1;
                } else if ((days > 1) && (days <= 3)) {
                    account.mSyncLookback = 2;
                } else if ((days > 3) && (days <= 7)) {
                    account.mSyncLookback = 3;
                } else if ((days > 7) && (days <= 14)) {
                    account.mSyncLookback = 4;
                } else if (days > 14) {
                    account.mSyncLookback = 5;
                }
            }
            // A non-negative return counts as success. Only then is the broadcast sent and
            // accountConfig stored, and that stored config is what later same-config checks
            // compare against.
            if (exchangeAccountPolicy.addNewAccount(account) >= 0L) {
                AppLogger.debug("SamDeviceManMdm5", "Add a new exchange account with base parameters succeeded!");
                exchangeAccountPolicy.sendAccountsChangedBroadcast();
                prefs.setExchangeConfig(accountConfig);
            } else {
                AppLogger.debug("SamDeviceManMdm5", " Add a new exchange account with base parameters failed.");
            }
        } catch (SecurityException se) {
            AppLogger.warn("SamDeviceManMdm5", "SecurityException: " + se);
        } catch (JSONException e) {
            AppLogger.info("SamDeviceManMdm5", "addExchangeConfiguration: ", e);
        }
    }

}
