/*
 * Represents one validated push command as a queue item. Construction rejects a null id or a type
 * outside the allowed list, and the JSON payload is kept in its string form. getData returns a
 * freshly parsed JSONObject on each call. Equality and hashing use only id, type and payload text,
 * while queue id, process id and fail count are mutable bookkeeping exposed through setters.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.queue.QueueItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue item describing a push message of one of the allowed types.
 **/
public class PushMessage implements QueueItem {
    private static final String TAG = "PushMessage";

    /**
     * Types are compared with String.equals, so spelling and case must match exactly. The value of
     * LIVE_TRACKING contains a space and capitals, unlike the others.
     */
    public static final String GENERIC_NOTIFICATION ="generic_notification";
    public static final String LOCATION_REQUEST = "location_request";
    public static final String APP_INSTALL = "app_install";
    public static final String APP_UNINSTALL = "app_uninstall";
    public static final String APP_MOST_USAGE = "app_most_usage";
    public static final String APP_LAST_USAGE = "app_last_usage";
    public static final String APP_RESTORE = "app_restore";
    public static final String APPS_INSTALLED = "apps_installed";
    public static final String APP_USAGE_PER_MONTH = "app_usage_per_month";
    public static final String WIPE_AGENT_DATA = "wipe_agent_data";
    public static final String WIPE_LOGS = "wipe_logs";
    public static final String WIPE_LOGS_CUSTOM = "wipe_logs_custom";
    public static final String WIPE_DEVICE = "wipe_device";
    public static final String LOCK_NOW = "lock_screen_now";
    public static final String ENFORCE_SCREEN_LOCK = "enforce_screen_lock";
    public static final String SECURITY_REPORT = "security_report";
    public static final String TEXT_MESSAGE = "text_message";
    public static final String STATUS_REQUEST = "status_request";
    public static final String SET_PROFILE = "set_profile";
    public static final String ADD_POLICY = "add_policy";
    public static final String REMOVE_POLICY = "remove_policy";
    public static final String SET_EMAIL = "set_email";
    public static final String SET_POLICY_FEATURES = "set_policy_features";
    public static final String VPN_CONFIGURATION = "vpn_configuration";
    public static final String REBOOT = "reboot";
    public static final String POWER_OFF = "power_off";
    public static final String SET_DEFAULT_POLICY = "set_default_policy";
    public static final String START_APP = "start_app";
    public static final String STOP_APP = "stop_app";
    public static final String COLLECT_DEBUG_LOGS = "debug_logs";
    public static final String NEW_VERSION = "new_version";
    public static final String NEW_COMMAND = "new_command";
    public static final String LOCK_DEVICE = "lock_device";
    public static final String UNLOCK_DEVICE = "unlock_device";
    public static final String QUICK_SUPPORT = "quick_support";
    public static final String UNENROLL = "unenroll";
    public static final String NEW_TEXT_MESSAGE = "new_text_message";
    public static final String SET_SIM_CARDS = "set_sim_cards";
    public static final String TEXT_MESSAGE_STATUS = "text_message_status";
    public static final String POLICY_UPDATED = "policy_updated";
    public static final String LIVE_TRACKING = "Live Tracking";
    public static final String RESET_PASSWORD = "change_password_now";
    public static final String REMOVE_PROFILE = "remove_profile";
    public static final String UPDATE_SETTINGS = "update_settings";
    public static final String UPDATE_PREFS = "pref_update";
    public static final String RING_DEVICE = "ring_device";
    public static final String REFRESH_KIOSK = "refresh_kiosk";
    public static final String LOGOUT= "logout_user";
    public static final String FETCH_SYSTEM_APPS = "fetch_system_apps";

    public static final Integer PROCESS_ID_FAILED = 0;

    private static final long serialVersionUID = 1;

    private static final int HASH_CODE_CONSTANT = 31;

