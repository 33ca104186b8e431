/*
 * Turns the enrollment server's JSON response into the agent's stored configuration. process runs
 * five steps in fixed order: Samsung license key, device and VPN settings with log types,
 * policies, the "config" block, then the "onStartup" block. Only the first two steps can throw (a
 * JSONException while reading the key, or NotSupportedException from the device manager), which
 * skips every later step; the other steps log parse errors and return. Values go to PrefManager,
 * policies to PolicyManager, and device settings to DeviceSettingsManager.
 */
package com.lannomex.android.bormdm.app.enrollment;

import android.content.Context;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.SamsungHelper;
import com.lannomex.android.bormdm.app.management.NotSupportedException;
import com.lannomex.android.bormdm.app.management.device.DeviceSettingsManager;
import com.lannomex.android.bormdm.app.policy.InvalidPolicyException;
import com.lannomex.android.bormdm.app.policy.Policy;
import com.lannomex.android.bormdm.app.policy.PolicyManager;
import com.lannomex.android.bormdm.app.voip.LicenseChecker;
import com.lannomex.android.bormdm.app.voip.SecureVoipStarter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for the processing JSON response from the enrollment server into the apps configuration
 */
public class SettingsProcessor {

    private final PrefManager prefs;
    private final DeviceSettingsManager deviceManager;
    private final Context context;
    private final PolicyManager policyManager;

    /**
     * Initiate new instance
     *
     * @param context       application context
     * @param prefs         preference manager for storing configuration
     * @param policyManager policy manager for storing policy configuration
     * @param deviceManager device manager for applying device confguration
     */
    public SettingsProcessor(Context context, PrefManager prefs, PolicyManager policyManager, DeviceSettingsManager deviceManager) {

        this.context = context;
        this.prefs = prefs;
        this.policyManager = policyManager;
        this.deviceManager = deviceManager;
    }

    /**
     * Parse config and write it to internal state
     *
     * @param data configuration JSON
     */
    public void process(JSONObject data) throws JSONException, NotSupportedException {

        // An exception from this step or the next propagates out of process, leaving policies,
        // config and onStartup unchanged.
        handleSamsungKey(data);

        handleSettings(data);

        handlePolicies(data);

        handleConfig(data);

        handleOnStartup(data);
    }

    private void handleConfig(JSONObject data) {
        // isNull is true for both a missing key and an explicit JSON null, so either case leaves
        // every config preference untouched.
        if (!data.isNull("config")) {
            try {
                JSONObject config = data.getJSONObject("config");

                if (!config.isNull("VoIP")) {
                    // A value of the wrong type throws here, which skips every later config field,
                    // including the local-encryption reset at the end.
                    boolean alwaysOnVpn = config.getBoolean("VoIP");
                    prefs.setVoipConfig(alwaysOnVpn);
                }
                if (!config.isNull("VoIPUrl")) {
                    String voipUrl = config.getString("VoIPUrl");
                    prefs.setVoipUrl(voipUrl);
                }
                if (!config.isNull("secureVoIPVer")) {
                    int secureVoIPVer = config.getInt("secureVoIPVer");
                    // Example: secureVoIPVer 1 gives true, while 0 or 2 gives false; a negative
                    // value such as -1 also gives true, because it is at most 1 and not 0.
                    boolean secureVoip = secureVoIPVer <= 1 && secureVoIPVer != 0;
                    prefs.setVoipSecure(secureVoip);
                    // SecureVoipStarter starts only when secure VoIP is on and LicenseChecker
                    // reports no license.
                    if (secureVoip && !new LicenseChecker().isLicensed()) {
                        new SecureVoipStarter(context).start();
                    }
                } else {
                    prefs.setVoipSecure(false);
                }
                if (!config.isNull("allowLogout")) {
                    boolean allowLogout = config.getBoolean("allowLogout");
                    prefs.setAllowLogout(allowLogout);
                }
                if (!config.isNull("messaging")) {
                    boolean messaging = config.getBoolean("messaging");
                    prefs.setMessagingEnabled(messaging);
                } else {
                    // Defaults differ per field: a missing "messaging" enables messaging and a
                    // missing "files" disables files, whereas missing allowLogout, VoIP, VoIPUrl,
                    // secureMsgVer or simCardNumbers keep their stored values.
                    prefs.setMessagingEnabled(true);
                }
                if (!config.isNull("files")) {
                    boolean files = config.getBoolean("files");
                    prefs.setFilesEnabled(files);
                } else {
                    prefs.setFilesEnabled(false);
                }
                if (!config.isNull("secureMsgVer")) {
                    int version = config.getInt("secureMsgVer");
                    prefs.setServerSecureMsgVer(version);
                }
                if (!config.isNull("simCardNumbers")) {
                    JSONArray simCardSerials = config.getJSONArray("simCardNumbers");
                    prefs.setWorkSimSerials(simCardSerials.toString());
                }

                // Set to false on every successful parse of the config block, whatever the server
                // sends.
                prefs.setMsgLocalEncryption(false);

            } catch (JSONException e) {
                AppLogger.error("SettingsProcessor", "JSONException in handleConfig: " + e.getMessage());
            }
        }
    }

