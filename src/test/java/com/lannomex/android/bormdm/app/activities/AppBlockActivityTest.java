/*
 * Checks the screen that covers a blocked app in two ways: first on its own, built from an intent
 * that names the app, and then reached through the enrolled app after the server pushes a policy
 * that blacklists an installed package. The second test enrolls through TestEnrollment and pushes
 * add_policy. It then fakes recent use of the package through the usage stats shadow and lets the
 * main looper run, so the app can start the block screen. It ends by pushing remove_policy with
 * the same policy id and checking that the package has left the stored block list.
 */
package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.AppBlockService;
import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.TestEnrollment;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppBlockActivityTest {

    /**
     * Needs no enrollment: the "application" extra is the only input, and it becomes the name
     * shown on the screen.
     */
    @Test
    public void blockedAppIsCoveredUntilThePersonGoesHome() {
        Intent intent = new Intent().putExtra("application", "Games");
        AppBlockActivity activity = Robolectric.buildActivity(AppBlockActivity.class, intent).setup().get();
        assertEquals("Games", ((TextView) activity.findViewById(R.id.applicationNameTextView)).getText().toString());

        activity.findViewById(R.id.appBlockOkButton).performClick();

        // The OK button must start a home intent and finish the screen; the category check keeps
        // an unrelated started activity from passing.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appBlacklistedByPolicyIsCoveredWhenInFront() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MdmServer server = TestEnrollment.enroll(context);
        try {
            // Installs a fake package with the label "Games" so the package manager can resolve
            // the name that the block screen later shows.
            PackageInfo info = new PackageInfo();
            info.packageName = "com.example.games";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = "com.example.games";
            info.applicationInfo.nonLocalizedLabel = "Games";
            shadowOf(context.getPackageManager()).installPackage(info);

            // Builds the policy in the shape the server sends: one "blacklisted_apps" restriction
            // whose arrayValue lists the package, no criteria, and an "_id" that remove_policy
            // refers to later.
            JsonObject feature = new JsonObject();
            feature.addProperty("feature", "blacklisted_apps");
            JsonArray apps = new JsonArray();
            apps.add("com.example.games");
            feature.add("arrayValue", apps);
            JsonArray restrictions = new JsonArray();
            restrictions.add(feature);
            JsonObject policy = new JsonObject();
            policy.addProperty("_id", "games");
            policy.addProperty("name", "No games");
            policy.add("criteria", new JsonArray());
            policy.add("restrictions", restrictions);
            JsonObject data = new JsonObject();
            data.addProperty("from", "user");
            data.add("policy", policy);
            String id = server.push(context, "add_policy", data, TestEnrollment.USER).get("_id").getAsString();
            // The answer is only waited for, not checked; what matters is that the device has
            // handled the policy.
            TestEnrollment.idleUntil(() -> server.result(id) != null);
            // Creates and starts any service that was queued after the last wait, so it is running
            // before usage is faked.
            TestEnrollment.runStartedServices();

            long now = System.currentTimeMillis();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // Records the package as used from five seconds ago until now, for example from now -
            // 5000 ms to now, so it reads as the app in front.
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder
                    .newBuilder().setPackageName("com.example.games").setFirstTimeStamp(now - 5000)
                    .setLastTimeStamp(now).setLastTimeUsed(now).build());
            // Moves the main looper's clock on by one second, running posted and delayed work that
            // falls due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            Intent block = null;
            // Drains every activity the application started and keeps the last one aimed at
            // AppBlockActivity; all others are skipped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (new ComponentName(context, AppBlockActivity.class).equals(i.getComponent())) {
                    block = i;
                }
            }
            assertNotNull("block screen put in front", block);
            // The screen is built from the captured intent, so the name shown proves that the app
            // put "Games" into it.
            AppBlockActivity activity = Robolectric.buildActivity(AppBlockActivity.class, block).setup().get();
            assertEquals("Games", ((TextView) activity.findViewById(R.id.applicationNameTextView)).getText().toString());

            // After a process restart the in-memory list is empty until reloaded; lifting the policy frees the app.
            AppBlockService.clearBlockedApps();
            // remove_policy carries only the policy id "games", which matches the _id sent with
            // add_policy.
            JsonObject remove = new JsonObject();
            remove.addProperty("from", "user");
            remove.add("policy", new JsonObject());
            remove.getAsJsonObject("policy").addProperty("_id", "games");
            String removed = server.push(context, "remove_policy", remove, TestEnrollment.USER).get("_id").getAsString();
            TestEnrollment.idleUntil(() -> server.result(removed) != null);
            assertFalse(new PrefManager(context).getAppBlockList().contains("com.example.games"));
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it running into
            // the next test.
            server.stop();
        }
    }
}
