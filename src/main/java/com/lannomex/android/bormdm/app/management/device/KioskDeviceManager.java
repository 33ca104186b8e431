/*
 * Runs kiosk mode on top of Android lock task mode. applyKioskMode decides from a policy JSON
 * string whether to start, restart or stop the kiosk. startKiosk stores the policy, sets its
 * allowed packages as the lock task whitelist and asks KioskLauncher to open KioskActivity with
 * that list; stopKiosk clears the whitelist and reopens KioskActivity with an empty list. Whether
 * the kiosk is active is read from ActivityManager's lock task state, and the stored policy string
 * is both the baseline for change detection and the source for reapplyKiosk and refreshKiosk. The
 * class also applies user restrictions and syncs runtime-permission grants against a grant history
 * kept in prefs.
 */
package com.lannomex.android.bormdm.app.management.device;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.policy.PolicyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marshmallow kiosk built on lock task mode. The last applied kiosk policy JSON is kept in
 * prefs and used to detect changes and to reapply it.
 */
@TargetApi(Build.VERSION_CODES.M)
public class KioskDeviceManager extends RestrictionDeviceManager {

    private String TAG = KioskDeviceManager.class.getSimpleName();

    public KioskDeviceManager(Context context) {
        super(context);
    }

    /**
     * A non-empty policy must parse and carry "_id"; the kiosk starts when lock task is not locked
     * or the policy differs from the stored one, so an identical policy while locked does nothing.
     * A missing "_id" makes getString throw, and that JSONException is logged like malformed JSON.
     * A null or empty policy stops the kiosk only while it is locked and singleApp is false.
     */
    @Override
    public void applyKioskMode(String policy, boolean singleApp) {

        try {
            if (policy != null && !policy.isEmpty()) {
                JSONObject policyJ = new JSONObject(policy);
                String _id = policyJ.getString("_id");
                if (_id != null && !_id.isEmpty()) {
                    if (!isKioskModeActive() || isPolicyChanged(policyJ)) {
                        startKiosk(policy);
                    }
                } else {
                    AppLogger.error(TAG, "Kiosk mode policy feature without id!");
                }
            } else  if (isKioskModeActive() && !singleApp){
                // The stored policy is cleared before stopping; a later isPolicyChanged then fails
                // to parse "" and reports the next policy as changed.
                prefs.setKioskPolicy("");
                stopKiosk();
            }
        } catch (JSONException e) {
            AppLogger.error(TAG, "JSONException in enableKiosk: " + e.getMessage());
        }
    }

    /**
     * Restarts from the stored policy only when the kiosk is not suspended,
     * PolicyManager.isSamsungKioskEnabled() returns true, and lock task is not already locked.
     */
    @Override
    public void reapplyKiosk() {
        if (!prefs.isKioskSuspended() &&
                PolicyManager.isSamsungKioskEnabled() &&
                !isKioskModeActive()) {
            startKiosk(prefs.getKioskPolicy());
        }

    }

