/*
 * Drives Samsung KioskMode for three separate uses: a forced-login lock, a device lock and a JSON
 * kiosk policy. Each use takes its own named lock in DeviceModeReader ("force_login",
 * "device_lock", "policy_") before enabling kiosk mode, and tears kiosk mode down only while it
 * still holds that lock, so one use cannot undo another. startKiosk and applyKioskPolicy read a
 * policy's id, allowed apps and bar/feature flags; savePolicy stores the last policy in prefs, and
 * refreshKiosk and liftKioskAppLimits read it back from there. Allowed apps become home shortcuts
 * on background threads, which install the shortcuts, wait, then recheck what is present. The
 * feature hooks such as hideNavigationBar only log here, and a subclass replaces them with real
 * calls.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.app.enterprise.kioskmode.KioskMode;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.account.DeviceAccount;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.app.AppManager;
import com.lannomex.android.bormdm.app.receivers.SamsungKioskModeForLoginReceiver;
import com.lannomex.android.bormdm.app.receivers.SamsungKioskModeReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Samsung Mdm3 device manager that supports kiosk mode
 * <p/>
 * Kiosk mode is a mode that the device can only run allowed apps.
 */
public class SamsungMdm3KioskDeviceManager extends SamsungDeviceManager {

    private static final String TAG = "SamDeviceManMdm3";
    /**
     * Registered on the application context while the force-login lock turns kiosk mode on. It is
     * unregistered in unlockAfterLogin and disableKioskForPoliciesAndForceLogin, which catch the
     * IllegalArgumentException Android throws for a receiver that is not registered.
     */
    private final SamsungKioskModeForLoginReceiver loginReceiver;

    /**
     * The Samsung KioskMode handle that every enable, disable, bar and key call goes through;
     * SamsungMdm4DeviceManager also calls it from its overridden hooks.
     */
    protected final KioskMode kioskMode;
    /**
     * Created on first use by installShortcuts or removeShortcuts. recheckShortcuts reads it as
     * set by those calls, which run before it on each thread started here.
     */
    protected AppManager shortcutManager;
    /**
     * Records which named holder owns the kiosk mode lock. acquireLock returns a code that is
     * compared with LOCK_HELD_BY_OTHER and LOCK_ALREADY_OURS, and holdsLock gates every teardown.
     */
    protected DeviceModeReader lockStore;

    public SamsungMdm3KioskDeviceManager(Context context) {
        // Fields used unqualified here, such as prefs, dateTimePolicy, restrictionPolicy and
        // enterpriseManager, are inherited through super.
        super(context);
        this.loginReceiver = new SamsungKioskModeForLoginReceiver();
        this.kioskMode = KioskMode.getInstance(context);
        this.lockStore = new DeviceModeReader(context);
        this.deviceAccount = new DeviceAccount(context);
    }


    @Override
    public boolean setDateTimeChangeAllowed(boolean allow) {
        // Returns false when the policy call throws SecurityException. setAutoTimeEnabled uses
        // this method to open the setting for a moment and then close it again.
        boolean isOperationSuccessful = false;
        try {
            isOperationSuccessful = dateTimePolicy.setDateTimeChangeEnabled(allow);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowDateTimeChanges: " + e.getMessage());
        }
        return isOperationSuccessful;
    }

    @Override
    public boolean isDateTimeChangeAllowed() throws SecurityException {
        // Unlike the setter, this lets a SecurityException reach the caller.
        return dateTimePolicy.isDateTimeChangeEnabled();
    }


    /**
     * Change roaming state
     */
    @Override
    public void setRoamingVoiceCallsAllowed(boolean enabled) {
        try {
            roamingPolicy.setRoamingVoiceCalls(enabled);
        } catch (SecurityException e) {
            // Failures are only logged; the caller gets no result.
            AppLogger.warn(TAG, "SecurityException at allowRoamingVoiceCalls: " + e.getMessage());
        }
    }

