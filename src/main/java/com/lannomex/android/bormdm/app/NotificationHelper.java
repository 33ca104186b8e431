package com.lannomex.android.bormdm.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.iotiq.android.gbs.R;

/**
 * This class abstracts the notification creation for the application.
 */
public class NotificationHelper {
    private final Context context;
    private final NotificationManager notificationManager;

    /**
     * The caller supplies the manager. The other constructor looks it up from the context.
     */
    public NotificationHelper(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates default notification channel
     *
     * @return The channel id
     */
    private String createDefaultChannel() {
        // Channel ids are what user settings are keyed on. Most settings of an existing id stay as
        // first created, so changing the values below generally needs a new id.
        String channelName = this.context.getString(R.string.default_service_name);
        NotificationChannel notificationChannel = new NotificationChannel("com.lannomex.android.bormdm.app.default", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        this.notificationManager.createNotificationChannel(notificationChannel);
        // The returned id must equal the one the channel was created with, or notifications are
        // posted to a channel that does not exist.
        return "com.lannomex.android.bormdm.app.default";
    }

    /**
     * Creates service notification channel
     *
     * @return The channel id
     */
    private String createServiceChannel() {
        String channelName = this.context.getString(R.string.services_service_name);
        NotificationChannel notificationChannel = new NotificationChannel("com.lannomex.android.bormdm.app.service2", channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        this.notificationManager.createNotificationChannel(notificationChannel);
        return "com.lannomex.android.bormdm.app.service2";
    }

    /**
     * Creates status notification channel
     *
     * @return The channel id
     */
    private String createStatusChannel() {
        String channelName = this.context.getString(R.string.status_service_name);
        NotificationChannel notificationChannel = new NotificationChannel("com.lannomex.android.bormdm.app.status", channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        this.notificationManager.createNotificationChannel(notificationChannel);
        return "com.lannomex.android.bormdm.app.status";
    }

    /**
     * Builds notification for the current sdk
     *
     * @return The notification builder we create
     */
    public NotificationCompat.Builder buildNotification(Channel category) {
        NotificationCompat.Builder notificationBuilder;
        // Channels exist only from API 26. Older versions build without a channel id and create no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            int priority;
            String mdmCategory;
            switch (category) {
                // Each case creates its channel (harmless if it already exists) and picks the
                // importance and category value passed to the builder.
                case STATUS:
                    channelId = createStatusChannel();
                    priority = NotificationManager.IMPORTANCE_HIGH;
                    mdmCategory = "status";
                    break;
                case DEFAULT:
                    channelId = createDefaultChannel();
                    priority = NotificationManager.IMPORTANCE_HIGH;
                    mdmCategory = "msg";
                    break;
                case SERVICE:
                    channelId = createServiceChannel();
                    priority = NotificationManager.IMPORTANCE_LOW;
                    mdmCategory = "service";
                    break;
                // Not reached with the three current constants. A new constant without its own
                // case falls back to the default channel.
                default:
                    channelId = createDefaultChannel();
                    priority = NotificationManager.IMPORTANCE_HIGH;
                    mdmCategory = "msg";
                    break;
            }
            notificationBuilder = new NotificationCompat.Builder(this.context, channelId);
            notificationBuilder.setCategory(mdmCategory);
            notificationBuilder.setPriority(priority);

        } else {
            notificationBuilder = new NotificationCompat.Builder(this.context);
        }
        return notificationBuilder;
    }

    /**
     * Shows the activity notification to the user
     *
     * @param activityClass This is the activity that will be opened when user clicks the notification
     * @param id            NotificationId to show, this is used the update/replace the notification
     * @param notifyTitle   Notification title res id
     * @param notifyContent Notification detail message res id
     * @param drawable      Notification icon res id
     */
    public void showActivityNotification(Class<?> activityClass, int id, int notifyTitle, int notifyContent, int drawable) {
        // NEW_TASK is needed because the activity is launched from outside an activity context.
        // CLEAR_TOP finishes activities above an existing instance and brings that instance
        // forward.
        Intent intent = new Intent(this.context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and FLAG_CANCEL_CURRENT are shared by all these methods. A new
        // PendingIntent cancels an earlier one whose intent is equal apart from extras, so an
        // older notification with such an intent stops opening anything.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = this.context.getString(notifyTitle);
        String message = this.context.getString(notifyContent);

        Notification notification = buildNotification(Channel.DEFAULT)
                .setSmallIcon(drawable)
                .setContentTitle((CharSequence) title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText((CharSequence) message)
                .setContentIntent(pendingIntent)
                .build();

        // Tapping the notification also dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting under an id already shown replaces that notification.
        notificationManager.notify(id, notification);
    }

    /**
     * Shows the intent notification to the user
     *
     * @param intent        This is the intent that will be run when user clicks the notification
     * @param id            NotificationId to show, this is used the update/replace the notification
     * @param notifyTitle   Notification title res id
     * @param notifyContent Notification detail message res id
     * @param drawable      Notification icon res id
     */
    public void showIntentNotification(Intent intent, int id, int notifyTitle, int notifyContent, int drawable) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = this.context.getString(notifyTitle);
        String message = this.context.getString(notifyContent);

        Notification notification = buildNotification(Channel.DEFAULT)
                .setSmallIcon(drawable)
                .setContentTitle((CharSequence) title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText((CharSequence) message)
                .setContentIntent(pendingIntent)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(id, notification);
    }

    /**
     * Shows a text notification to the user
     *
     * @param id            NotificationId to show, this is used the update/replace the notification
     * @param notifyTitle   Notification title string
     * @param notifyContent Notification detail message string
     * @param smallIcon     Notification icon res id
     */
    public void showTextNotification(int id, String notifyTitle, String notifyContent, int smallIcon) {
        // No PendingIntent is attached, so tapping this notification opens nothing.
        Notification notification = buildNotification(Channel.DEFAULT)
                .setSmallIcon(smallIcon)
                .setContentTitle((CharSequence) notifyTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyContent))
                .setContentText((CharSequence) notifyContent)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(id, notification);
    }

    /**
     * Shows a text notification to the user
     *
     * @param intent        This is the intent that will be run when user clicks the notification
     * @param id            NotificationId to show, this is used the update/replace the notification
     * @param notifyTitle   Notification title string
     * @param notifyContent Notification detail message string
     * @param drawable      Notification icon res id
     */
    public void showIntentTextNotification(Intent intent, int id, String notifyTitle, String notifyContent, int drawable) {

        // The caller's intent is used as given. Flags such as NEW_TASK must already be set by the
        // caller.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = buildNotification(Channel.DEFAULT)
                .setSmallIcon(drawable)
                .setContentTitle((CharSequence) notifyTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyContent))
                .setContentText((CharSequence) notifyContent)
                .setContentIntent(pendingIntent)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(id, notification);
    }

    /**
     * Shows a text notification to the user
     *
     * @param intent        This is the intent that will be run when user clicks the notification
     * @param id            NotificationId to show, this is used the update/replace the notification
     * @param notifyTitle   Notification title res id
     * @param notifyContent Notification detail message string
     * @param drawable      Notification icon res id
     */
    public void showIntentWithTitleNotification(Intent intent, int id, int notifyTitle, String notifyContent, int drawable) {

        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String title = this.context.getString(notifyTitle);

        Notification notification = buildNotification(Channel.DEFAULT)
                .setSmallIcon(drawable)
                .setContentTitle((CharSequence) title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyContent))
                .setContentText((CharSequence) notifyContent)
                .setContentIntent(pendingIntent)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(id, notification);
    }

    /**
     * Shows a text notification built from string resources
     *
     * @param notifyTitle   Notification title res id
     * @param notifyContent Notification detail message res id
     * @param drawable      Notification icon res id
     */
    public void showResourceNotification(int notifyTitle, int notifyContent, int drawable) {
        String title = this.context.getString(notifyTitle);
        String message = this.context.getString(notifyContent);

        Notification notification = buildNotification(Channel.DEFAULT)
                .setSmallIcon(drawable)
                .setContentTitle((CharSequence) title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText((CharSequence) message)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The id is always 6, so each call replaces the previous resource notification.
        notificationManager.notify(6, notification);
    }

    /**
     * Cancels previously shown notification
     * @param id                NotificationId that is going to be cancelled
     */
    public void cancelNotification(int id){
        notificationManager.cancel(id);
    }

    /**
     * Cancels all previously shown notification by the app
     */
    public void cancelAllNotifications() {
        // Only these fixed ids are cancelled. Notifications this app posts under any other id stay
        // visible, so a new id must be added here too.
        notificationManager.cancel(6);
        notificationManager.cancel(123123);
        notificationManager.cancel(16);
        notificationManager.cancel(26);
        notificationManager.cancel(36);
        notificationManager.cancel(46);
        notificationManager.cancel(66);
        notificationManager.cancel(76);
        notificationManager.cancel(86);
        notificationManager.cancel(96);
        notificationManager.cancel(106);
        notificationManager.cancel(1);
        notificationManager.cancel(116);
        notificationManager.cancel(136);
        notificationManager.cancel(77);
    }

    /**
     * Enum that defines the types of notifications that we have
     */
    public enum Channel {
        DEFAULT,
        SERVICE,
        STATUS
    }
}
