/*
 * Drives the agent's prompt activities under Robolectric. Each test either raises the prompt the
 * way the agent does (a posted notification, a command pushed from an in-process MdmServer, a
 * location provider check) and builds the activity from the intent that was captured, or it builds
 * the activity directly from a chosen intent. The helpers read intents back from the shadow
 * application: one from a posted notification's PendingIntent, and one by draining the queue of
 * started activities. Tests that enroll stop the server in finally, so a failed wait or assertion
 * still shuts it down.
 */
package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.AndroidHelper;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.location.LocationPollScheduler;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

/**
 * The small screens the agent puts in front of the person: runtime permissions, password change,
 * location off and the update alert.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the same application; it records the permissions granted and the activities
     * started, and the helpers and assertions read from it.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * Looks up the notification posted under this id and returns the intent saved in its content
     * PendingIntent, so the screen is built as a tap would open it. If nothing was posted under
     * the id, getNotification gives null and the field access throws.
     */
    private Intent notificationIntent(int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
    }

    /** The last start of that screen among the activities the app started. */
    private Intent started(Class<?> screen) {
        Intent opened = null;
        // Drains the whole queue, so a later call cannot see these starts again. It keeps the last
        // match rather than the first.
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
            // Intents with only an action have no component and are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                opened = i;
            }
        }
        assertNotNull(screen.getSimpleName() + " opened", opened);
        return opened;
    }

    @Test
    public void permissionsScreenAsksForWhatIsMissingAndCloses() throws Exception {
        new AndroidHelper(context).showLocationPermissionNotification();
        // Only coarse location is granted, so fine location, SMS reading and call answering are
        // still missing when the screen checks.
        app.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, notificationIntent(77))
                .setup().get();
        // The request holds only the missing permissions, in a fixed order. Coarse location is
        // already granted and left out, which gives three.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(Manifest.permission.READ_SMS, asked[1]);
        // blocked calls end with it, so the manifest declares it
        assertEquals(Manifest.permission.ANSWER_PHONE_CALLS, asked[2]);
        // A permission asked for at runtime must also be declared in the manifest, or the system
        // refuses it without asking. This reads the package's declared list.
        assertTrue(Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(asked[2]));
        assertFalse(activity.isFinishing());

        // The second permission is denied and the screen still finishes, so a partial grant closes
        // it as well.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsScreenClosesAtOnceWhenAllAreGranted() {
        // All four permissions the screen checks are granted, so it has nothing to ask for when it
        // is created.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_SMS, Manifest.permission.ANSWER_PHONE_CALLS);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void passwordPolicyTheLockDoesNotMeetAsksForANewPassword() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).grantPolicy(admin, DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD);
        // The agent becomes an active admin allowed to limit passwords, and the current lock is
        // reported as not meeting the policy.
        shadowOf(dpm).setActivePasswordSufficient(false);
        MdmServer server = TestEnrollment.enroll(context);
        try {
            // The policy carries one restriction, password_policy with numeric quality as its
            // number value, and an empty criteria list.
            JsonObject feature = new JsonObject();
            feature.addProperty("feature", "password_policy");
            feature.addProperty("numberValue", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            JsonArray restrictions = new JsonArray();
            restrictions.add(feature);
            JsonObject policy = new JsonObject();
            policy.addProperty("name", "PIN");
            policy.add("criteria", new JsonArray());
            policy.add("restrictions", restrictions);
            JsonObject data = new JsonObject();
            data.addProperty("from", "user");
            data.add("policy", policy);
            String id = server.push(context, "add_policy", data, TestEnrollment.USER).get("_id").getAsString();
            // Waits until the agent has reported a result for this command id.
            TestEnrollment.idleUntil(() -> server.result(id) != null);
        } finally {
            server.stop();
        }
        // The quality from the restriction was applied to the agent's admin component.
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        // Because the lock falls short of the new policy, the info screen was started. Its intent
        // is reused to build that screen.
        Intent opened = started(PasswordChangeInfoActivity.class);

        PasswordChangeInfoActivity activity = Robolectric.buildActivity(PasswordChangeInfoActivity.class, opened)
                .setup().get();
        activity.findViewById(R.id.changePasswordButton).performClick();

        // The button opens the system's set-new-password screen, and the info screen closes.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordChangeInfoOfTheParentProfileOpensItsScreen() {
        // With ParentProfileFlag set, the button uses the parent-profile action, checked here as a
        // literal string.
        Intent intent = new Intent(context, PasswordChangeInfoActivity.class).putExtra("ParentProfileFlag", true);
        PasswordChangeInfoActivity activity = Robolectric.buildActivity(PasswordChangeInfoActivity.class, intent)
                .setup().get();
        activity.findViewById(R.id.changePasswordButton).performClick();

        assertEquals("android.app.action.SET_NEW_PARENT_PROFILE_PASSWORD",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void locationOffShowsGpsInfoWhichOpensLocationSettings() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the provider check starts the GPS info screen as an activity, and it is
        // the next start recorded.
        new LocationPollScheduler(context).notifyProviderState();
        Intent opened = app.getNextStartedActivity();
        assertEquals(GpsInfoActivity.class.getName(), opened.getComponent().getClassName());

        GpsInfoActivity activity = Robolectric.buildActivity(GpsInfoActivity.class, opened).setup().get();
        activity.findViewById(R.id.openGpsSettingsButton).performClick();

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updatePushedAsAlertAsksThePersonAndOpensTheDownload() throws Exception {
        MdmServer server = TestEnrollment.enroll(context);
        try {
            JsonObject data = new JsonObject();
            // The URL is relative; the download intent below carries it joined to the server's
            // base URL.
            data.addProperty("url", "/downloads/agent.apk");
            data.addProperty("versionCode", 1000);
            data.addProperty("type", 20);
            String id = server.push(context, "new_version", data, TestEnrollment.USER).get("_id").getAsString();
            TestEnrollment.idleUntil(() -> server.result(id) != null);
            // The command already reports success here, before anyone has answered the dialog.
            assertEquals("success", server.result(id).getAsJsonObject("result").get("status").getAsString());

            DummyAlertDialogActivity activity = Robolectric.buildActivity(DummyAlertDialogActivity.class,
                    started(DummyAlertDialogActivity.class))
                    .setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The main looper is idled so that work posted by the click runs before the started
            // activity is read.
            ShadowLooper.idleMainLooper();

            Intent download = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(server.url() + "/downloads/agent.apk", download.getDataString());
            // Window focus returning to the host is simulated before its finishing is checked.
            activity.onWindowFocusChanged(true);
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void alertHostWithAnotherTypeClosesAtOnce() {
        // Given only a type extra of 7, the host finishes as soon as it is set up.
        Activity activity = Robolectric.buildActivity(DummyAlertDialogActivity.class,
                new Intent().putExtra("type", 7)).setup().get();
        assertTrue(activity.isFinishing());
    }
}
