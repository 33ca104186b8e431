/*
 * Receives push commands from a Bundle, checks them, and dispatches each one to a handler class
 * chosen by its type string. Failures are reported back through PushResultClient. handleBundle
 * parses the JSON 'deviceCommand' and checks the type and the intended user. It then either runs
 * the new-text handler directly or passes the message to handleMessage, which persists it in the
 * push-message queue before running it. Handlers are built by reflection from handlerClasses on
 * every use, so one message can get several handler instances. Each queued message stores a
 * process id and a fail count, and processQueue reads these on later passes to skip, retry or
 * discard leftovers.
 */
package com.lannomex.android.bormdm.app.pushmessage;

import android.content.Context;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.AppUtils;
import com.lannomex.android.bormdm.app.PersistentQueue;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AddPolicyHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppInstallHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppLastUsageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppMonthlyUsageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppMostUsageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppRestoreHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppUninstallHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.AppsInstalledHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.CollectDebugLogsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.DevicePowerOffHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.DeviceRebootHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.EmailHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.EnforcePasswordChangeHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.FetchSystemAppsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.GenericNotificationHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.LiveTrackingHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.LocationHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.LockDeviceHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.LogoutHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.NewCommandHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.NewTextMessageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.PolicyUpdateHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.PushMessageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.QuickSupportHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.RefreshKioskHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.RemovePolicyHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.RemoveProfileHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.ResetPasswordHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.RingDeviceHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.ScreenLockHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.SetDefaultPolicyHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.SetPolicyFeatureHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.SetProfilePolicyHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.SetSimCardsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.StartAppHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.StatusRequestHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.StopAppHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.TextMessageHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.TextMessageStatusHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UnenrollHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UnlockDeviceHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UpdatePrefsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UpdateSettingsHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.UpdateVersionHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.VpnConfigHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.WipeAgentDataHandler;
import com.lannomex.android.bormdm.app.pushmessage.handlers.WipeDeviceHandler;
import com.lannomex.android.bormdm.app.pushmessage.result.InvalidPushResultException;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResult;
import com.lannomex.android.bormdm.app.pushmessage.result.PushResultClient;
import com.lannomex.android.bormdm.app.queue.ItemProcessor;
import com.lannomex.android.bormdm.app.queue.QueueManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * processQueue and isAsync fulfil the ItemProcessor contract, which lets the persisted queue be
 * drained outside handleBundle.
 */
public class PushMessageManager implements ItemProcessor {
    // Message types whose intended user is checked against the current user
    private static final String[] userCheckedTypes = new String[]{
            "app_install",
            "app_uninstall",
            "set_email",
            "enforce_screen_lock",
            "set_policy_features",
            "set_profile",
            "text_message",
            "vpn_configuration",
            "app_restore"
    };

    private final Context context;
    /**
     * Maps an incoming type string to the handler class built for it. registerHandlers fills it
     * once and createHandler reads it, so a type missing here is answered as unsupported.
     */
    private Map<String, Class<? extends PushMessageHandler>> handlerClasses;
    /**
     * Persistent store of the messages accepted by handleMessage. Each item's process id and fail
     * count are rewritten through update, so processQueue can tell untouched, in-progress and
     * failed items apart.
     */
    private PersistentQueue<PushMessage> messageQueue;
    /**
     * Shared client obtained through getInstance; every result this class produces goes out
     * through its enqueueAndSend.
     */
    private PushResultClient resultSender;

    public PushMessageManager(Context context) {
        this.context = context;
        registerHandlers();
        messageQueue = new QueueManager(context).pushMessageQueue();
        resultSender = PushResultClient.getInstance(context);
    }