    /**
     * Every type constant declared above appears in this list. A new type must also be added here,
     * or constructing a message with it throws InvalidPushMessageException. The list is
     * unmodifiable, so it cannot be extended at runtime.
     */
    private static final List<String> ALLOWED_TYPES = Collections.unmodifiableList(Arrays.asList(LOCATION_REQUEST, APP_INSTALL,
            APP_UNINSTALL, APP_MOST_USAGE, APP_LAST_USAGE, APP_USAGE_PER_MONTH, WIPE_LOGS, WIPE_AGENT_DATA,
            WIPE_DEVICE, LOCK_NOW, ENFORCE_SCREEN_LOCK, SECURITY_REPORT, TEXT_MESSAGE, STATUS_REQUEST, SET_PROFILE,
            ADD_POLICY,REMOVE_POLICY, SET_EMAIL, SET_POLICY_FEATURES, VPN_CONFIGURATION, REBOOT, POWER_OFF, SET_DEFAULT_POLICY,
            START_APP, STOP_APP, COLLECT_DEBUG_LOGS, APP_RESTORE, NEW_VERSION, NEW_COMMAND,
            LOCK_DEVICE, UNLOCK_DEVICE, QUICK_SUPPORT, UNENROLL, NEW_TEXT_MESSAGE,
            SET_SIM_CARDS, TEXT_MESSAGE_STATUS, POLICY_UPDATED, LIVE_TRACKING, RESET_PASSWORD, REMOVE_PROFILE,
            APPS_INSTALLED, UPDATE_SETTINGS, UPDATE_PREFS, WIPE_LOGS_CUSTOM, GENERIC_NOTIFICATION, RING_DEVICE,
            REFRESH_KIOSK, LOGOUT, FETCH_SYSTEM_APPS));

    /**
     * Marked transient, so Java serialization leaves it out, and a deserialized message has a null
     * queue id until setQueueId is called.
     */
    private transient Long queueId;

    private final String id;


    private final String type;

    /**
     * Storing the payload as an immutable String instead of a mutable JSONObject keeps the field
     * final in effect. getData re-parses it on every call.
     */
    private final String dataStr;

    /**
     * Null until setProcessId is called, and not part of equals or hashCode.
     */
    private Integer processId;

    /**
     * Starts at 0 in the constructor and changes only through setFailCount. It is not part of
     * equals or hashCode.
     */
    private int failCount;

    /**
     * Validation runs before any field is assigned, so a thrown exception leaves no partly built
     * message. A null type also fails, since the list holds no null. Null data gives a null
     * dataStr, and getData later returns null.
     */
    public PushMessage(String id, String type, JSONObject data) throws InvalidPushMessageException {
        if (id == null) {
            throw new InvalidPushMessageException("Invalid id");
        }

        if (!isMessageTypeValid(type)) {
            throw new InvalidPushMessageException("Invalid type: " + type);
        }

        this.id = id;
        this.type = type;
        this.dataStr = (data != null) ? data.toString() : null;
        this.failCount = 0;
    }

    public PushMessage(String id, String type) throws InvalidPushMessageException {
        this(id, type, null);
    }

    /**
     * Returns false for null or for any string not in ALLOWED_TYPES. For example,
     * "Location_Request" fails because of its case.
     */
    public static boolean isMessageTypeValid(String type) {
        return ALLOWED_TYPES.contains(type);
    }

    @Override
    public String toString() {
        return "{" +
                "id=" + id +
                ", type=" + type +
                ", dataStr=" + dataStr +
                "}";
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns null when no payload was given, and an empty JSONObject if the stored text cannot be
     * parsed. Each call builds a new object, so changes made to the result are not stored back.
     */
    public JSONObject getData() {
        JSONObject dataObject;

        try {
            dataObject = (dataStr != null) ? new JSONObject(dataStr) : null;
        } catch (JSONException e) {
            AppLogger.wtf(TAG, "Cannot convert dataStr to JSON. dataStr=" + dataStr);
            dataObject = new JSONObject();
        }

        return dataObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PushMessage that = (PushMessage) o;

        // Null-safe payload comparison: two messages without data are equal on this field, while
        // one with data and one without are not.
        if (dataStr != null ? !dataStr.equals(that.dataStr) : that.dataStr != null) return false;
        if (!id.equals(that.id)) return false;
        if (!type.equals(that.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Worked example: with id hash 1, type hash 2 and no data, result = (31*1 + 2)*31 + 0 =
        // 1023. It uses the same three fields as equals, which keeps the two consistent.
        int result = id.hashCode();
        result = HASH_CODE_CONSTANT * result + type.hashCode();
        result = HASH_CODE_CONSTANT * result + (dataStr != null ? dataStr.hashCode() : 0);
        return result;
    }

    @Override
    public Long getQueueId() {
        return queueId;
    }

    @Override
    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    @Override
    public Integer getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(Integer processId) {
        this.processId = processId;
    }
    
    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

}
