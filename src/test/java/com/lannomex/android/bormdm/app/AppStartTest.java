/*
 * Checks that Robolectric builds the manifest's application as BorSecureApp and that the launcher
 * activity is EnrollmentActivity with its server URL field visible. The MdmServer is created
 * before and stopped after each test; this test only prints its URL. It then dumps every visible
 * text view of the first screen to standard output.
 */
package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;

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
 * Starts the app as its manifest declares it, beside the MDM server stand-in, and opens the launcher screen. Run
 * alone (README) it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private MdmServer server;

    @Before
    public void startServer() throws Exception {
        server = new MdmServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void appStartsAndOpensEnrollment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class named in the manifest, so this checks the
        // manifest entry.
        assertTrue(app instanceof BorSecureApp);

        // The launch intent is resolved through the package manager, so the test follows whichever
        // activity the manifest marks as launcher instead of naming one.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start, resume and making it visible, so views
        // are laid out before they are read.
        Activity screen = Robolectric.buildActivity(first, launch).setup().get();

        assertEquals(EnrollmentActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.serverUrlEditText).getVisibility());
        System.out.println("First screen: " + screen.getClass().getSimpleName() + " (server stand-in at " + server.url() + ")");
        // Starting from the decor view covers the whole window, including parts outside the
        // content layout.
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree, so the dump lists only
        // what a person could see.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A hint is appended in brackets only when one is set; a field with text "a" and hint
            // "b" prints as "EditText: a [b]".
            String hint = text.getHint() == null ? "" : " [" + text.getHint() + "]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + hint);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children receive the same indent, so nested views print as one flat list.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
