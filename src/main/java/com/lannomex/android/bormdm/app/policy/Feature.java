/*
 * Wraps one device-policy setting: a string key paired with a value whose runtime class must be
 * Boolean, String, List or Integer, where the key must appear in the list of keys kept for that
 * class. The constructor rejects any mismatch, so a built instance carries a key and value that
 * belong together. fromJson turns a JSON object with a "feature" key and one value field into an
 * instance, and maps a few older boolean entries to numbers. The static getters scan a list of
 * features for one key and return its value cast to the class that key's list implies, or null.
 * equals and hashCode compare both key and value.
 */
package com.lannomex.android.bormdm.app.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializing an instance works only when value is serializable too; Boolean, String, Integer and
 * the ArrayList built by parseArrayStr all are.
 */
public class Feature<T> implements Serializable {

    /**
     * Multiplier that hashCode uses to mix the key's hash with the value's hash.
     */
    private static final int HASH_CODE_CONSTANT = 31;
    /**
     * Compile-time constant, so it can serve as the argument of the SuppressWarnings annotations
     * below.
     */
    private static final String WARNING_UNCHECKED = "unchecked";
    /**
     * Changing this makes streams written with the old number fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Code matches the string values, not the constant names, against the JSON "feature" field and
     * the key lists below. Renaming a constant is harmless, but editing a string breaks lookups
     * and validation for that key.
     */
    public static final String TYPE_ALLOW_ANDROID_BEAM = "allow_android_beam";
    public static final String TYPE_ALLOW_ANDROID_UPDATE = "allow_android_updates";
    public static final String TYPE_ALLOW_CONFIG_WIFI= "allow_config_wifi" ;
    public static final String TYPE_ALLOW_OUTGOING_CALLS= "allow_outgoing_calls";
    public static final String TYPE_ALLOW_SBEAM = "allow_sbeam";
    public static final String TYPE_ALLOW_WIFI_DIRECT = "allow_wifi_direct";
    public static final String TYPE_APN_LIST = "apn";
    public static final String TYPE_BLACKLISTED_APPS = "blacklisted_apps";
    public static final String TYPE_CAMERA = "camera";
    public static final String TYPE_DATE_TIME_CHANGES = "date_time_changes";
    public static final String TYPE_DEBUG_LOG_LEVEL = "debug_log_level";
    public static final String TYPE_ENABLED_SYSTEM_APPS = "enabled_system_apps";
    public static final String TYPE_LOG_SMS_CONTENT = "log_sms_content";
    public static final String TYPE_MICROPHONE = "mic";
    public static final String TYPE_MOBILE_NETWORK_NEW = "mobile_network_new";
    public static final String TYPE_SDCARD_USAGE = "sd_card";
    public static final String TYPE_USB_DEBUGGING_USAGE = "usb_debugging";
    public static final String TYPE_USB_USAGE = "usb";
    public static final String TYPE_WHITELISTED_APPS = "whitelisted_apps";
    public static final String TYPE_CERT_INSTALL = "certificate_installation";
    public static final String TYPE_CREDENTIALS_STORAGE = "credentials_storage";
    public static final String TYPE_FORGET_WIFI = "forgetting_wifi_password";
    public static final String TYPE_AIRPLANE_MODE = "airplane_mode";
    public static final String TYPE_MIN_WIFI_SECURITY = "min_wifi_security";
    public static final String TYPE_KIOSK_MODE = "samsung_kiosk_mode";
    public static final String TYPE_DENIED_FIREWALL_RULES = "denied_firewall_rules";
    public static final String TYPE_ALLOWED_FIREWALL_RULES = "allowed_firewall_rules";
    public static final String TYPE_SINGLE_APP_MODE = "single_app_mode";
    public static final String TYPE_DEVELOPER_MENU = "developer_menu";
    public static final String TYPE_APP_BACKUP_LIST = "backupped_apps";
    public static final String TYPE_APP_BACKUP_INTERVAL_DAYS = "backupped_apps_interval";
    public static final String TYPE_FIRMWARE_RECOVERY = "firmware_recovery";
    public static final String TYPE_FACTORY_RESET = "factory_reset";
    public static final String TYPE_FORCE_VPN = "force_vpn";
    public static final String TYPE_ALLOW_ONLY_SECURE_VPN = "allow_only_secure_vpn";
    public static final String TYPE_SET_ADMIN_REMOVABLE = "set_admin_removable";
    public static final String TYPE_VIOLATIONS = "violations";
    public static final String TYPE_FORCE_VPN_TIMEOUT_VALUE = "force_vpn_timeout_value";
    public static final String TYPE_REQUIRE_STORAGE_ENCRYPTION = "require_storage_encryption";
    public static final String TYPE_EXCHANGE_CONFIGURATION = "exchange_configuration";
    public static final String TYPE_ALLOW_SCREEN_CAPTURE = "allow_screen_capturing";
    public static final String TYPE_ALLOW_TETHERING = "allow_tethering";
    public static final String TYPE_SCREEN_LOCK_TIMEOUT = "screen_lock_timeout";
    public static final String TYPE_ALLOW_SETTINGS_CHANGES = "allow_settings_changes";
    public static final String TYPE_CLEAR_DATA_BLACKLIST = "clear_data_blacklist";
    public static final String TYPE_FORCE_STOP_BLACKLIST = "force_stop_blacklist";
    public static final String TYPE_INCOMING_CALL_BLACKLIST = "incoming_call_blacklist";
    public static final String TYPE_OUTGOING_CALL_BLACKLIST = "outgoing_call_blacklist";
    public static final String TYPE_INCOMING_CALL_WHITELIST = "incoming_call_whitelist";
    public static final String TYPE_OUTGOING_CALL_WHITELIST = "outgoing_call_whitelist";
    public static final String TYPE_ALLOW_APPS_OUTSIDE_PLAY_STORE = "allow_apps_outside_play_store";
    public static final String TYPE_ALLOW_GOOGLE_PLAY = "allow_google_play";
    public static final String TYPE_UNINSTALL_BLACKLIST = "uninstall_blacklists";
    public static final String TYPE_INSTALL_BLACKLIST = "install_blacklists";
    public static final String TYPE_GPS_PERIOD = "gps_period";
    public static final String TYPE_PASSWORD_POLICY = "password_policy";
    public static final String TYPE_PARENT_PROFILE_PASSWORD_POLICY = "parent_profile_password_policy";
    public static final String TYPE_CHECK_PERIOD = "check_period";
    public static final String TYPE_UPDATE_SETTINGS_PERIOD = "update_settings_period";
    public static final String TYPE_NOT_LOGGED_IN_PERIOD = "not_logged_in_period";
    public static final String TYPE_LOG_HISTORY = "log_history";
    public static final String TYPE_LOG_SEARCH = "log_search";
    public static final String TYPE_LOG_CALL = "log_call";
    public static final String TYPE_LOG_SMS = "log_sms";
    public static final String TYPE_LOG_CHECK_PERIOD = "log_check_period";
    public static final String TYPE_LOG_ROTATE_COUNT = "log_rotate_count";
    public static final String TYPE_LOG_ROTATE_SIZE = "log_rotate_size";
    public static final String TYPE_LOG_FILE_SEND_PERIOD = "log_file_send_period";
    public static final String TYPE_LOG_LIMIT_CPU = "log_when_cpu_over";
    public static final String TYPE_LOG_LIMIT_RAM = "log_when_ram_over";
    public static final String TYPE_LOG_LIMIT_DATA = "log_when_storage_over";
    public static final String TYPE_LOG_HISTORY_PERIOD = "log_history_period";
    public static final String TYPE_LOG_SEARCH_PERIOD = "log_search_period";
    public static final String TYPE_NETWORK_LOG_PERIOD = "network_log_period";
    public static final String TYPE_DEVICE_MANAGEMENT = "device_management";
    public static final String TYPE_FORCE_LOGIN = "force_login";
    public static final String TYPE_LAST_APP_USAGE_PERIOD="last_app_usage_period";
    public static final String TYPE_ALLOW_DATA_SAVING = "allow_data_saving";
    public static final String TYPE_ALLOW_WALLPAPER_CHANGE = "allow_wallpaper_change";
    public static final String TYPE_ALLOW_POWER_SAVING_MODE = "allow_power_saving_mode";
    public static final String TYPE_ALLOW_EMAIL_ACCOUNT_ADDITION = "allow_email_account_addition";
    public static final String TYPE_ALLOW_INSTALLATION_MODE = "type_allow_installation_mode";
    public static final String TYPE_ALLOW_UNINSTALLATION_MODE = "type_allow_uninstallation_mode";
    public static final String TYPE_PERMISSION_GRANT_STATES = "permission_grant_states";
    public static final String TYPE_BATTERY_OPTIMIZATION_WHITELIST = "battery_optimization_whitelist";
    public static final String TYPE_FORCE_PERMISSIONS = "force_permissions";
    public static final String TYPE_AUTOMATIC_TIME = "automatic_time";
    public static final String TYPE_BLUETOOTH = "bluetooth";
    public static final String TYPE_GPS = "gps";
    public static final String TYPE_WIFI = "wifi";
    public static final String TYPE_MOBILE_NETWORK = "mobile_network";
    public static final String TYPE_LOG_SEND_WHILE_IN_DOZE_MODE = "log_send_doze";
    public static final String TYPE_WARN_NETWORK_LOCATION_OFF = "warn_network_location_off";
    public static final String TYPE_ALLOW_ROAMING_SYNC= "allow_roaming_sync";
    public static final String TYPE_ALLOW_DATA_ROAMING= "allow_data_roaming";
    public static final String TYPE_ALLOW_ROAMING_VOICE_CALLS= "allow_roaming_voice_calls";
    public static final String TYPE_WIFI_CONFIGURATIONS_LIST = "wifi_configurations_list";
    public static final String TYPE_WIFI_CONFIGURATION = "wifi_configuration";
    public static final String TYPE_ALLOW_SET_MOCK_LOCATION= "allow_set_mock_location";
    public static final String TYPE_DEFAULT_PERMISSION_POLICY = "default_permission_policy";
    public static final String TYPE_ALLOW_DEVELOPER_MODE = "allow_developer_mode";