    /**
     * Locks the device for a forced login, or releases that lock when login is no longer forced
     *
     * @param forceLogin whether the user has to log in
     */
    @Override
    public void setForceLogin(boolean forceLogin) {
        // With the login check disabled in prefs, neither locking nor unlocking happens, so an
        // existing login lock stays as it is.
        if (prefs.isLoginCheckDisabled()) {
            return;
        }
        // True only when the store reports a login lock and Samsung reports a kiosk home package.
        // For example, with the lock flag set but getKioskHomePackage returning null, this is
        // false, so forceLogin=true runs lockForLogin again instead of just reopening the login
        // screen.
        boolean loginKioskLock = lockStore.isLoginLockEnabled() && kioskMode.getKioskHomePackage() != null;

        if (forceLogin) {
            AppLogger.info(TAG, "checkForceLogin, forceLogin=" + forceLogin + ", loginKioskLock=" + loginKioskLock);
            // If the lock is already in place, only the login screen is shown again. Otherwise the
            // kiosk lock is taken through lockForLogin.
            if (loginKioskLock) {
                Intent loginIntent = new Intent(context, EnrollmentActivity.class);
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(loginIntent);
            } else {
                lockForLogin();
            }
        } else if (loginKioskLock) {
            AppLogger.info(TAG, "checkForceLogin, forceLogin=" + forceLogin + ", loginKioskLock=" + loginKioskLock);
            // Login is no longer forced but the lock is still on, so it is released through
            // unlockAfterLogin.
            unlockAfterLogin();
        }
    }

    /**
     * Locks the device in kiosk mode until the user logs in.
     */
    @Override
    public void lockForLogin() {
        // 2: another holder has the kiosk mode lock
        if (lockStore.acquireLock("force_login", null) == DeviceModeReader.LOCK_HELD_BY_OTHER) {
            // Any result other than LOCK_HELD_BY_OTHER goes on to enable kiosk mode, including a
            // lock that is already ours.
            AppLogger.error(TAG, "Can not get kiosk mode lock with force_login because " +
                    lockStore.getLockHolder() + " has the lock.");
            return;
        }

        // register receiver on enabling kiosk mode
        context.getApplicationContext().registerReceiver(loginReceiver, new IntentFilter("edm.intent.action.enable.kiosk.mode.result"));
        // The receiver is registered before enableKioskMode, so that it is in place for the
        // enable-result broadcast.
        try {
            // enable kiosk mode
            kioskMode.enableKioskMode();
            // After enabling, the system bar is hidden, the task manager is blocked, and the home,
            // menu and app-switch keys are blocked.
            kioskMode.hideSystemBar(true);
            kioskMode.allowTaskManager(false);
            allowBasicHardwareKeys(false);
        } catch (SecurityException e) {
            // The force_login lock is freed on failure, so another holder can take kiosk mode
            // later.
            lockStore.releaseLock("force_login", null);
            AppLogger.error(TAG, "Security Exception at lockDeviceToForceLogin: " + e);
        }
    }

    @Override
    public void unlockAfterLogin() {
        try {
            // unregister receiver on disabling kiosk mode
            context.unregisterReceiver(loginReceiver);
        } catch (IllegalArgumentException e) {
            AppLogger.debugOnly(TAG, "IllegalArgumentException at unlockDeviceAfterLogin: " + e.getMessage());
        }

        // The receiver above is dropped in every case, but kiosk mode is torn down only by the
        // force_login holder. If device_lock or policy_ owns the lock, kiosk mode stays on.
        if (!lockStore.holdsLock("force_login")) {
            return;
        }

        try {
            // disable kiosk mode
            kioskMode.disableKioskMode();
            kioskMode.hideSystemBar(false);
            kioskMode.allowTaskManager(true);
            allowBasicHardwareKeys(true);
            // The lock is released only after every call succeeds. After a SecurityException it
            // stays with force_login, so a later unlockAfterLogin runs the teardown again.
            lockStore.releaseLock("force_login", null);
        } catch (SecurityException e) {
            AppLogger.error(TAG, "Security Exception at unlockDeviceAfterLogin: " + e);
        }
    }

