/*
 * Robolectric tests that drive the policy list and policy details screens against the MdmServer
 * returned by TestEnrollment.enroll. Each test gets a fresh enrollment in setUp and stops the
 * server in tearDown. Policy commands go through push, which waits until the server holds an
 * answer. The screens are therefore read only after the command was handled, and they are read
 * without being recreated.
 */
package com.lannomex.android.bormdm.app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.PolicyActivity;
import com.lannomex.android.bormdm.app.activities.PolicyDetailsActivity;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The policy screens show the policies in force and follow the server's policy commands while shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyScreensTest {

    private Context context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Parses data into a JSON object and pushes it as a command of the given type for
     * TestEnrollment.USER. It keeps the "_id" of the pushed message and gives idleUntil the
     * condition that the server holds a result for that id. The assertion then fails the test if
     * no result is recorded.
     */
    private void push(String type, String data) throws InterruptedException {
        JsonObject json = JsonParser.parseString(data).getAsJsonObject();
        String id = server.push(context, type, json, TestEnrollment.USER).get("_id").getAsString();
        TestEnrollment.idleUntil(() -> server.result(id) != null);
        assertNotNull(type + " answered", server.result(id));
    }

    /**
     * One user policy with id p1 named "No camera". Its criteria give days 2 to 6 from 08:00 to
     * 18:00, and its single restriction sets camera to false; the details test looks for these
     * values in the rendered text.
     */
    private static final String NO_CAMERA = "{\"from\":\"user\",\"policy\":{\"_id\":\"p1\",\"name\":\"No camera\","
            + "\"criteria\":[{\"days\":[2,3,4,5,6],\"startTime\":\"08:00\",\"endTime\":\"18:00\"}],"
            + "\"restrictions\":[{\"feature\":\"camera\",\"booleanValue\":false}]}}";

    @Test
    public void policyListFollowsTheServerAndOpensTheDetails() throws Exception {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.policyListView);
        assertEquals(0, list.getAdapter().getCount());

        push("add_policy", NO_CAMERA);
        // The same adapter that counted zero now counts one, so the list follows the add_policy
        // command while it stays on screen.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("No camera (user)", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PolicyDetailsActivity.class.getName(), details.getComponent().getClassName());
        PolicyDetailsActivity detailsActivity = Robolectric.buildActivity(PolicyDetailsActivity.class, details).setup().get();
        String text = ((TextView) detailsActivity.findViewById(R.id.policyDetailsTextView)).getText().toString();
        assertTrue(text, text.contains("Type: user"));
        assertTrue(text, text.contains("camera: false"));
        assertTrue(text, text.contains("08:00-18:00"));
    }

    @Test
    public void detailsTellWhenThePolicyIsRemovedWhileShown() throws Exception {
        push("add_policy", NO_CAMERA);
        // The list is paused before its first item is clicked, so the details screen built from
        // the resulting intent is the resumed one when remove_policy arrives.
        PolicyActivity list = Robolectric.buildActivity(PolicyActivity.class).setup().pause().get();
        shadowOf((ListView) list.findViewById(R.id.policyListView)).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        PolicyDetailsActivity details = Robolectric.buildActivity(PolicyDetailsActivity.class, intent).setup().get();

        push("remove_policy", "{\"from\":\"user\",\"policy\":{\"_id\":\"p1\"}}");
        TextView text = details.findViewById(R.id.policyDetailsTextView);
        // Once p1 is removed, the details screen that still shows it replaces its whole text with
        // the policy_details_not_active string.
        assertEquals(context.getString(R.string.policy_details_not_active), text.getText().toString());
    }
}