    /**
     * Keys must equal the incoming type exactly, including case and spaces as in 'Live Tracking'.
     * Three wipe keys share WipeAgentDataHandler, which receives the whole message and so its
     * type. A new command type needs an entry here, or handleMessage answers it with the
     * unsupported result.
     */
    private void registerHandlers() {
        handlerClasses = new HashMap<>();
        handlerClasses.put("location_request", LocationHandler.class);
        handlerClasses.put("app_install", AppInstallHandler.class);
        handlerClasses.put("app_uninstall", AppUninstallHandler.class);
        handlerClasses.put("app_most_usage", AppMostUsageHandler.class);
        handlerClasses.put("app_last_usage", AppLastUsageHandler.class);
        handlerClasses.put("app_usage_per_month", AppMonthlyUsageHandler.class);
        handlerClasses.put("wipe_device", WipeDeviceHandler.class);
        handlerClasses.put("wipe_logs", WipeAgentDataHandler.class);
        handlerClasses.put("wipe_logs_custom", WipeAgentDataHandler.class);
        handlerClasses.put("wipe_agent_data", WipeAgentDataHandler.class);
        handlerClasses.put("lock_screen_now", ScreenLockHandler.class);
        handlerClasses.put("enforce_screen_lock", EnforcePasswordChangeHandler.class);
        handlerClasses.put("text_message", TextMessageHandler.class);
        handlerClasses.put("status_request", StatusRequestHandler.class);
        handlerClasses.put("set_profile", SetProfilePolicyHandler.class);
        handlerClasses.put("add_policy", AddPolicyHandler.class);
        handlerClasses.put("remove_policy", RemovePolicyHandler.class);
        handlerClasses.put("set_email", EmailHandler.class);
        handlerClasses.put("set_policy_features", SetPolicyFeatureHandler.class);
        handlerClasses.put("vpn_configuration", VpnConfigHandler.class);
        handlerClasses.put("reboot", DeviceRebootHandler.class);
        handlerClasses.put("power_off", DevicePowerOffHandler.class);
        handlerClasses.put("set_default_policy", SetDefaultPolicyHandler.class);
        handlerClasses.put("start_app", StartAppHandler.class);
        handlerClasses.put("stop_app", StopAppHandler.class);
        handlerClasses.put("debug_logs", CollectDebugLogsHandler.class);
        handlerClasses.put("app_restore", AppRestoreHandler.class);
        handlerClasses.put("new_version", UpdateVersionHandler.class);
        handlerClasses.put("new_command", NewCommandHandler.class);
        handlerClasses.put("lock_device", LockDeviceHandler.class);
        handlerClasses.put("unlock_device", UnlockDeviceHandler.class);
        handlerClasses.put("quick_support", QuickSupportHandler.class);
        handlerClasses.put("unenroll", UnenrollHandler.class);
        handlerClasses.put("new_text_message", NewTextMessageHandler.class);
        handlerClasses.put("set_sim_cards", SetSimCardsHandler.class);
        handlerClasses.put("text_message_status", TextMessageStatusHandler.class);
        handlerClasses.put("policy_updated", PolicyUpdateHandler.class);
        handlerClasses.put("Live Tracking", LiveTrackingHandler.class);
        handlerClasses.put("change_password_now", ResetPasswordHandler.class);
        handlerClasses.put("remove_profile", RemoveProfileHandler.class);
        handlerClasses.put("apps_installed", AppsInstalledHandler.class);
        handlerClasses.put("update_settings", UpdateSettingsHandler.class);
        handlerClasses.put("pref_update", UpdatePrefsHandler.class);
        handlerClasses.put("generic_notification", GenericNotificationHandler.class);
        handlerClasses.put("ring_device", RingDeviceHandler.class);
        handlerClasses.put("refresh_kiosk", RefreshKioskHandler.class);
        handlerClasses.put("logout_user", LogoutHandler.class);
        handlerClasses.put("fetch_system_apps", FetchSystemAppsHandler.class);
    }