    /**
     * Locks the device in kiosk mode.
     */
    @Override
    public void lockDeviceWithKiosk(boolean temporary) {
        // 2: another holder has the kiosk mode lock
        if (lockStore.acquireLock("device_lock", null) == DeviceModeReader.LOCK_HELD_BY_OTHER) {
            // As in lockForLogin, only LOCK_HELD_BY_OTHER stops the lock; an already-held
            // device_lock enables kiosk mode again.
            AppLogger.error(TAG, "Can not get kiosk mode lock with device_lock because " +
                    lockStore.getLockHolder() + " has the lock.");
            return;
        }
        try {
            // enable kiosk mode
            kioskMode.enableKioskMode();
            // In this class allowSafeMode and handleLockScreenView only log;
            // SamsungMdm4DeviceManager routes them to restrictionPolicy.
            allowSafeMode(false);
            handleLockScreenView(false);
            kioskMode.hideSystemBar(true);
            kioskMode.allowTaskManager(false);
            allowDeviceControls(false);

            // Without app kiosk, the six kiosk keys are blocked and the superclass does the rest.
            // With app kiosk, the allowed list holds only this app's package: the shared receiver
            // gets that list and setAppWhitelist adds its shortcut on a background thread.
            if (!deviceAccount.isAppKioskEnabled(context)) {
                allowKioskHardwareKeys(false);
                super.lockDeviceWithKiosk(temporary);
            } else {
                List<String> allowedApps = new ArrayList<>();
                allowedApps.add(context.getPackageName());

                // kioskAppsReceiver is static, so one instance is reused and only its allowed list
                // is replaced.
                if (kioskAppsReceiver == null) {
                    kioskAppsReceiver = new SamsungKioskModeReceiver(allowedApps);
                } else {
                    kioskAppsReceiver.setAllowedApps(allowedApps);
                }
                context.getApplicationContext().registerReceiver(kioskAppsReceiver, new IntentFilter("edm.intent.action.enable.kiosk.mode.result"));
                setAppWhitelist(allowedApps);
            }

        } catch (SecurityException e) {
            AppLogger.error(TAG, "Security Exception at lockDeviceWithKiosk: " + e);
        }
    }

    /**
     * Disable kiosk mode and revert back to default
     */
    @Override
    public void unlockDeviceKiosk() {
        // unlock only if the device lock holds the kiosk mode lock
        if (!lockStore.holdsLock("device_lock")) {
            // The same lock check as unlockAfterLogin, here for the device_lock holder.
            return;
        }
        try {
            // disable kiosk mode
            kioskMode.disableKioskMode();
            allowSafeMode(true);
            handleLockScreenView(true);
            kioskMode.hideSystemBar(false);
            kioskMode.allowTaskManager(true);
            allowKioskHardwareKeys(true);
            allowDeviceControls(true);
            // The superclass unlock runs after the Samsung settings are restored and before the
            // lock is released.
            super.unlockDeviceKiosk();
            kioskMode.disableKioskMode();
            // The lock is released last, so after a SecurityException it stays with device_lock.
            lockStore.releaseLock("device_lock", null);
        } catch (SecurityException e) {
            AppLogger.error(TAG, "Security Exception at unlockDeviceKiosk: " + e);
        }
    }

    /**
     * To check Samsung kiosk mode activation
     *
     * @return true if kiosk mode is activated
     */
    @Override
    public boolean isKioskModeActive() {
        // A SecurityException yields false, so callers such as applyKioskMode and startKiosk treat
        // a denied check as kiosk mode being off.
        boolean kioskMode = false;
        try {
            kioskMode = this.kioskMode.isKioskModeEnabled();
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at isKioskModeEnabled: " + e.getMessage());
        }
        return kioskMode;
    }

    // Samsung specific properties
    protected void handleLockScreenView(boolean allow) {
        // SamsungMdm4DeviceManager overrides handleLockScreenView, allowSafeMode,
        // hideNavigationBar, allowMultiWindowMode and hideStatusBar. The air command, air view and
        // edge hooks stay as log-only calls.
        AppLogger.info(TAG, "handleLockScreenView need Samsung Mdm API higher than 4.0");
    }

    protected void allowSafeMode(boolean allow) {
        AppLogger.info(TAG, "allowSafeMode need Samsung Mdm API higher than 4.0");
    }

    protected void hideNavigationBar(boolean hide) {
        AppLogger.info(TAG, "hideNavigationBar need Samsung Mdm API higher than 4.0");
    }

    protected void allowMultiWindowMode(boolean allow) {
        AppLogger.info(TAG, "allowMultiWindowMode need Samsung Mdm API higher than 4.0");
    }

    protected void allowAirCommandMode(boolean allow) {
        AppLogger.info(TAG, "allowAirCommandMode need Samsung Mdm API higher than 5.2");
    }

    protected void allowAirViewMode(boolean allow) {
        AppLogger.info(TAG, "allowAirViewMode need Samsung Mdm API higher than 5.2");
    }

    protected void allowEdgeFunctions(boolean allow) {
        AppLogger.info(TAG, "allowEdgeFunctions need Samsung Mdm API higher than 5.5");
    }

    protected void hideStatusBar(boolean hide) {
        AppLogger.info(TAG, "hideStatusBar need Samsung Mdm API higher than 4.0");
    }

