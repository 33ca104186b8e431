/*
 * Syncs a list of JSON APN definitions with the Samsung ApnSettingsPolicy, keeping in preferences
 * a map from each definition's "_id" to the id the policy assigned. apply parses the input and
 * removes duplicates, then drops map entries whose APN no longer exists on the device. It then
 * deletes APNs whose ids are absent from the input, updates kept ones whose settings changed,
 * creates the ones not yet mapped, and finally makes an entry flagged preferredApn the preferred
 * APN. Definitions are compared with device APNs through isSameApn. Each step reads the map from
 * preferences again, so the steps depend on running in this order.
 */
package com.lannomex.android.bormdm.app.management.apn;

import android.app.enterprise.ApnSettings;
import android.app.enterprise.ApnSettingsPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.NotSupportedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungApnManager extends ApnManager {

    private final Context context;

    /**
     * Holds the "_id" to policy id map, which every step reads again through getApnIdMap.
     */
    private  final PrefManager apnStore;

    private final ApnSettingsPolicy apnPolicy;
    /**
     * Obtained only when a definition lacks mcc or mnc and the operator fallback is needed.
     */
    private TelephonyManager telephonyManager;


    public SamsungApnManager(Context context) {
        this.context = context;
        EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        this.apnPolicy = enterpriseDeviceManager.getApnSettingsPolicy();
        this.apnStore = new PrefManager(context);
    }

    @Override
	public void apply(List<String> apns) throws NotSupportedException
    {
        // Strings that fail to parse are dropped, and among entries that share an "_id" only the
        // first is kept.
        List<JSONObject> commandApns = parseJsonList(apns);
        commandApns = removeDuplicates(commandApns);

        // Pruning the map first means an APN that has disappeared from the device counts as new
        // and is created again by addNewApns.
        handleSavedApns();

        List<String> commandApnIds = collectIds(commandApns);
        ArrayList<String> savedApnIds = new ArrayList<>(getApnIdMap().keySet());
        // savedApnIds is taken once, after pruning. removeOldApns deletes only ids that are absent
        // from the command, so this list still serves the update and add steps. Example: with
        // saved {a,b} and command {b,c}, a is deleted, b is compared and updated if it differs,
        // and c is created.
        removeOldApns(savedApnIds, commandApnIds);

        updateOldApns(savedApnIds, commandApnIds, commandApns);

        addNewApns(savedApnIds, commandApns);

        // Only the first entry flagged preferredApn is used.
        JSONObject preferredApn = findPreferredApn(commandApns);
        if (preferredApn != null)
        {
            setPreferredApn(preferredApn);
        }

    }

    private void handleSavedApns()
    {
        try
        {
            HashMap<String, Long> updatedList = new HashMap<>();
            List<String> oldApnIds = new ArrayList<>(getApnIdMap().keySet());
            HashMap<String, Long> oldApnList = getApnIdMap();

            // Only entries whose policy id still resolves to an APN on the device are copied into
            // updatedList; all others are dropped when the map is written back.
            for (String localId : oldApnIds)
            {
                ApnSettings serverSaved = apnPolicy.getApnSettings(oldApnList.get(localId));
                if (serverSaved != null)
                {
                    updatedList.put(localId, oldApnList.get(localId));
                }
            }

            // The map is written even when nothing was dropped. If a policy call throws, the catch
            // skips this save and the old map stays.
            saveApnMap(updatedList);
        } catch (SecurityException e) {
            Log.w("SamsungApnManager", "SecurityException at handleSavedAndActualAPNs: ", e);
        } catch (Exception e) {
            Log.e("SamsungApnManager", "Exception at handleSavedAndActualAPNs: ", e);
        }
    }

    /**
     * "name" and "apn" are required. On a JSONException null is returned.
     * A missing mcc or mnc falls back to the current network operator.
     */
    public ApnSettings parseApn(JSONObject json)
    {
        ApnSettings apn = new ApnSettings();

        try {
            apn.name = json.getString("name");
            apn.apn = json.getString("apn");

            if (json.has("userName"))
            {
                apn.user = json.getString("userName");
            }

            if (json.has("password"))
            {
                apn.password = json.getString("password");
            }

            if (json.has("server"))
            {
                apn.server = json.getString("server");
            }

            if (json.has("type"))
            {
                apn.type = json.getString(("type"));
            }

            if (json.has("serverProxyAddress"))
            {
                apn.proxy = json.getString("serverProxyAddress");
            }

            if (json.has("serverProxyPort"))
            {
                // serverProxyPort and authType are read as integers, so a non-numeric value throws
                // JSONException and the whole definition parses to null.
                apn.port = json.getInt("serverProxyPort");
            }
            
            if (json.has("mmsc"))
            {
                apn.mmsc = json.getString("mmsc");
            }
            
            if (json.has("mmsProxyAddress"))
            {
                apn.mmsProxy = json.getString("mmsProxyAddress");
            }

            if (json.has("mmsPort"))
            {
                // mmsPort, unlike serverProxyPort, is kept as a string.
                apn.mmsPort = json.getString("mmsPort");
            }

            if (json.has("authType"))
            {
                apn.authType = json.getInt("authType");
            }

            if (json.has("mcc"))
            {
                apn.mcc = json.getString("mcc");
            } else {
                // Example: the operator string "12345" gives mcc "123" and mnc "45". If the
                // operator is unavailable the field keeps its default.
                String mcc = getMccFromOperator();

                if (mcc != null)
                {
                    apn.mcc = mcc;
                }
            }

            if (json.has("mnc"))
            {
                apn.mnc = json.getString("mnc");
            } else {
                String mnc = getMncFromOperator();

                if (mnc != null)
                {
                    apn.mnc = mnc;
                }
            }

        } catch (JSONException e) {
            Log.e("SamsungApnManager", "parseApn: ", e);
            AppUtils.logException(e, this.context, "cannot parse apn json '" + json + "'");
            return null;
        }

        return apn;
    }

    private String getMccFromOperator()
    {
        if (this.telephonyManager == null)
        {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        String operator = this.telephonyManager.getNetworkOperator();
        // The first three characters form the mcc; an empty operator or one shorter than three
        // characters gives null.
        if (!TextUtils.isEmpty(operator) && operator.length() >= 3)
        {
            return operator.substring(0, 3);
        }

        return null;
    }

    private String getMncFromOperator()
    {
        if (this.telephonyManager == null)
        {
            this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        String operator = this.telephonyManager.getNetworkOperator();
        // This needs more than three characters, so a three-character operator gives null rather
        // than an empty mnc.
        if (!TextUtils.isEmpty(operator) && operator.length() > 3)
        {
            return operator.substring(3);
        }

        return null;
    }

    private List<JSONObject> removeDuplicates(List<JSONObject> apns)
    {
        List<JSONObject> listWithoutDuplicates = new ArrayList<>();
        // A quadratic scan that keeps the first object for each "_id". A comparison that throws
        // for a missing "_id" is logged and skipped, so an entry without "_id" is never counted as
        // a duplicate and is always kept.
        for (JSONObject apn : apns)
        {
            boolean isDuplicate = false;
            for (JSONObject apnWithoutDuplicate : listWithoutDuplicates)
            {
                try {
                    if (apnWithoutDuplicate.getString("_id").equals(apn.getString("_id")))
                    {
                        isDuplicate = true;
                        break;
                    }
                } catch (JSONException e) {
                    Log.e("SamsungApnManager", "clearDuplicates: ", e);
                    AppUtils.logException(e, context, "cannot get _id of '" + apns + "'");
                }
            }

            if (!isDuplicate)
            {
                listWithoutDuplicates.add(apn);
            }
        }

        return listWithoutDuplicates;
    }

    private List<String> collectIds(List<JSONObject> apns)
    {
        List<String> ids = new ArrayList<>();

        for (JSONObject apn : apns)
        {
            try {
                // An entry without "_id" is logged and left out here, and addNewApns also skips it
                // when reading "_id", so such an entry never reaches the device.
                ids.add(apn.getString("_id"));
            } catch (JSONException e) {
                Log.e("SamsungApnManager", "getIds: ", e);
                AppUtils.logException(e, context, "cannot get _id of '" + apn + "'");
            }
        }

        return ids;
    }

    private List<JSONObject> parseJsonList(List<String> apns)
    {
        List<JSONObject> jsonList = new ArrayList<>();

        for (String apn : apns)
        {
            try {
                jsonList.add(new JSONObject(apn));
            } catch (JSONException e) {
                Log.e("SamsungApnManager", "convertToJson: " + apn, e);
                AppUtils.logException(e, context, "cannot convert apn to json='" + apn + "'");
            }
        }

        return jsonList;
    }

    private JSONObject findPreferredApn(List<JSONObject> apns)
    {
        for (JSONObject apn : apns)
        {

            try {
                // A missing or false flag moves on to the next entry; a value that is not a
                // boolean is logged and the search continues.
                if (apn.has("preferredApn") && apn.getBoolean("preferredApn"))
                {
                    return apn;
                }
            } catch (JSONException e) {
                Log.e("SamsungApnManager", "setPreferredApn: ", e);
                AppUtils.logException(e, context, "cannot get preferredApn of '" + apn + "'");
            }
        }

        return null;
    }

    private void setPreferredApn(JSONObject apn)
    {
        // The target is found by comparing settings against the device's APN list, not through the
        // saved map, so any device APN with identical settings qualifies.
        Long apnServerId = findApnId(apn);
        if (apnServerId != null)
        {
            try {
                ApnSettings preferred = apnPolicy.getPreferredApnSettings();
                // The preferred APN is changed only when none is set or the current one has a
                // different id; a false result from the policy is only logged.
                if (preferred == null || preferred.id != apnServerId)
                {
                    boolean isSet = apnPolicy.setPreferredApn(apnServerId);
                    if (!isSet)
                    {
                        Log.e("SamsungApnManager", "setPreferredApn: cannot set");
                    }
                }
            } catch (SecurityException e) {
                Log.w("SamsungApnManager", "SecurityException: " + e);
            }
        }
    }

    /**
     * Field-by-field equality over every setting that parseApn fills, with two nulls counting as
     * equal. id is not compared, so a freshly parsed definition can match a stored APN.
     */
    private boolean isSameApn(ApnSettings x, ApnSettings y) {
        if (x == y) return true;

        if (x.port != y.port) return false;

        if (x.authType != y.authType) return false;

        if (x.name != null ? !x.name.equals(y.name) : y.name != null) return false;

        if (x.apn != null ? !x.apn.equals(y.apn) : y.apn != null) return false;

        if (x.mcc != null ? !x.mcc.equals(y.mcc) : y.mcc != null) return false;

        if (x.mnc != null ? !x.mnc.equals(y.mnc) : y.mnc != null) return false;

        if (x.user != null ? !x.user.equals(y.user) : y.user != null) return false;

        if (x.server != null ? !x.server.equals(y.server) : y.server != null) return false;

        if (x.password != null ? !x.password.equals(y.password) : y.password != null) return false;

        if (x.proxy != null ? !x.proxy.equals(y.proxy) : y.proxy != null) return false;

        if (x.mmsProxy != null ? !x.mmsProxy.equals(y.mmsProxy) : y.mmsProxy != null) return false;

        if (x.mmsPort != null ? !x.mmsPort.equals(y.mmsPort) : y.mmsPort != null) return false;

        if (x.mmsc != null ? !x.mmsc.equals(y.mmsc) : y.mmsc != null) return false;

        return x.type != null ? x.type.equals(y.type) : y.type == null;
    }

    public Long findApnId(JSONObject jApn)
    {
        // Returns the id of the first device APN whose settings match. A parse failure, a null
        // device list, no match or a SecurityException each give null.
        ApnSettings apnToFind = parseApn(jApn);

        if (apnToFind != null)
        {
            try {
                List<ApnSettings> existingList = apnPolicy.getApnList();
                if (existingList != null)
                {
                    for (ApnSettings x : existingList)
                    {
                        if (isSameApn(x, apnToFind))
                        {
                            return x.id;
                        }
                    }
                }
            } catch (SecurityException e) {
                Log.w("SamsungApnManager", "Security exception at addNewApns");
            }
        }

        return null;
    }

    private void addNewApns(List<String> oldApnIds, List<JSONObject> allApns)
    {
        HashMap<String, Long> updatedApnMap = getApnIdMap();
        boolean saveMap = false;

        for (JSONObject apn : allApns)
        {
            try {

                // Only definitions whose "_id" was not in the saved list are created, and the
                // policy id of each created APN is stored under that "_id".
                if (!oldApnIds.contains(apn.getString("_id")))
                {
                    ApnSettings apnSettings = parseApn(apn);
                    if (apnSettings != null)
                    {
                        long id = apnPolicy.createApnSettings(apnSettings);
                        // -1 means the policy did not create the APN, so the definition stays
                        // unmapped and is tried again on the next apply.
                        if (id != -1)
                        {
                            Log.d("SamsungApnManager", "addNewApns: APN is added, id=" + id);
                            updatedApnMap.put(apn.getString("_id"), id);
                            saveMap = true;
                        } else {
                            Log.e("SamsungApnManager", "addNewApns: Cannot add APN");
                        }
                    }
                }
            } catch (SecurityException e) {
                Log.w("SamsungApnManager", "Security exception at addNewApns");
            } catch (JSONException e) {
                Log.e("SamsungApnManager", "addNewApns: ", e);
                AppUtils.logException(e, context);
            }
        }

        // The map is written once, and only if at least one APN was created.
        if (saveMap)
        {
            saveApnMap(updatedApnMap);
        }
    }

    private void saveApnMap(HashMap<String, Long> map)
    {
        this.apnStore.saveApnsHashMap(map);
    }

    private JSONObject findApnJsonById(List<JSONObject> allList, String id)
    {
        for (JSONObject x : allList)
        {
            try {
                // Returns the first definition with the given "_id", or null; an entry lacking
                // "_id" is logged and passed over.
                if (x.getString("_id").equals(id))
                {
                    return x;
                }
            } catch (JSONException e) {
                Log.e("SamsungApnManager", "findApnJsonById: " + x, e);
                AppUtils.logException(e, context, "Invalid APN",  x.toString());
            }
        }

        return null;
    }

    private void updateOldApns(List<String> SavedApnList, List<String> oldApnIds, List<JSONObject> allApnList)
    {

        ArrayList<String> temp = new ArrayList<>(SavedApnList);
        // The ids kept for updating are those both saved and still present in the command.
        temp.retainAll(oldApnIds);

        HashMap<String , Long> serverIdMap = getApnIdMap();
        // The try wraps the whole loop, so a SecurityException stops all remaining updates at
        // once.
        try {
            // Finds old apns
            for (String apnId : temp)
            {
                Long serverId = serverIdMap.get(apnId);
                if (serverId != null)
                {
                    ApnSettings serverSaved = apnPolicy.getApnSettings(serverId);
                    if (serverSaved != null)
                    {
                        JSONObject json = findApnJsonById(allApnList, apnId);
                        ApnSettings apn = parseApn(json);
                        // An update is sent only when the stored settings differ. The parsed APN
                        // takes the stored id so that the policy changes that entry in place, and
                        // the map needs no change.
                        if (json != null && apn != null && !isSameApn(serverSaved, apn))
                        {
                            apn.id = serverId;
                            apnPolicy.updateApnSettings(apn);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            Log.w("SamsungApnManager", "Security exception at updateOldApns");
        }



    }

    private void removeOldApns(List<String> savedApnIds, List<String> oldApnIds)
    {
        ArrayList<String> temp = new ArrayList<>(savedApnIds);
        // Ids that are saved but no longer in the command are deleted from the device and dropped
        // from the map.
        temp.removeAll(oldApnIds);

        HashMap<String, Long> myApnIdList = getApnIdMap();
        boolean mapEdited = false;

        try {
            for (String id : temp)
            {
                Long apnId = myApnIdList.get(id);
                if (apnId != null)
                {
                    apnPolicy.deleteApn(apnId);
                    // The map entry is removed whatever deleteApn returns.
                    myApnIdList.remove(id);
                    mapEdited = true;
                }
            }

            // The map is saved only after the loop. A SecurityException part way through skips the
            // save, even though earlier deletions have already reached the device.
            if (mapEdited)
            {
                apnStore.saveApnsHashMap(myApnIdList);
            }
        } catch (SecurityException e) {
            Log.w("SamsungApnManager", "Security exception at removeOldApns");
        }



    }

    private HashMap<String, Long> getApnIdMap()
    {
        // Each caller reads the map afresh from PrefManager and writes it back through PrefManager
        // when it has changed it.
        return apnStore.getApnsHashMap();
    }
}