    public static final String TYPE_OFFLINE_WARNING_TIME = "offline_warning_time";
    public static final String TYPE_WIFI_SSID_BLACKLIST = "wifi_ssid_blacklist";
    public static final String TYPE_WIFI_SSID_WHITELIST = "wifi_ssid_whitelist";
    public static final String TYPE_TIME_ZONE = "time_zone";
    public static final String TYPE_ADDING_ACCOUNTS = "adding_accounts";
    public static final String TYPE_ACCOUNTS_SYNCHRONIZATION = "accounts_synchronization";
    public static final String TYPE_TEXT_MESSAGE_TIMEOUT = "text_message_timeout";
    public static final String TYPE_SOUND_LEVEL = "sound_level";
    public static final String TYPE_SOUND_LEVEL_MIN = "sound_level_min";
    public static final String TYPE_BRIGHTNESS_MIN = "screen_brightness_min";
    /**
     * The key string has no "_max" suffix even though the constant name has one; matching uses the
     * string.
     */
    public static final String TYPE_BRIGHTNESS_MAX = "screen_brightness";
    public static final String TYPE_APP_NETWORK_DATA_LOG_LIST = "app_network_data_log_list";
    public static final String TYPE_APP_NETWORK_DATA_LOG_PERIOD = "app_network_data_log_period";

