/*
 * Turns a JSON payload with title, message and action fields into a notification. The action
 * string decides whether tapping opens a web address, a named package and class, or an intent
 * action. When no intent can be built, a plain text notification is shown instead. The
 * notification id is derived from the action, so notifications with the same action replace each
 * other.
 */
package com.lannomex.android.bormdm.app.management.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.NotificationHelper;

import org.json.JSONObject;

public class GenericNotificationManager {

    private NotificationHelper notificationHelper;

    public GenericNotificationManager(Context context) {
        this.notificationHelper = new NotificationHelper(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public boolean handleGenericNotification(JSONObject data) {
        if (data == null) {
            AppLogger.error("GenericNotificationManager", "In handleGenericNotification, empty data");
            return false;
        }

        String action = null;
        try {
            // optString returns an empty string for absent keys, so missing fields never yield
            // null here.
            String message = data.optString("message");
            String title = data.optString("title");
            action = data.optString("action");

            // An empty or malformed action yields a null intent, which falls back to the text-only
            // notification below.
            Intent intent = buildIntent(action);

            if (intent != null) {
                notificationHelper.showIntentTextNotification(
                        intent, getActionId(action), title, message, android.R.drawable.ic_dialog_info);
            }
            else {
                notificationHelper.showTextNotification(
                        getActionId(action), title, message, android.R.drawable.ic_dialog_info);
            }
        }
        catch (ClassNotFoundException ex) {
            AppLogger.error("GenericNotificationManager", "ClassNotFoundException in handleGenericNotification with given action: " + action);
            return false;
        }
        return true;
    }

    public Intent buildIntent(String action) throws ClassNotFoundException {
        Intent intent = null;
        if (action == null || action.isEmpty()) {
            return null;
        }
        else if (action.startsWith("http")) {
            // Matches both http and https addresses, which open through a view intent.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
        }
        else if (action.contains(",")) {
            // "package,className" form
            String[] tokens = action.trim().split(",");
            // Only the whole string is trimmed, so spaces around the comma stay in the names.
            // "com.a,com.a.Main" gives two tokens; "a,b,c" gives three and returns null.
            if (tokens.length != 2) {
                return null;
            }
            intent = new Intent();
            intent.setClassName(tokens[0], tokens[1]);
        }
        else {
            // Any other non-empty value is used as an intent action string.
            intent = new Intent(action);
        }

        return intent;
    }

    private int getActionId(String action) {
        if (action == null || action.isEmpty()) {
            // A fixed fallback string puts every notification without an action on one shared id.
            return "Empty action".hashCode();
        }
        else {
            return action.hashCode();
        }
    }
}