    /**
     * Blocks or unblocks the home, menu and app-switch keys as one list. It is used by the
     * force-login lock and by disableKioskForPoliciesAndForceLogin.
     */
    private void allowBasicHardwareKeys(boolean allow) throws SecurityException {
        List<Integer> list = new ArrayList<>();
        list.add(KeyEvent.KEYCODE_HOME);
        list.add(KeyEvent.KEYCODE_MENU);
        list.add(KeyEvent.KEYCODE_APP_SWITCH);
        kioskMode.allowHardwareKeys(list, allow);
    }

    /**
     * Blocks or unblocks the six keys below as one list; only the device lock without app kiosk
     * uses it.
     */
    private void allowKioskHardwareKeys(boolean allow) throws SecurityException {
        List<Integer> allowedKeyEvents = new ArrayList<>();
        allowedKeyEvents.add(KeyEvent.KEYCODE_VOLUME_UP);
        allowedKeyEvents.add(KeyEvent.KEYCODE_VOLUME_DOWN);
        allowedKeyEvents.add(KeyEvent.KEYCODE_HOME);
        allowedKeyEvents.add(KeyEvent.KEYCODE_MENU);
        allowedKeyEvents.add(KeyEvent.KEYCODE_BACK);
        allowedKeyEvents.add(KeyEvent.KEYCODE_POWER);
        kioskMode.allowHardwareKeys(allowedKeyEvents, allow);
    }

    /**
     * Applies the given kiosk mode policy, or disables kiosk mode when no policy is given
     *
     * @param kioskPolicy kiosk mode policy as JSON, may be null or empty
     */
    @Override
    public void applyKioskMode(String kioskPolicy, boolean singleApp) {
        // Nothing happens until the Samsung licence is active. A non-empty policy is
        // applied, while a null or empty one disables kiosk mode only if it is on.
        try {
            if (enterpriseManager.canUsePasswordPolicy() && enterpriseManager.isEnterpriseSupported()) {
                if (kioskPolicy != null && !kioskPolicy.isEmpty()) {
                    startKiosk(kioskPolicy);
                } else if (isKioskModeActive()) {
                    stopKiosk();
                }
            }
        } catch (Exception e) {
            // Catches any exception that escapes startKiosk or stopKiosk and only logs it.
            AppLogger.error(TAG, "Unexpected error: " + e.getMessage());
        }
    }