    // Types that have Boolean as value
    private static final List<String> BOOLEAN_TYPES = Collections.unmodifiableList(Arrays.asList(TYPE_CAMERA,
            TYPE_MOBILE_NETWORK_NEW, TYPE_MICROPHONE, TYPE_USB_USAGE, TYPE_USB_DEBUGGING_USAGE, TYPE_SDCARD_USAGE,
            TYPE_AIRPLANE_MODE, TYPE_FORGET_WIFI, TYPE_CERT_INSTALL, TYPE_DEVELOPER_MENU, TYPE_DATE_TIME_CHANGES,
            TYPE_CREDENTIALS_STORAGE, TYPE_DEVICE_MANAGEMENT, TYPE_ADDING_ACCOUNTS, TYPE_ACCOUNTS_SYNCHRONIZATION,
            TYPE_ALLOW_ONLY_SECURE_VPN, TYPE_FACTORY_RESET, TYPE_FIRMWARE_RECOVERY, TYPE_ALLOW_SETTINGS_CHANGES,
            TYPE_SET_ADMIN_REMOVABLE, TYPE_FORCE_VPN, TYPE_REQUIRE_STORAGE_ENCRYPTION, TYPE_ALLOW_SCREEN_CAPTURE,
            TYPE_ALLOW_TETHERING, TYPE_ALLOW_APPS_OUTSIDE_PLAY_STORE, TYPE_ALLOW_GOOGLE_PLAY,TYPE_ALLOW_DATA_ROAMING,
            TYPE_ALLOW_ROAMING_SYNC, TYPE_ALLOW_ROAMING_VOICE_CALLS, TYPE_ALLOW_SET_MOCK_LOCATION,TYPE_ALLOW_DEVELOPER_MODE,
            TYPE_LOG_HISTORY, TYPE_LOG_SEARCH, TYPE_LOG_CALL, TYPE_LOG_SMS, TYPE_ALLOW_ANDROID_UPDATE, TYPE_ALLOW_SBEAM,
            TYPE_ALLOW_ANDROID_BEAM, TYPE_ALLOW_WIFI_DIRECT, TYPE_LOG_SMS_CONTENT, TYPE_LOG_SEND_WHILE_IN_DOZE_MODE,
            TYPE_WARN_NETWORK_LOCATION_OFF, TYPE_AUTOMATIC_TIME,TYPE_FORCE_PERMISSIONS,TYPE_ALLOW_INSTALLATION_MODE,
            TYPE_ALLOW_UNINSTALLATION_MODE,TYPE_ALLOW_EMAIL_ACCOUNT_ADDITION,TYPE_ALLOW_DATA_SAVING,
            TYPE_ALLOW_WALLPAPER_CHANGE,TYPE_ALLOW_POWER_SAVING_MODE,TYPE_FORCE_LOGIN,TYPE_ALLOW_CONFIG_WIFI
            ,TYPE_ALLOW_OUTGOING_CALLS));