    /**
     * Parsing happens first, so malformed JSON prints a stack trace and nothing is stored. The
     * policy is saved before the keyguard check: when the keyguard is locked or unavailable the
     * method returns early, but reapplyKiosk can start it later. The whitelist is applied before
     * KioskActivity starts, so the packages handed to it are already permitted in lock task mode.
     */
    @Override
    public void startKiosk(String kioskPolicy) {

        try {
            JSONObject js = new JSONObject(kioskPolicy);
            ArrayList<String> allowedPackages = buildAllowedPackages(js);

            KioskLauncher kioskL = new KioskLauncher();
            prefs.setKioskPolicy(kioskPolicy);
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager == null || keyguardManager.isKeyguardLocked()){
                return;
            }
            // The whitelist is set through the device manager that ManagementFactory returns for
            // this context, not necessarily through this instance.
            ManagementFactory.getInstance().getDeviceManager(context).applyLockTaskPackages(allowedPackages.toArray(new String[0]));

            kioskL.enableKioskActivity(context);
            kioskL.startKioskMode(context, allowedPackages);
        } catch (NotSupportedException e) {
            AppLogger.error(TAG, "enableKiosk: ", e);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads "allowedApps" when present and appends this app's own package if it is missing, so
     * KioskActivity stays whitelisted. For example, {"allowedApps":["a.b"]} yields [a.b, own
     * package], and a policy without the key yields only the own package.
     */
    private ArrayList<String> buildAllowedPackages(JSONObject js) throws JSONException {
        ArrayList<String> allowedPackages = new ArrayList<>();
        if (js.has("allowedApps")) {
            JSONArray allowedapps = js.getJSONArray("allowedApps");
            allowedPackages.addAll(toStringList(allowedapps));
        }
        if (!allowedPackages.contains(context.getPackageName())) {
            allowedPackages.add(context.getPackageName());
        }
        return allowedPackages;
    }

    /**
     * With no arguments, applyLockTaskPackages passes an empty array and clears the whitelist;
     * KioskActivity then opens in KIOSK type with no packages. The stored policy is not touched
     * here.
     */
    @Override
    public void stopKiosk() {
        try {
            KioskLauncher kioskLauncher = new KioskLauncher();
            ManagementFactory.getInstance().getDeviceManager(context).applyLockTaskPackages();

            kioskLauncher.enableKioskActivity(context);
            kioskLauncher.startKioskMode(context, new ArrayList<String>());
        } catch (NotSupportedException e) {
            AppLogger.error(TAG, "disableKiosk: ", e);
        }
    }

    /**
     * Any JSONException, including a stored policy that no longer parses such as "", is printed
     * and counts as a change, so the kiosk is started again.
     */
    private boolean isPolicyChanged(JSONObject js) {
            try {
                String old = prefs.getKioskPolicy();
                JSONObject oldJson = new JSONObject(old);
                return !AppUtils.jsonEquals(oldJson, js);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return true;
    }

    /**
     * Runs only while lock task is locked: it stops, waits 500 ms and restarts from the stored
     * policy. A SecurityException from either step is logged.
     */
    @Override
    public void refreshKiosk() {
        try {
            if (isKioskModeActive()) {
                stopKiosk();
                AppUtils.sleep(500L);
                startKiosk(prefs.getKioskPolicy());
            }
        } catch (SecurityException e) {
            AppLogger.error(TAG, "SecurityException at refreshKiosk: " + e.getMessage());
        }
    }

    /**
     * Only LOCK_TASK_MODE_LOCKED counts as active; user screen pinning (PINNED) and NONE both
     * return false.
     */
    @Override
    public boolean isKioskModeActive() {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        if (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            return true;
        }
        return false;
    }

    /**
     * true clears DISALLOW_SAFE_BOOT and false adds it. Any exception, for example when the app is
     * not device or profile owner, is logged and returns false.
     */
    @Override
    public boolean setFirmwareRecoveryAllowed(boolean enable) {
        try {
            if (enable) {
                devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
            } else {
                devicePolicyManager.addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT);
            }
            return true;
        } catch (SecurityException e) {
            AppLogger.warn(TAG, "SecurityException at allowFirmwareRecovery: " + e.getMessage());
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at allowFirmwareRecovery: " + e.getMessage());
        }
        return false;
    }

    @Override
    public boolean setDefaultPermissionPolicy(Integer state) {
        try {
            if (state == null) {
                state = DevicePolicyManager.PERMISSION_POLICY_PROMPT;
            }

            devicePolicyManager.setPermissionPolicy(adminComponent, state);
            return true;
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at setDefaultPermissionPolicy: " + e.getMessage());
        }
        return false;
    }

    /**
     * History entries absent from the new list are reset to the default grant state and removed
     * from the history. New entries absent from the history are applied and added to it. If a
     * platform call returns false, the history for that entry stays as it was, so the entry is
     * tried again on the next call. Example: history [A granted] and new list [B denied] reset A
     * and drop it, then set B to denied and record it. Any exception stops the remaining steps and
     * returns false, and changes already made stay.
     */
    @Override
    public boolean setPermissionGrantStates(List<String> permissionJsons) {
        try {

            JSONArray permissionList = toPermissionJson(permissionJsons);
            JSONArray oldPermissionhistory = prefs.getPermissionGrants();

            JSONArray permissionToFill = null;
            JSONArray permissionToApply =  null;
            JSONObject permissionJ = null;

            // Stale grants are reset before new ones are applied; if the same package and
            // permission land in both arrays with different states, resetting afterwards would
            // undo the new state.
            permissionToFill = selectStaleGrants(oldPermissionhistory, permissionList);
            permissionToApply = selectMissingGrants(oldPermissionhistory, permissionList);

            for (int i=0; i < permissionToFill.length(); i++) {
                permissionJ = permissionToFill.getJSONObject(i);
                if (devicePolicyManager.setPermissionGrantState(adminComponent,
                        permissionJ.getString("packageName"),
                        permissionJ.getString("permission"),
                        DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT)) {
                    prefs.removePermissionGrant(permissionJ);
                }

            }

            for (int i=0; i < permissionToApply.length(); i++) {
                permissionJ = permissionToApply.getJSONObject(i);
                if (devicePolicyManager.setPermissionGrantState(adminComponent,
                        permissionJ.getString("packageName"),
                        permissionJ.getString("permission"),
                        permissionJ.getInt("grantState"))) {
                    prefs.addPermissionGrant(permissionJ);
                };
            }
            return true;
        } catch (Exception e) {
            AppLogger.warn(TAG, "Exception at setPermissionGrantStates: " + e.getMessage());
        }
        return false;
    }

    /**
     * Each input string becomes an object holding only packageName, permission and grantState, so
     * stored history entries carry just those fields. A null list gives an empty array, and a
     * string lacking one of the keys throws JSONException.
     */
    private JSONArray toPermissionJson(List<String> permissions) throws JSONException {

        JSONArray permissionList = new JSONArray();
        JSONObject permissionJ = null;
        JSONObject currentPermissionJ = null;
        if (permissions != null) {
            Iterator<String> permissionsItr = permissions.iterator();
            while (permissionsItr.hasNext()) {
                currentPermissionJ = new JSONObject(permissionsItr.next());
                permissionJ = new JSONObject();
                permissionJ.put("packageName", currentPermissionJ.getString("packageName"));
                permissionJ.put("permission", currentPermissionJ.getString("permission"));
                permissionJ.put("grantState", currentPermissionJ.getInt("grantState"));
                permissionList.put(permissionJ);
            }
        }
        return permissionList;
    }

    /**
     * Returns the new entries that have no match in the history; these are the grants to apply.
     */
    private JSONArray selectMissingGrants(JSONArray oldPermissionhistory, JSONArray permissionList) throws JSONException {
        JSONArray permissionToApply = new JSONArray();
        for (int i=0; i < permissionList.length(); i++) {
            if (AppUtils.findJsonObject(oldPermissionhistory, permissionList.getJSONObject(i)) == null) {
                permissionToApply.put(permissionList.getJSONObject(i));
            }
        }
        return permissionToApply;
    }

    /**
     * Returns the history entries that have no match in the new list; these are the grants to
     * reset.
     */
    private JSONArray selectStaleGrants(JSONArray oldPermissionhistory, JSONArray permissionList) throws JSONException {
        JSONArray permissionToFill = new JSONArray();
        for (int i=0; i < oldPermissionhistory.length(); i++) {
            if (AppUtils.findJsonObject(permissionList, oldPermissionhistory.getJSONObject(i)) == null) {
                permissionToFill.put(oldPermissionhistory.getJSONObject(i));
            }
        }
        return permissionToFill;
    }
}