    @Override
    public void startKiosk(String kioskModePolicyFeature) {
        try {
            // A missing "_id" makes getString throw JSONException, so the check below only handles
            // an empty id.
            JSONObject kioskPolicy = new JSONObject(kioskModePolicyFeature);
            String policyId = kioskPolicy.getString("_id");

            if (policyId == null || policyId.isEmpty()) {
                AppLogger.error(TAG, "Kiosk mode policy feature without id!");
                return;
            }

            if (isKioskModeActive()) {
                // The same policy id already owns the lock, so the running kiosk is updated in
                // place and the new JSON is saved without re-enabling.
                if (lockStore.holdsLockWithId("policy_", policyId)) {
                    applyKioskPolicy(kioskModePolicyFeature);
                    if (kioskModePolicyFeature != null) {
                        savePolicy(kioskModePolicyFeature);
                    }
                    return;
                }
                // 2: another holder has the lock, 3: the lock is already ours
                int lockResult = lockStore.acquireLock("policy_", policyId);
                // The lock is not ours for this id. If another holder has it, nothing changes, and
                // LOCK_ALREADY_OURS also returns without changes.
                if (lockResult == DeviceModeReader.LOCK_HELD_BY_OTHER) {
                    AppLogger.error(TAG, "Can not get kiosk mode lock with policy_ because " +
                            lockStore.getLockHolder() + " has the lock.");
                    return;
                } else if (lockResult == DeviceModeReader.LOCK_ALREADY_OURS) {
                    AppLogger.debug(TAG, "We have already had the lock");
                    return;
                }

                // The policy_ lock was just taken while kiosk mode was on, so kiosk mode is only
                // torn down here, the lock stays held and nothing is saved. On a later call kiosk
                // mode is off, acquireLock returns something other than LOCK_HELD_BY_OTHER, and
                // the else branch enables the policy.
                disableKioskForPoliciesAndForceLogin();
                return;
            } else {
                // When kiosk mode is off, every result except LOCK_HELD_BY_OTHER proceeds,
                // including a lock already held by policy_.
                if (lockStore.acquireLock("policy_", policyId) == DeviceModeReader.LOCK_HELD_BY_OTHER) {
                    AppLogger.error(TAG, "Can not get kiosk mode lock with policy_ because " +
                            lockStore.getLockHolder() + " has the lock.");
                    return;
                }
                List<String> allowedApps = new ArrayList<>();
                // If there is no "allowedApps" key, the receiver is given an empty list.
                if (kioskPolicy.has("allowedApps"))
                    allowedApps.addAll(toStringList(kioskPolicy.getJSONArray("allowedApps")));

                if (kioskAppsReceiver == null) {
                    kioskAppsReceiver = new SamsungKioskModeReceiver(allowedApps);
                } else {
                    kioskAppsReceiver.setAllowedApps(allowedApps);
                }
                // The receiver is registered before enableKioskMode, as in lockForLogin.
                context.getApplicationContext().registerReceiver(kioskAppsReceiver, new IntentFilter("edm.intent.action.enable.kiosk.mode.result"));

                kioskMode.enableKioskMode();
                // Each option is applied only when its key is present; absent keys leave that
                // setting untouched. The "allow" flags for the bars are inverted: for example,
                // "allowNavigationBar": false calls hideNavigationBar(true).
                if (kioskPolicy.has("allowNavigationBar"))
                    hideNavigationBar(!kioskPolicy.getBoolean("allowNavigationBar"));

                if (kioskPolicy.has("allowMultiWindowMode"))
                    allowMultiWindowMode(kioskPolicy.getBoolean("allowMultiWindowMode"));

                if (kioskPolicy.has("allowStatusBar"))
                    hideStatusBar(!kioskPolicy.getBoolean("allowStatusBar"));

                if (kioskPolicy.has("allowSystemBar"))
                    kioskMode.hideSystemBar(!kioskPolicy.getBoolean("allowSystemBar"));

                if (kioskPolicy.has("allowTaskManager"))
                    kioskMode.allowTaskManager(kioskPolicy.getBoolean("allowTaskManager"));


                if (kioskPolicy.has("allowAirCommandMode")) {
                    allowAirCommandMode(kioskPolicy.getBoolean("allowAirCommandMode"));
                }

                if (kioskPolicy.has("allowAirViewMode")) {
                    allowAirViewMode(kioskPolicy.getBoolean("allowAirViewMode"));
                }

                if (kioskPolicy.has("allowEdgeFunctions")) {
                    allowEdgeFunctions(kioskPolicy.getBoolean("allowEdgeFunctions"));
                }
            }
        } catch (JSONException e) {
            // After a JSONException, whether from parsing here or from applyKioskPolicy, execution
            // continues to savePolicy below. A SecurityException returns without saving.
            AppLogger.error(TAG, "JSONException in enableKiosk: " + e.getMessage());
        } catch (SecurityException e) {
            AppLogger.error(TAG, "Security Exception at enableKiosk: " + e);
            return;
        }

        // Only the kiosk-off branch and the JSONException path reach this point. Each early return
        // above skips the save.
        if (kioskModePolicyFeature != null) {
            savePolicy(kioskModePolicyFeature);
        }


    }

    @Override
    public void stopKiosk() {
        // Passing true also clears the stored policy, so refreshKiosk and liftKioskAppLimits have
        // nothing to re-apply afterwards.
        disableKioskPolicy(true);
    }

    /**
     * With disableApps false the stored policy is kept, so refreshKiosk can apply it
     * again.
     */
    private void disableKioskPolicy(boolean disableApps) {
        // The apps receiver is dropped even when policy_ does not own the lock; the teardown below
        // needs the lock.
        try {
            // unregister receiver on disabling kiosk mode
            context.unregisterReceiver(kioskAppsReceiver);
        } catch (IllegalArgumentException e) {
            AppLogger.debugOnly(TAG, "IllegalArgumentException at disableKiosk: " + e.getMessage());
        }

        if (!lockStore.holdsLock("policy_")) {
            return;
        }

        try {
            // disable kiosk mode
            kioskMode.disableKioskMode();
            hideNavigationBar(false);
            allowMultiWindowMode(true);
            hideStatusBar(false);
            kioskMode.hideSystemBar(false);
            kioskMode.allowTaskManager(true);
            kioskMode.disableKioskMode();
            // The lock is released before the air and edge hooks run. In this class those hooks
            // only log.
            lockStore.releaseLock("policy_", null);
            allowAirCommandMode(true);
            allowAirViewMode(true);
            allowEdgeFunctions(true);

            if (disableApps) {
                // Only the full stop empties the stored policy; refreshKiosk passes false so it
                // can read the policy back.
                prefs.setLastKioskModeData("");
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "Security Exception at disableKiosk: " + e);
        }
    }