    /**
     * Entry point for a raw push. The bundle's 'type' drives dispatch. 'deviceCommand' carries a
     * JSON object with '_id', 'commandType', an optional 'userName' and an optional 'commandData',
     * which is itself a JSON string parsed separately. Errors that occur before the message id is
     * known are only logged, because a result cannot be addressed without it.
     */
    public void handleBundle(Bundle data) {
        String deviceCommand = data.getString("deviceCommand");
        String type = data.getString("type");

        try {
            if (deviceCommand == null) {
                AppLogger.error("PushMessageManager", "Cannot get 'deviceCommand'");
                return;
            }

            JSONObject parsedDeviceCommand = new JSONObject(deviceCommand);
            // getString throws when '_id' or 'commandType' is missing, which lands in the outer
            // catch and is only logged. optString with a null fallback leaves a missing user or
            // data as null instead.
            final String messageId = parsedDeviceCommand.getString("_id");
            final String intendedUser = parsedDeviceCommand.optString("userName", null);
            final String commandDataStr = parsedDeviceCommand.optString("commandData", null);
            final String commandType = parsedDeviceCommand.getString("commandType");

            // The type checked here comes from the bundle, not from the JSON. A null type is
            // answered with a fail result and stops processing.
            if (failIfTypeNull(messageId, type)) {
                return;
            }

            try {
                // Missing commandData yields a null object that handlers receive as is. Malformed
                // data throws into the inner catch, which can reply because messageId is already
                // known.
                final JSONObject commandData = commandDataStr == null ? null : new JSONObject(commandDataStr);

                // Runs before any handler is created, so a mismatched user never leaves an item in
                // the queue.
                if (rejectIfWrongUser(messageId, type, intendedUser, commandData)) {
                    return;
                }

                AppLogger.info("PushMessageManager", "intendedUser=" + intendedUser + ", messageId=" + messageId + ", type=" + type + ", data=" + commandData);
                PushMessage message = new PushMessage(messageId, type, commandData);

                // A 'new_command' whose commandType is 'text_message' goes to the new-text handler
                // and bypasses both the queue and the map entry for 'new_command'. Every other
                // message, including other 'new_command' ones, goes through handleMessage.
                if ("new_command".equals(type) && "text_message".equals(commandType)) {
                    handleNewTextMessage(message);
                } else {
                    handleMessage(message);
                }
            } catch (JSONException e) {
                AppLogger.warn("PushMessageManager", "Invalid push message data!", e);
                sendResult(messageId, type, buildUnparseableResult());
            } catch (InvalidPushMessageException e) {
                AppLogger.warn("PushMessageManager", "Invalid push message: " + e.getMessage(), e);
                sendResult(messageId, type, buildInvalidMessageResult(e.getMessage()));
            }
        } catch (JSONException e) {
            AppLogger.error("PushMessageManager", "JSONException", e);
        }
    }

    /**
     * Public path for callers that already hold a command's parts, such as WaitingCommandProcessor
     * after the data failed to parse. A JSON error while building the reply is logged and
     * swallowed.
     */
    public void sendInvalidMessageResult(String messageId, String type, String data) {
        try {
            sendResult(messageId, type, buildInvalidMessageResult(data));
        } catch (JSONException e) {
            AppLogger.error("PushMessageManager", "invalidPushMessageReceived: ", e);
        }
    }

    /**
     * The handler built here only proves the type is supported and is then dropped; processMessage
     * builds its own instance. The message is persisted before it runs, so an exception leaves it
     * in the queue for processQueue. Unsupported types are answered and never queued.
     */
    public void handleMessage(PushMessage message) throws JSONException {
        PushMessageHandler handler = createHandler(message);

        if (handler == null) {
            AppLogger.warn("PushMessageManager", "Cannot find correct handler for push message: " + message.getType());
            sendResult(message.getId(), message.getType(), buildUnsupportedResult("push message type is not supported."));
            return;
        }

        messageQueue.push(message);
        processMessage(message);
    }

    /**
     * Looks for the 'new_text_message' handler whatever the message's own type, then runs it
     * without queueing, so processQueue never retries a failure here.
     */
    public void handleNewTextMessage(PushMessage message) throws JSONException {
        PushMessageHandler handler = createNewTextHandler(message);

        if (handler == null) {
            AppLogger.warn("PushMessageManager", "Cannot find correct handler for push message: " + message.getType());
            sendResult(message.getId(), message.getType(), buildUnsupportedResult("push message type is not supported."));
            return;
        }
        processNewTextMessage(message);
    }