    // Types that have List as value
    private static final List<String> LIST_TYPES = Collections.unmodifiableList(Arrays.asList(TYPE_BLACKLISTED_APPS,
            TYPE_WHITELISTED_APPS, TYPE_INSTALL_BLACKLIST, TYPE_UNINSTALL_BLACKLIST, TYPE_ALLOWED_FIREWALL_RULES,
            TYPE_DENIED_FIREWALL_RULES, TYPE_APP_BACKUP_LIST, TYPE_WIFI_CONFIGURATIONS_LIST, TYPE_VIOLATIONS,
            TYPE_CLEAR_DATA_BLACKLIST, TYPE_FORCE_STOP_BLACKLIST, TYPE_INCOMING_CALL_BLACKLIST, TYPE_OUTGOING_CALL_BLACKLIST,
            TYPE_INCOMING_CALL_WHITELIST, TYPE_OUTGOING_CALL_WHITELIST, TYPE_APN_LIST, TYPE_APP_NETWORK_DATA_LOG_LIST,
            TYPE_BATTERY_OPTIMIZATION_WHITELIST, TYPE_WIFI_SSID_BLACKLIST, TYPE_WIFI_SSID_WHITELIST, TYPE_PERMISSION_GRANT_STATES,
            TYPE_ENABLED_SYSTEM_APPS));

    // Types that have String as value
    private static final List<String> STRING_TYPES = Collections.unmodifiableList(Arrays.asList(TYPE_MIN_WIFI_SECURITY,
            TYPE_WIFI_CONFIGURATION, TYPE_SINGLE_APP_MODE, TYPE_TIME_ZONE, TYPE_KIOSK_MODE, TYPE_EXCHANGE_CONFIGURATION));

    // Types that have Integer as value
    private static final List<String> NUMBER_TYPES = Collections.unmodifiableList(Arrays.asList(TYPE_FORCE_VPN_TIMEOUT_VALUE,
            TYPE_SCREEN_LOCK_TIMEOUT, TYPE_GPS_PERIOD, TYPE_PASSWORD_POLICY, TYPE_PARENT_PROFILE_PASSWORD_POLICY,
            TYPE_LOG_CHECK_PERIOD, TYPE_LOG_ROTATE_COUNT, TYPE_LOG_ROTATE_SIZE, TYPE_LOG_FILE_SEND_PERIOD, TYPE_LOG_LIMIT_CPU,
            TYPE_LOG_LIMIT_RAM, TYPE_LOG_LIMIT_DATA,TYPE_APP_BACKUP_INTERVAL_DAYS, TYPE_MOBILE_NETWORK, TYPE_WIFI, TYPE_BLUETOOTH,
            TYPE_GPS, TYPE_DEBUG_LOG_LEVEL, TYPE_BRIGHTNESS_MIN, TYPE_CHECK_PERIOD,TYPE_NOT_LOGGED_IN_PERIOD,
            TYPE_SOUND_LEVEL,TYPE_LOG_HISTORY_PERIOD,TYPE_LOG_SEARCH_PERIOD,TYPE_NETWORK_LOG_PERIOD, TYPE_UPDATE_SETTINGS_PERIOD,
            TYPE_TEXT_MESSAGE_TIMEOUT,TYPE_LAST_APP_USAGE_PERIOD, TYPE_OFFLINE_WARNING_TIME, TYPE_APP_NETWORK_DATA_LOG_PERIOD,
            TYPE_SOUND_LEVEL_MIN, TYPE_BRIGHTNESS_MAX,TYPE_DEFAULT_PERMISSION_POLICY));