    private void handleOnStartup(JSONObject data) {
        // Unlike handleConfig, this uses has, so an explicit null "onStartup" makes getJSONObject
        // throw, which is logged. Flags absent from the block keep their stored values.
        if (data.has("onStartup")) {
            try {
                JSONObject onStartup = data.getJSONObject("onStartup");
                if (onStartup.has("login")) {
                    boolean login = onStartup.getBoolean("login");
                    prefs.setStartupLogin(login);
                }
                if (onStartup.has("logout")) {
                    boolean logout = onStartup.getBoolean("logout");
                    prefs.setStartupLogout(logout);
                }
                if (onStartup.has("kiosk")) {
                    boolean kiosk = onStartup.getBoolean("kiosk");
                    prefs.setStartupKiosk(kiosk);
                }
            } catch (JSONException e) {
                AppLogger.error("SettingsProcessor", "JSONException in handleOnStartup: " + e.getMessage());
            }
        }
    }

    private void handlePolicies(JSONObject data) {

        // The list named userPolicies holds the profile policies and userProfilePolicies holds the
        // user policies, so the final order is profile, user, feature, then default.
        List<Policy> policies = new ArrayList<>();
        List<Policy> userPolicies = parseProfilePolicies(data);
        List<Policy> userProfilePolicies = parseUserPolicies(data);

        Policy featurePolicy = createFeaturePolicy(data);
        Policy defaultPolicy = createDefaultPolicy(data);

        policies.addAll(userPolicies);
        policies.addAll(userProfilePolicies);

        if (featurePolicy != null && !featurePolicy.getFeatures().isEmpty()) {
            policies.add(featurePolicy);
        }

        // Feature and default policies are added only when they parsed and contain features.
        // replacePolicies is still called when the list is empty.
        if (defaultPolicy != null && !defaultPolicy.getFeatures().isEmpty()) {
            policies.add(defaultPolicy);
        }

        policyManager.replacePolicies(policies);
    }

    private Policy createDefaultPolicy(JSONObject data) {
        if (data.has("defaultPolicy")) {
            try {
                JSONObject defaultPolicyData = data.getJSONObject("defaultPolicy");
                // The default policy always gets the type "default" and priority 1.
                return new Policy(defaultPolicyData, "default", 1);
            } catch (JSONException | InvalidPolicyException | ParseException e) {
                AppLogger.error("SettingsProcessor", "Cannot create default policy", e);
            }
        }

        return null;
    }

    private Policy createFeaturePolicy(JSONObject data) {
        if (data.has("featureControls")) {
            try {
                JSONArray policyJsonString = data.getJSONArray("featureControls");
                // Only a JSONException from reading the array is caught here, and it yields null
                // so no feature policy is added.
                return new Policy(context, policyJsonString);
            } catch (JSONException e) {
                AppLogger.error("SettingsProcessor", "Cannot parse policyFeatures", e);
            }
        }

        return null;
    }