    /**
     * Returns true after sending a wrong-user error, which tells the caller to stop. The check
     * applies only when the push names a user and the type needs a match. Example: intended
     * 'no-user' against device user '' passes, while any non-empty intended name against '' is
     * rejected.
     */
    private boolean rejectIfWrongUser(String messageId, String type, String intendedUser, JSONObject data) throws JSONException {
        PrefManager prefManager = new PrefManager(context);
        String userName = prefManager.getUserName();

        if (intendedUser != null && requiresUserMatch(type, data, userName)) {
            // "no-user" stands for an empty user name
            String safeIntendedUser = intendedUser.equals("no-user") ? "" : intendedUser;
            if (!safeIntendedUser.equals(userName)) {
                AppLogger.error("PushMessageManager", "Intended user ('" + safeIntendedUser + "') is different from current user ('" + userName + "').");
                sendResult(messageId, type, buildWrongUserResult(safeIntendedUser, userName));
                return true;
            }
        }

        return false;
    }

    /**
     * Any type listed in userCheckedTypes needs a match. Otherwise only add_policy or
     * remove_policy aimed at a profile or user, on a device with a user name, does.
     */
    private boolean requiresUserMatch(String type, JSONObject data, String userName) {
        for (String checkedType : userCheckedTypes) {
            if (checkedType.equals(type)) {
                return true;
            }
        }

        return isUserScopedPolicy(type, data, userName);
    }

    /**
     * True only for add_policy or remove_policy whose data sets 'from' to 'profile' or 'user', and
     * only while the device user name is non-empty. Other targets, or a device without a user,
     * skip the check. A missing 'from' is logged and treated as not user-scoped.
     */
    private boolean isUserScopedPolicy(String type, JSONObject data, String deviceUserName) {
        if (("add_policy".equals(type) || "remove_policy".equals(type)) && data != null) {
            try {
                String target = data.getString("from");
                return ("profile".equals(target) || "user".equals(target)) && !deviceUserName.equals("");
            } catch (JSONException e) {
                AppLogger.error("PushMessageManager", "Cannot find 'from' at " + type, e);
            }

        }
        return false;
    }

    /**
     * Sends the result with a null type because none is known, and returns true so the caller
     * stops.
     */
    private boolean failIfTypeNull(String messageId, String type) throws JSONException {
        if (type == null) {
            AppLogger.error("PushMessageManager", "Push message type is null!");
            sendResult(messageId, null, buildUnsupportedResult("type cannot be null."));
            return true;
        }
        return false;
    }

    /**
     * Every outgoing result passes through here and is logged at error level. A PushResult that
     * cannot be built is logged and dropped, so callers never see that failure.
     */
    private void sendResult(String messageId, String type, JSONObject resultData) {
        AppLogger.error("PushMessageManager", "resultData=" + resultData);
        try {
            resultSender.enqueueAndSend(new PushResult(messageId, type, resultData));
        } catch (InvalidPushResultException e) {
            AppLogger.error("PushMessageManager", "InvalidPushResultException at sendResult. messageId is null, cannot send result", e);
        }
    }

    /**
     * Produces {status: 'fail', data: {type: errorMessage}}, the reply for a null or unmapped
     * type.
     */
    private JSONObject buildUnsupportedResult(String errorMessage) throws JSONException {
        JSONObject resultData = new JSONObject();
        resultData.put("status", "fail");
        JSONObject data = new JSONObject();
        data.put("type", errorMessage);
        resultData.put("data", data);
        return resultData;
    }

    /**
     * An empty device user name is shown as 'no-user', the token the incoming side uses for an
     * empty user. data.userName carries the intended name with 'no-user' already turned into ''.
     */
    private JSONObject buildWrongUserResult(String intendedUser, String deviceUserName) throws JSONException {
        String shownUserName = deviceUserName.equals("") ? "no-user" : deviceUserName;
        JSONObject resultData = new JSONObject();
        resultData.put("status", "error");
        resultData.put("message", "Intended user ('" + intendedUser + "') is different from current user ('" + shownUserName + "').");
        JSONObject data = new JSONObject();
        data.put("userName", intendedUser);
        resultData.put("data", data);
        return resultData;
    }