    /**
     * Must appear in the key list picked by the runtime class of value, or construction fails.
     */
    private final String type;
    /**
     * Never null on a constructed instance, because verifyParams rejects null; equals and hashCode
     * call it without a null check.
     */
    private final T value;

    /**
     * Validation runs before either field is set, so a failed check throws InvalidFeatureException
     * and no object is produced. Example: ("camera", true) passes because "camera" is a Boolean
     * key, while ("camera", 1) throws because "camera" is not an Integer key.
     */
    public Feature(String type, T value) throws InvalidFeatureException {
        verifyParams(type, value);

        this.type = type;
        this.value = value;
    }

    /**
     * Returns null in two cases: the key is not a Boolean key, or no feature in the list has that
     * key. With duplicate keys the first match in list order wins. A null list throws
     * NullPointerException, but only when the key passes the Boolean-key check.
     */
    @SuppressWarnings(WARNING_UNCHECKED)
    public static Boolean getBooleanFeatureValue(List<Feature> features, String type) {
        if (BOOLEAN_TYPES.contains(type)) {
            for (Feature feature : features) {
                // Exact, case-sensitive match on the key string.
                if (feature.getType().equals(type)) {
                    // The constructor only pairs Boolean keys with Boolean values, so this cast
                    // holds for constructed features.
                    return (Boolean) feature.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Same search as the Boolean getter, limited to String keys. It returns the first matching
     * feature's value, or null when the key is not a String key or is absent.
     */
    @SuppressWarnings(WARNING_UNCHECKED)
    public static String getStringFeatureValue(List<Feature> features, String type) {
        if (STRING_TYPES.contains(type)) {
            for (Feature feature : features) {
                if (feature.getType().equals(type)) {
                    return (String) feature.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Returns a raw List, so callers cast its elements themselves. Lists from fromJson hold
     * Strings. An empty JSON array never reaches here, because fromJson skips it.
     */
    @SuppressWarnings(WARNING_UNCHECKED)
    public static List getListFeatureValue(List<Feature> features, String type) {
        if (LIST_TYPES.contains(type)) {
            for (Feature feature : features) {
                if (feature.getType().equals(type)) {
                    return (List) feature.getValue();
                }
            }
        }

        return null;
    }

    /**
     * Same search for Integer keys. For "gps", "wifi", "bluetooth" and "mobile_network", a JSON
     * boolean was stored as 1 or 0 by handleOldBooleanValues, so those return 1 or 0 in that case.
     */
    @SuppressWarnings(WARNING_UNCHECKED)
    public static Integer getNumberFeatureValue(List<Feature> features, String type) {
        if (NUMBER_TYPES.contains(type)) {
            for (Feature feature : features) {
                if (feature.getType().equals(type)) {
                    return (Integer) feature.getValue();
                }
            }
        }

        return null;
    }

    /**
     * The value fields are tried in a fixed order: booleanValue, then a non-empty arrayValue, then
     * stringValue, then numberValue. The first one present wins, even if later ones also appear. A
     * missing "feature" key throws JSONException from getString. A key that does not match the
     * parsed value's class surfaces as InvalidFeatureException from the constructor. Example:
     * {"feature":"camera","booleanValue":false} yields ("camera", false).
     */
    public static Feature fromJson(JSONObject source) throws JSONException, InvalidFeatureException {
        String type = source.getString("feature");

        if (source.has("booleanValue")) {
            return handleOldBooleanValues(type, source.getBoolean("booleanValue"));
        } else if (source.has("arrayValue") && source.getJSONArray("arrayValue").length() != 0) {
            return new Feature(type, parseArrayStr(source.getJSONArray("arrayValue")));
        } else if (source.has("stringValue")) {
            return new Feature(type, source.getString("stringValue"));
        } else if (source.has("numberValue")) {
            return new Feature(type, source.getInt("numberValue"));
        } else {
            // Reached when no usable value field exists; the message includes the whole source
            // object.
            throw new JSONException("Cannot find valid 'value' at " + source);
        }
    }

    /**
     * "gps", "wifi", "bluetooth" and "mobile_network" are Integer keys and appear in no Boolean
     * list, so passing a boolean straight to the constructor would fail. This converts true to 1
     * and false to 0 for them. Example: ("gps", true) becomes ("gps", 1).
     */
    private static Feature handleOldBooleanValues(String type, boolean value)  throws InvalidFeatureException {
        if (type.equals(TYPE_GPS) || type.equals(TYPE_WIFI) || type.equals(TYPE_BLUETOOTH)
                || type.equals(TYPE_MOBILE_NETWORK)) {
            if (value) {
                return new Feature<>(type, 1);
            } else {
                return new Feature<>(type, 0);
            }
        } else {
            // Every other key keeps its Boolean, which the constructor still checks against the
            // Boolean keys.
            return new Feature<>(type, value);
        }
    }

    /**
     * Copies each element in index order through getString into a new ArrayList, which callers may
     * modify. An empty array gives an empty list. An element getString cannot return as a string
     * aborts the whole parse with JSONException.
     */
    public static List<String> parseArrayStr(JSONArray arrayResponse) throws JSONException {
        List<String> listResponse = new ArrayList<>();

        for (int i=0; i < arrayResponse.length(); i++) {
            listResponse.add(arrayResponse.getString(i));
        }

        return listResponse;
    }

    /**
     * Checks run in order: null value, then value class, then key membership, and each failure has
     * its own message. Example: ("gps", true) finds a Boolean value but "gps" is not in the
     * Boolean keys, so it reports an invalid value. ("gps", 1L) fails earlier, since Long maps to
     * no key list.
     */
    private void verifyParams(String type, T value) throws InvalidFeatureException {
        if (value == null) {
            throw new InvalidFeatureException("Value cannot be null");
        } else {
            List<String> types = getAllowedTypesForValue(value);
            if (types == null) {
                throw new InvalidFeatureException("Undefined class type: " + value.getClass());
            } else if (!types.contains(type)) {
                throw new InvalidFeatureException("Invalid value for type: classType=" + value.getClass() +
                        ", type="+ type + ", value=" + value);
            }
        }
    }

    /**
     * An instanceof chain maps the value's runtime class to its key list. Any List implementation
     * selects the list keys, whatever its elements. Any class outside the four, such as Long or
     * Double, yields null, which callers treat as an unknown class.
     */
    @SuppressWarnings(WARNING_UNCHECKED)
    private List<String> getAllowedTypesForValue(T value) {
        List<String> allowedTypes = null;

        if (value instanceof Boolean) {
            allowedTypes = BOOLEAN_TYPES;
        } else if (value instanceof String) {
            allowedTypes = STRING_TYPES;
        } else if (value instanceof List) {
            allowedTypes = LIST_TYPES;
        } else if (value instanceof Integer) {
            allowedTypes = NUMBER_TYPES;
        }

        return allowedTypes;
    }

    /**
     * Applies the same rules as verifyParams but returns false instead of throwing. For an
     * instance built through the constructor it is true. It can be false only for an instance
     * created without the constructor, such as one restored by deserialization.
     */
    public boolean typeCheck() {
        if (value == null) {
            return false;
        }

        List<String> allowedTypes = getAllowedTypesForValue(value);

        if (allowedTypes == null) {
            return false;
        } else if (!allowedTypes.contains(type)) {
            return false;
        }

        return true;
    }

    public T getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // The value prints through its own toString, so a list shows its elements in brackets.
        return "Feature{" +
                "type='" + type + '\'' +
                ", value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut; it also covers comparing an instance with itself without touching the
        // fields.
        if (this == o) return true;
        // Uses exact class equality, so subclasses never equal a Feature. Generic parameters are
        // erased at runtime and play no part.
        if (o == null || getClass() != o.getClass()) return false;

        Feature<?> feature = (Feature<?>) o;

        // Values of different classes are never equal, even when they mean the same thing; ("gps",
        // 1) does not equal ("gps", true). Lists compare element by element in order.
        return type.equals(feature.type) && value.equals(feature.value);
    }

    @Override
    public int hashCode() {
        // Computes 31 times the key's hash plus the value's hash, wrapping on int overflow. It
        // uses the same two fields as equals, so equal features hash equally.
        return HASH_CODE_CONSTANT * type.hashCode() + value.hashCode();
    }
}