    /**
     * Create policy objects from server response
     *
     * @param data JSON response from the server
     * @return generated policies
     */
    private List<Policy> parseUserPolicies(JSONObject data) {

        List<Policy> policies = new ArrayList<>();

        if (data.has("policiesFromUser")) {
            try {
                // The array is converted in one call, so any JSONException drops every user policy
                // and the empty list is returned.
                List<Policy> policiesFromUser = Policy.createPoliciesFromJsonArray(data.getJSONArray("policiesFromUser"), "user");
                policies.addAll(policiesFromUser);
            } catch (JSONException e) {
                AppLogger.error("SettingsProcessor", "Cannot parse policiesFromUser", e);
            }
        }

        return policies;
    }

    private List<Policy> parseProfilePolicies(JSONObject data) {
        List<Policy> policies = new ArrayList<>();

        if (data.has("policiesFromUsersProfile")) {
            try {

                JSONArray policiesProfileJsonString = data.getJSONArray("policiesFromUsersProfile");
                // Each entry has its own try, so a bad entry is logged and skipped while the rest
                // are kept. Example: {"policyId":{...},"priority":3} becomes a "profile" policy
                // with priority 3.
                for (int i = 0; i < policiesProfileJsonString.length(); i++) {

                    try {
                        JSONObject policyWithPriority = policiesProfileJsonString.getJSONObject(i);
                        JSONObject policyIdData = policyWithPriority.getJSONObject("policyId");
                        int priority = policyWithPriority.getInt("priority");

                        Policy policy = new Policy(policyIdData, "profile", priority);
                        policies.add(policy);

                    } catch (JSONException | ParseException | InvalidPolicyException e) {
                        AppLogger.error("SettingsProcessor", "Cannot create policy", e);
                    }
                }
            } catch (JSONException e) {
                AppLogger.error("SettingsProcessor", "Cannot get policiesFromUsersProfile", e);
            }
        }

        return policies;
    }

    private void handleSettings(JSONObject data) throws NotSupportedException {

        if (data.has("settings")) {
            try {
                JSONObject settings = data.getJSONObject("settings");
                // A NotSupportedException from the device manager is not caught, so it ends
                // process before vpn, log types and the later steps.
                deviceManager.checkPolicyJson(settings);
            } catch (JSONException e) {
                AppLogger.error("SettingsProcessor", "Cannot set settings", e);
            }
        }
        if (data.has("vpn")) {
            try {
                JSONObject vpnSettings = data.getJSONObject("vpn");
                // vpn goes through applyVpnSettings, while settings above goes through
                // checkPolicyJson.
                deviceManager.applyVpnSettings(vpnSettings);
            } catch (JSONException e) {
                AppLogger.error("SettingsProcessor", "Cannot set vpn", e);
            }
        }
        // This uses isNull, so an explicit null "logTypesToKeep" is skipped without error.
        if (!data.isNull("logTypesToKeep")) {
            try {
                JSONArray logTypesToKeep = data.getJSONArray("logTypesToKeep");
                prefs.setLogTypesToKeep(logTypesToKeep.toString());
            } catch (JSONException e) {
                AppLogger.error("SettingsProcessor", "handleSettings: ", e);
                // Unlike the other parse errors in this class, this one is also passed to
                // AppUtils.reportError.
                AppUtils.reportError(e, context);
            }
        }
    }

    private void handleSamsungKey(JSONObject settings) throws JSONException {

        if (settings.has("samsungEnterpriseKey")) {

            String licenseKey = settings.getString("samsungEnterpriseKey");
            // An empty key is ignored, so the previously set license key stays in place.
            if (licenseKey != null && !licenseKey.equals("")) {
                SamsungHelper.setLicenseKey(licenseKey);
            }

        }
    }

}
