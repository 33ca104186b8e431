/*
 * Exercises the kiosk launcher of the device-owner agent end to end. setUp enrolls against a test
 * MDM server, makes the agent's admin the device owner, installs two launchable fake apps and
 * posts a battery reading. Each test pushes a policy command through the server, waits for its
 * result and then takes the kiosk start from the queue of started activities, so the activity is
 * built from the same intent the agent sent. The assertions cover the lock-task package list, the
 * enabled state of the kiosk component, the shortcut grid, the battery label and the
 * password-guarded exit.
 */
package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.MdmDeviceAdmin;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.management.device.KioskLauncher;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Kiosk on a device-owned phone: a policy with the kiosk feature turns the agent's launcher on with
 * the allowed apps, and the person leaves it with the kiosk password.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    /**
     * The kiosk component whose enabled state and start intents the tests follow.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName kiosk = new ComponentName(RuntimeEnvironment.getApplication(), KioskActivity.class);
    private DevicePolicyManager dpm;
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        server = TestEnrollment.enroll(context);
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);
        // Makes the agent's admin both active and device owner, matching a device-owned phone. dpm
        // is then read back for the lock-task assertions.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        // Notes will be in the allowed list and Maps will not, so the grid can show that only
        // allowed apps appear.
        installLaunchable("com.example.notes", "Notes");
        installLaunchable("com.example.maps", "Maps");
        // A sticky battery broadcast reporting level 57 on a scale of 100, which the kiosk reads
        // for its battery label.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers a package with a label and a Main activity that answers MAIN with category
     * LAUNCHER, so package manager queries for launcher activities find it with that label.
     */
    private void installLaunchable(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Kiosk feature value. It allows Notes and com.example.gone, a package that is never
     * installed, and sets the unlock password 4711.
     */
    private static JsonObject kioskValue() {
        JsonObject value = new JsonObject();
        value.addProperty("_id", "kiosk-1");
        JsonArray allowed = new JsonArray();
        allowed.add("com.example.notes");
        allowed.add("com.example.gone");
        value.add("allowedApps", allowed);
        value.addProperty("unlockPassword", "4711");
        return value;
    }

    private Intent pushKioskPolicy() throws Exception {
        return pushPolicy("samsung_kiosk_mode", kioskValue());
    }

    private Intent pushPolicy(String featureType, JsonObject value) throws Exception {
        return pushPolicy("add_policy", featureType, value);
    }

    /**
     * Wraps one feature into a policy. The feature value travels as a JSON string in stringValue,
     * not as a nested object. type selects add_policy or remove_policy, and the policy has no
     * criteria.
     */
    private Intent pushPolicy(String type, String featureType, JsonObject value) throws Exception {
        JsonObject feature = new JsonObject();
        feature.addProperty("feature", featureType);
        feature.addProperty("stringValue", value.toString());
        JsonArray restrictions = new JsonArray();
        restrictions.add(feature);
        JsonObject policy = new JsonObject();
        policy.addProperty("name", "Kiosk");
        policy.add("criteria", new JsonArray());
        policy.add("restrictions", restrictions);
        JsonObject data = new JsonObject();
        data.addProperty("from", "user");
        data.add("policy", policy);

        // Pushes to the enrolled user, waits until the server holds a result for the command id
        // and requires status success before looking for the kiosk start.
        String id = server.push(context, type, data, TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertEquals("success", server.result(id).getAsJsonObject("result").get("status").getAsString());
        return nextKioskStart();
    }

    /**
     * Drains every started activity and keeps the last one the loop sees that is aimed at the
     * kiosk component. Because of the draining, later getNextStartedActivity calls only see newer
     * starts. Fails if no start was aimed at the kiosk.
     */
    private Intent nextKioskStart() {
        Intent opened = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // The null check skips starts that name only an action and no component.
            if (i.getComponent() != null && i.getComponent().equals(kiosk)) {
                opened = i;
            }
        }
        assertNotNull("kiosk launcher started", opened);
        return opened;
    }

    /**
     * Collects the title of every shortcut, walking the rows under main and then the tiles in each
     * row.
     */
    private List<String> shortcuts(KioskActivity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = activity.findViewById(R.id.main);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                titles.add(((TextView) row.getChildAt(c).findViewById(R.id.appTitle)).getText().toString());
            }
        }
        return titles;
    }

    /**
     * Same walk as shortcuts, but returns the first tile whose title matches, or null when none
     * does.
     */
    private View shortcut(KioskActivity activity, String title) {
        ViewGroup rows = activity.findViewById(R.id.main);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View v = row.getChildAt(c);
                if (((TextView) v.findViewById(R.id.appTitle)).getText().toString().equals(title)) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Chooses the exit menu item, types the password into the dialog that opens and confirms it.
     * It then runs the main looper, so any resulting work and toasts happen before the caller
     * checks.
     */
    private void exitWith(KioskActivity activity, String password) {
        shadowOf(activity).clickMenuItem(R.id.action_exit_kiosk);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void kioskPolicyOpensLauncherOfAllowedAppsWithBattery() throws Exception {
        Intent opened = pushKioskPolicy();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(kiosk));
        // The lock-task packages keep the allowed order, include the uninstalled com.example.gone,
        // and end with the agent's own package.
        assertArrayEquals(new String[] {"com.example.notes", "com.example.gone", context.getPackageName()},
                dpm.getLockTaskPackages(new ComponentName(context, MdmDeviceAdmin.class)));

        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class, opened).setup().get();
        List<String> titles = shortcuts(activity);
        assertTrue(titles.toString(), titles.contains("Notes"));
        // Exactly two tiles and no Maps, because Maps is installed but not allowed.
        assertTrue(titles.toString(), !titles.contains("Maps") && titles.size() == 2);
        // The 57 from the sticky broadcast, formatted with the battery_percent string.
        assertEquals(context.getString(R.string.battery_percent, 57),
                ((TextView) activity.findViewById(R.id.battery)).getText().toString());

        shortcut(activity, "Notes").performClick();
        // Tapping a tile launches that app's package.
        assertEquals("com.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void kioskIsLeftWithItsPasswordOnly() throws Exception {
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class, pushKioskPolicy()).setup().get();
        ComponentName admin = new ComponentName(context, MdmDeviceAdmin.class);

        // A wrong password gives a toast, and all three lock-task packages stay in place.
        exitWith(activity, "1234");
        assertEquals(context.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals(3, dpm.getLockTaskPackages(admin).length);

        exitWith(activity, "4711");
        // The right password clears the lock-task list and sends one more kiosk start. The
        // activity built from that start finishes at once, and the kiosk component ends up
        // disabled.
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
        KioskActivity empty = Robolectric.buildActivity(KioskActivity.class, nextKioskStart()).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(kiosk));
    }

    @Test
    public void singleAppPolicyLocksTheDeviceToThatApp() throws Exception {
        JsonObject value = new JsonObject();
        value.addProperty("Identifier", "com.example.maps");
        Intent opened = pushPolicy("single_app_mode", value);
        // Single-app mode puts the agent's package first, unlike the kiosk list, which ends with
        // it.
        assertArrayEquals(new String[] {context.getPackageName(), "com.example.maps"},
                dpm.getLockTaskPackages(new ComponentName(context, MdmDeviceAdmin.class)));

        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class, opened).setup().get();
        // The grid holds only the locked app, and the activity launches that app right away
        // without a tap.
        assertEquals("[Maps]", shortcuts(activity).toString());
        assertEquals("com.example.maps", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void singleAppThatCannotBeLaunchedEndsTheKiosk() {
        // Called directly, without the server, with a package that was never installed.
        new KioskLauncher().startSingleAppKiosk(context, "com.example.gone");
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class, nextKioskStart()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(kiosk));
    }

    @Test
    public void kioskEndsWhenTheServerTakesThePolicyAway() throws Exception {
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class, pushKioskPolicy()).setup().get();
        // Removing the policy, with the same value, clears the lock-task packages and starts the
        // kiosk once more in a state that makes it finish.
        Intent emptyKiosk = pushPolicy("remove_policy", "samsung_kiosk_mode", kioskValue());
        assertEquals(0, dpm.getLockTaskPackages(new ComponentName(context, MdmDeviceAdmin.class)).length);
        KioskActivity empty = Robolectric.buildActivity(KioskActivity.class, emptyKiosk).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context.getPackageManager().getComponentEnabledSetting(kiosk));
    }

    @Test
    public void kioskWithoutPasswordOffersNoWayOut() throws Exception {
        JsonObject value = kioskValue();
        value.remove("unlockPassword");
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class,
                pushPolicy("samsung_kiosk_mode", value)).setup().get();
        // Without unlockPassword, the options menu has no exit item.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_exit_kiosk));

        // onCreateOptionsMenu reads the stored kiosk policy on every call. Once a policy with a
        // password is saved, the same menu gains the exit item.
        new PrefManager(context).setKioskPolicy(kioskValue().toString());
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_exit_kiosk));
    }

    @Test
    public void refreshRestartsTheKioskWithItsPolicy() throws Exception {
        Robolectric.buildActivity(KioskActivity.class, pushKioskPolicy()).setup();
        // refresh_kiosk carries no data, and its result must still be success.
        String id = server.push(context, "refresh_kiosk", null, TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertEquals("success", server.result(id).getAsJsonObject("result").get("status").getAsString());

        // Keeps the kiosk_packages extra of every kiosk start that follows the initial one.
        List<List<String>> newestFirst = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (kiosk.equals(i.getComponent())) {
                newestFirst.add(i.getStringArrayListExtra("kiosk_packages"));
            }
        }
        // The refresh yields two starts. The one at index 1 carries an empty package list, and the
        // one at index 0 carries the policy's full list with the agent's package last, so the
        // kiosk is emptied and then restarted with its policy.
        assertEquals(2, newestFirst.size());
        assertTrue(newestFirst.get(1).isEmpty());
        assertEquals(Arrays.asList("com.example.notes", "com.example.gone", context.getPackageName()), newestFirst.get(0));
    }
}