    /**
     * Reply for commandData that is not valid JSON, with the reason placed under data.data.
     */
    private JSONObject buildUnparseableResult() throws JSONException {
        JSONObject resultData = new JSONObject();
        resultData.put("status", "fail");
        JSONObject data = new JSONObject();
        data.put("data", "data cannot be parsed.");
        resultData.put("data", data);
        return resultData;
    }

    /**
     * Reply for a message that could not be built; the given text is prefixed and placed under
     * 'push-message'.
     */
    private JSONObject buildInvalidMessageResult(String errorMessage) throws JSONException {
        JSONObject resultData = new JSONObject();
        resultData.put("status", "fail");
        JSONObject data = new JSONObject();
        data.put("push-message", "cannot create push message - " + errorMessage);
        resultData.put("data", data);
        return resultData;
    }

    /**
     * Stamps the message with the current process id and persists it before running, so a
     * processQueue pass in this process skips it as already in progress. A missing handler sets
     * the fail count to 2, the discard threshold used by processQueue. An exception from run adds
     * one to the stored count.
     */
    private void processMessage(PushMessage message) {
        AppLogger.debug("PushMessageManager", "processMessage, message=" + message);

        message.setProcessId(AppUtils.getProcessId());
        messageQueue.update(message);

        PushMessageHandler handler = createHandler(message);

        try {
            if (handler != null) {
                handler.run();
            } else {
                AppLogger.error("PushMessageManager", "Cannot get handler for " + message.getType());
                markFailed(message, 2);
            }
        } catch (Exception e) {
            AppLogger.error("PushMessageManager", "Exception at process message", e);
            markFailed(message, message.getFailCount() + 1);
        }
    }

    /**
     * Follows the same steps as processMessage but writes nothing to the queue. The process id is
     * set only on this instance, and failures are logged without any retry.
     */
    private void processNewTextMessage(PushMessage message) {
        AppLogger.debug("PushMessageManager", "processNewTextMessage, message=" + message);

        message.setProcessId(AppUtils.getProcessId());

        PushMessageHandler handler = createNewTextHandler(message);

        try {
            if (handler != null) {
                handler.run();
            } else {
                AppLogger.error("PushMessageManager", "Cannot get handler for " + message.getType());
            }
        } catch (Exception e) {
            AppLogger.error("PushMessageManager", "Exception at process new text message", e);
        }
    }

    /**
     * Sets the count to the given value rather than adding to it, and persists it together with
     * the failed process-id marker that processQueue reads on its next pass.
     */
    private void markFailed(PushMessage message, int failCount) {
        message.setFailCount(failCount);
        message.setProcessId(PushMessage.PROCESS_ID_FAILED);
        messageQueue.update(message);
    }

    /**
     * Walks the queue once per call, up to the item count read at the start, and returns how many
     * items it ran; skipped and discarded items are not counted. A 500 ms pause follows every
     * item, so n items block the caller for at least n times 500 ms.
     */
    @Override
    public int processQueue() {
        int messageCount = messageQueue.getItemCount();
        int handledMessageCount = 0;

        if (messageCount != 0) {
            AppLogger.verbose("PushMessageManager", "pushMessageQueue count=" + messageCount);
        }

        // The first item comes from pop and later ones from popAt(i). The loop also ends at the
        // first null.
        PushMessage message = messageQueue.pop();
        for (int i = 0; i < messageCount && message != null; i++, message = messageQueue.popAt(i)) {
            // No process id means the item was queued but never started.
            if (message.getProcessId() == null) {
                handledMessageCount++;
                processMessage(message);
            } else if (message.getProcessId().intValue() == AppUtils.getProcessId()) {
                AppLogger.debug("PushMessageManager", "already being processed, message=" + message);
            } else if (message.getFailCount() >= 2) {
                AppLogger.debug("PushMessageManager", "failed too many times (" + message.getFailCount() + "), message=" + message);
                discardMessage(message);
            } else {
                handledMessageCount++;
                // For any other process id, the count is raised before the retry. Trace, for an
                // item whose stored process id is neither null nor the current one: a throw on the
                // first run stores 1; the next pass raises it to 2 and reruns; a second throw
                // stores 3, and the pass after that discards it.
                message.setFailCount(message.getFailCount() + 1);
                processMessage(message);
            }
            AppUtils.sleep(500L);
        }
        return handledMessageCount;
    }