    @Override
    public void refreshKiosk() {
        // Re-applies the stored policy: kiosk mode is torn down without clearing the stored data,
        // then startKiosk runs with it. startKiosk enables kiosk mode only when
        // isKioskModeActive reports it off. Nothing happens while kiosk mode is off.
        try {
            if (kioskMode.isKioskModeEnabled()) {
                disableKioskPolicy(false);
                // Pauses 500 ms between the teardown and the restart.
                AppUtils.sleep(500);
                String kioskModePolicy = prefs.getLastKioskModeData();
                // If policy_ held the lock, it is now free, so startKiosk takes the kiosk-off path
                // and acquires it again. If device_lock or force_login holds the lock, the
                // teardown was skipped, kiosk mode is still on, and startKiosk takes the active
                // path instead.
                startKiosk(kioskModePolicy);
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at refreshKiosk: " + e.getMessage());
        }
    }

    /**
     * Unregisters both receivers, turns kiosk mode off, restores the bars, task manager and basic
     * keys, and then blocks the calling thread for 3 seconds. It releases no lock: the caller in
     * startKiosk keeps the policy_ lock it just acquired.
     */
    private void disableKioskForPoliciesAndForceLogin() {
        try {
            // disable receiver's for disabling kiosk mode
            context.unregisterReceiver(kioskAppsReceiver);
        } catch (IllegalArgumentException e) {
            AppLogger.debugOnly(TAG, "IllegalArgumentException at mergedDisableKioskForPoliciesAndForceLogin: " + e.getMessage());
        }

        try {
            context.unregisterReceiver(loginReceiver);
        } catch (IllegalArgumentException e) {
            AppLogger.debugOnly(TAG, "IllegalArgumentException at mergedDisableKioskForPoliciesAndForceLogin: " + e.getMessage());
        }

        try {
            // disable kiosk mode
            kioskMode.disableKioskMode();
            hideNavigationBar(false);
            allowMultiWindowMode(true);
            hideStatusBar(false);
            kioskMode.hideSystemBar(false);
            kioskMode.allowTaskManager(true);
            allowBasicHardwareKeys(true);
            Thread.sleep(3000);
        } catch (SecurityException e) {
            AppLogger.error(TAG, "Security Exception at mergedDisableKioskForPoliciesAndForceLogin: " + e);
        } catch (InterruptedException e) {
            AppLogger.error(TAG, "Interrupted Exception at mergedDisableKioskForPoliciesAndForceLogin: " + e);
        }
    }


    private void savePolicy(String json) {
        // Created lazily here only. The other methods use prefs as it is.
        if (prefs == null) prefs = new PrefManager(context);
        prefs.setLastKioskModeData(json);
    }

    /**
     * Adds shortcuts one at a time on the calling thread, waiting 5 s after each of the first two
     * and 1 s after each later one. For example, four apps take 5+5+1+1 = 12 s. The callers here
     * run it on background threads.
     */
    private void installShortcuts(List<String> allowedApps) {
        if (allowedApps == null) {
            AppLogger.warn(TAG, "In installShortcuts, given apps is null");
            return;
        }

        if (shortcutManager == null)
            shortcutManager = ManagementFactory.getInstance().getAppManager(context);
        for (int i = 0; i < allowedApps.size(); i++) {
            shortcutManager.addShortcut(allowedApps.get(i));
            try {
                Thread.sleep(i < 2 ? 5000 : 1000);
            } catch (InterruptedException e) {
                AppLogger.error(TAG, "InterruptedException in installShortcuts: " + e.getMessage());
            }
        }
    }

    /**
     * Removes every listed shortcut with no delay between them.
     */
    private void removeShortcuts(List<String> allowedApps) {
        if (allowedApps == null) {
            AppLogger.warn(TAG, "In removeShortcuts, given apps is null");
            return;
        }
        if (shortcutManager == null)
            shortcutManager = ManagementFactory.getInstance().getAppManager(context);
        for (String packageName : allowedApps) {
            shortcutManager.removeShortcut(packageName);
        }
    }

    /**
     * Compares the package names of the current home shortcuts with the allowed list and installs
     * only the missing ones. If there are no shortcuts, or the list is null, installShortcuts gets
     * the whole list; a null list only logs a warning there.
     */
    private void recheckShortcuts(final List<String> allowedApps) {
        List<String> appsWillInstall = new ArrayList<>();
        try {
            List<ComponentName> shortcuts = shortcutManager.getHomeShortcuts();

            if (shortcuts == null || shortcuts.isEmpty() || allowedApps == null) {
                installShortcuts(allowedApps);
            } else {

                for (String app : allowedApps) {
                    boolean isInstalled = false;
                    for (ComponentName name : shortcuts) {
                        // Null entries in the shortcut list are skipped. An app counts as
                        // installed when any shortcut has its package name.
                        if (name != null && app.equals(name.getPackageName()))
                            isInstalled = true;
                    }
                    if (!isInstalled) {
                        appsWillInstall.add(app);
                    }
                }

                if (!appsWillInstall.isEmpty()) {
                    installShortcuts(appsWillInstall);
                }
            }


        } catch (NotSupportedException e) {
            AppLogger.error(TAG, "NotSupportedException in recheckShortcuts: " + e.getMessage());
            // If the launcher cannot report its shortcuts, every allowed app is installed again.
            installShortcuts(allowedApps);
        }


    }

    @Override
    public void setAppWhitelist(final List<String> allowedApps) {
        // Returns at once. The thread installs the shortcuts, waits 10 s, and then rechecks and
        // adds any that are missing.
        Thread rmvAndInstUninsApp = new Thread(new Runnable() {
            @Override
            public void run() {
                installShortcuts(allowedApps);
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                recheckShortcuts(allowedApps);
            }
        });
        rmvAndInstUninsApp.start();
    }

    /**
     * Like setAppWhitelist, but it removes the listed shortcuts first, and any exception on the
     * thread is only logged.
     */
    public void refreshAllowedApps(final List<String> allowedApps) {
        Thread rmvAndInstUninsApp = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    removeShortcuts(allowedApps);
                    installShortcuts(allowedApps);
                    AppUtils.sleep(10000);
                    recheckShortcuts(allowedApps);
                } catch (Exception e) {
                    AppLogger.error(TAG, "Exception in installRemoveAndCheckShortcutsOfAllowedKioskApps: " + e.getMessage());
                }

            }
        });
        rmvAndInstUninsApp.start();
    }

    /**
     * Decides whether shortcuts from the stored policy are removed first. Only when the stored
     * policy has the same non-empty id are its allowed apps removed; a different id, missing data
     * or bad JSON just adds the new list. For example, stored {"_id":"a","allowedApps":["x"]} with
     * new id "a" and apps ["y"] removes x, then 1 s later starts adding y.
     */
    private void installAndRemoveApps(List<String> newAllowedApps, String policyId) {
        String lastKioskData = prefs.getLastKioskModeData();
        if (lastKioskData == null || lastKioskData.isEmpty()) {
            setAppWhitelist(newAllowedApps);
        } else {
            try {
                JSONObject lastKioskPolicy = new JSONObject(lastKioskData);
                String id = lastKioskPolicy.getString("_id");
                if (id == null || id.isEmpty() || !id.equals(policyId)) {
                    setAppWhitelist(newAllowedApps);
                } else {
                    // A stored policy without "allowedApps" makes getJSONArray throw. The catch
                    // then just adds the new list.
                    final List<String> allowedApps = parseAllowedApps(lastKioskPolicy.getJSONArray("allowedApps"));

                    Thread rmvAndInstUninsApp = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            removeShortcuts(allowedApps);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                AppLogger.debug(TAG, "InterruptedException in installAndRemoveApps");
                            }

                            // setAppWhitelist starts yet another thread, so this thread ends right
                            // after the 1 s pause.
                            setAppWhitelist(newAllowedApps);

                        }
                    });
                    rmvAndInstUninsApp.start();
                }
            } catch (JSONException e) {
                AppLogger.warn(TAG, "JSONException in installAndRemoveApps: " + e.getMessage());
                setAppWhitelist(newAllowedApps);
            }
        }
    }

    @Override
    public void liftKioskAppLimits() {
        try {
            if (kioskMode.isKioskModeEnabled()) {
                // An empty or missing stored policy makes the JSONObject constructor throw, and
                // that exception is only logged.
                String kioskModelast = prefs.getLastKioskModeData();
                JSONObject jsonObject = new JSONObject(kioskModelast);
                List<String> allowedApps = new ArrayList<>();
                if (jsonObject.has("allowedApps"))
                    allowedApps.addAll(toStringList(jsonObject.getJSONArray("allowedApps")));
                refreshAllowedApps(allowedApps);
            }
        } catch (JSONException ex) {
            AppLogger.error(TAG, "JSONException : " + ex.getMessage());
        }
    }

    private void applyKioskPolicy(String kioskModePolicyFeature) throws JSONException {
        String lastKioskData = prefs.getLastKioskModeData();
        // An empty stored policy throws here. The exception reaches startKiosk's catch, and the
        // new policy is then saved there.
        JSONObject lastKioskPolicy = new JSONObject(lastKioskData);
        JSONObject kioskPolicy = new JSONObject(kioskModePolicyFeature);
        // A new policy identical to the stored one changes nothing, not even shortcuts.
        if (AppUtils.isSameJson(lastKioskPolicy, kioskPolicy)) {
            return;
        }
        String policyId = kioskPolicy.getString("_id");

        if (policyId == null || policyId.isEmpty()) {
            AppLogger.error(TAG, "Kiosk mode policy feature without id!");
            return;
        }
        List<String> allowedApps = new ArrayList<>();
        if (kioskPolicy.has("allowedApps"))
            allowedApps.addAll(toStringList(kioskPolicy.getJSONArray("allowedApps")));

        // Shortcut changes are started on background threads before the flags below are applied.
        installAndRemoveApps(allowedApps, policyId);

        // Same key handling as in startKiosk, but kiosk mode is already on here, so no enable call
        // and no receiver registration happen.
        if (kioskPolicy.has("allowNavigationBar"))
            hideNavigationBar(!kioskPolicy.getBoolean("allowNavigationBar"));

        if (kioskPolicy.has("allowMultiWindowMode"))
            allowMultiWindowMode(kioskPolicy.getBoolean("allowMultiWindowMode"));

        if (kioskPolicy.has("allowStatusBar"))
            hideStatusBar(!kioskPolicy.getBoolean("allowStatusBar"));

        if (kioskPolicy.has("allowSystemBar"))
            kioskMode.hideSystemBar(!kioskPolicy.getBoolean("allowSystemBar"));

        if (kioskPolicy.has("allowTaskManager"))
            kioskMode.allowTaskManager(kioskPolicy.getBoolean("allowTaskManager"));

        if (kioskPolicy.has("allowAirCommandMode")) {
            allowAirCommandMode(kioskPolicy.getBoolean("allowAirCommandMode"));
        }

        if (kioskPolicy.has("allowAirViewMode")) {
            allowAirViewMode(kioskPolicy.getBoolean("allowAirViewMode"));
        }

        if (kioskPolicy.has("allowEdgeFunctions")) {
            allowEdgeFunctions(kioskPolicy.getBoolean("allowEdgeFunctions"));
        }
    }

    /**
     * Copies the array's strings in order; a non-string entry makes getString throw.
     */
    private List<String> parseAllowedApps(JSONArray allowedApps) throws JSONException {
        List<String> apps = new ArrayList<>();
        for (int i = 0; i < allowedApps.length(); i++)
            apps.add(allowedApps.getString(i));
        return apps;
    }

    @Override
    public boolean setAutoTimeEnabled(boolean enabled) throws NotSupportedException {
        // When date/time changes are locked, the lock is opened just around the superclass call
        // and closed again afterwards. When changes are already allowed, the superclass is called
        // directly.
        boolean isDateTimeChangeEnabled = dateTimePolicy.isDateTimeChangeEnabled();
        boolean result = false;
        if (!isDateTimeChangeEnabled) {
            setDateTimeChangeAllowed(true);
            result = super.setAutoTimeEnabled(enabled);
            setDateTimeChangeAllowed(false);
        } else {
            result = super.setAutoTimeEnabled(enabled);
        }
        return result;
    }

    @Override
    public boolean setWallpaperChangeAllowed(boolean allow) {
        boolean isOperationSuccessful = false;
        try {
            // The allow flag goes straight to allowWallpaperChange. Returns false on
            // SecurityException.
            isOperationSuccessful = restrictionPolicy.allowWallpaperChange(allow);
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowWallpaperChange: " + e);
        }
        return isOperationSuccessful;
    }

    /**
     * Static, so one receiver is shared by every instance in the process; lockDeviceWithKiosk and
     * startKiosk reuse it and replace its list.
     */
    private static SamsungKioskModeReceiver kioskAppsReceiver;

}