    /**
     * Stamps the current process id so that later passes in this process take the
     * already-processing branch instead of reporting the item again. A fresh handler then sends
     * the too-many-failures result; when the type has no handler, nothing is sent.
     */
    private void discardMessage(PushMessage message) {
        AppLogger.debug("PushMessageManager", "discardMessage, message=" + message);

        message.setProcessId(AppUtils.getProcessId());
        messageQueue.update(message);

        PushMessageHandler handler = createHandler(message);
        if (handler != null) {
            handler.sendResult(buildFailedTooManyResult(message.getFailCount()));
        }
    }

    /**
     * Builds {status: 'error', message, data: {failCount}}. A JSON error is logged and the object
     * is returned as filled so far.
     */
    private JSONObject buildFailedTooManyResult(int failCount) {
        JSONObject resultData = new JSONObject();

        try {
            resultData.put("status", "error");
            resultData.put("message", "push message is failed too many times, processing is aborted.");
            JSONObject data = new JSONObject();
            data.put("failCount", failCount);
            resultData.put("data", data);
        } catch (JSONException e) {
            AppLogger.error("PushMessageManager", "JSONException at getFailedTooManyJson", e);
        }

        return resultData;
    }

    /**
     * Always resolves the 'new_text_message' entry whatever the message type, which is how
     * 'new_command' text messages reach it.
     */
    public PushMessageHandler createNewTextHandler(PushMessage message) {
        Class<? extends PushMessageHandler> handlerClass = handlerClasses.get("new_text_message");

        if (handlerClass == null) {
            AppLogger.wtf("PushMessageManager", "newTextMessageHandlerClass is null for " + message);
            return null;
        }

        try {
            // Reflection needs an accessible constructor taking exactly (Context, PushMessage). A
            // new instance is made on every call, and an exception thrown inside that constructor
            // arrives wrapped as InvocationTargetException.
            return handlerClass.getDeclaredConstructor(Context.class, PushMessage.class).newInstance(context, message);
        } catch (InstantiationException e) {
            AppLogger.error("PushMessageManager", "InstantiationException at getHandlerInstanceFor", e);
        } catch (IllegalAccessException e) {
            AppLogger.error("PushMessageManager", "IllegalAccessException at getHandlerInstanceFor", e);
        } catch (NoSuchMethodException e) {
            AppLogger.error("PushMessageManager", "NoSuchMethodException at getHandlerInstanceFor", e);
        } catch (InvocationTargetException e) {
            AppLogger.error("PushMessageManager", "InvocationTargetException at getHandlerInstanceFor", e);
        }
        // Any reflection failure is logged and turned into null, which handleNewTextMessage
        // answers as unsupported.
        return null;
    }

    /**
     * Looks up the handler class by message type. An unmapped type or a reflection failure returns
     * null, which handleMessage answers as unsupported and processMessage marks as failed.
     */
    public PushMessageHandler createHandler(PushMessage message) {
        Class<? extends PushMessageHandler> handlerClass = handlerClasses.get(message.getType());

        if (handlerClass == null) {
            AppLogger.wtf("PushMessageManager", "handlerClass is null for " + message);
            return null;
        }

        try {
            return handlerClass.getDeclaredConstructor(Context.class, PushMessage.class).newInstance(context, message);
        } catch (InstantiationException e) {
            AppLogger.error("PushMessageManager", "InstantiationException at getHandlerInstanceFor", e);
        } catch (IllegalAccessException e) {
            AppLogger.error("PushMessageManager", "IllegalAccessException at getHandlerInstanceFor", e);
        } catch (NoSuchMethodException e) {
            AppLogger.error("PushMessageManager", "NoSuchMethodException at getHandlerInstanceFor", e);
        } catch (InvocationTargetException e) {
            AppLogger.error("PushMessageManager", "InvocationTargetException at getHandlerInstanceFor", e);
        }
        return null;
    }

    /**
     * Reports false, matching a processQueue that runs handlers inline and sleeps between items.
     */
    @Override
    public boolean isAsync() {
        return false;
    }
}
