/*
 * Walks one person's path through real activities built by Robolectric, handing the Intent each
 * screen started to the next buildActivity call. The MdmServer is seeded with one user and one
 * customer, and a GPS fix is simulated near that customer. Native graphics mode gives views real
 * measured sizes, so the tap helpers can check bounds on the 360 by 740 dp screen. Every touch
 * goes through tap(View, View), which asserts that the control is shown, whole, not covered and
 * reached. type taps a field first and then sets its text.
 */
package com.lannomex.android.bormdm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lannomex.android.bormdm.app.activities.AddNewCustomerMapActivity;
import com.lannomex.android.bormdm.app.activities.BasicCustomerListActivity;
import com.lannomex.android.bormdm.app.activities.BasicDashboardActivity;
import com.lannomex.android.bormdm.app.activities.BasicQuickMessageActivity;
import com.lannomex.android.bormdm.app.activities.CustomerSignActivity;
import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;
import com.lannomex.android.bormdm.app.activities.GetDetailActivity;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A person's way from the first screen on a phone of 360 by 740 dp, by touch only: sign-in, the enrollment steps,
 * the dashboard, the customer list, a quick message and the check-out form. Each control is touched at its centre
 * and must be whole on the screen, not covered by a view drawn above it, and reached by the touch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    private MdmServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void walkFromTheFirstScreenByTouch() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Clears the stored device identity, so enrollment runs as on a fresh phone.
        TestEnrollment.forgetPreviousDevice();
        // Registers the Gservices content provider under its authority, so queries to it during
        // the walk find a provider.
        Robolectric.setupContentProvider(com.google.android.gsf.GservicesProvider.class, "com.google.android.gsf.gservices");
        server = new MdmServer();
        // The same user name and password are typed on the sign-in screen below.
        server.addUser(TestEnrollment.USER, "secret");
        JsonObject customer = new JsonObject();
        customer.addProperty("_id", "c1");
        customer.addProperty("locationName", "Near Co");
        customer.addProperty("latitude", 41.0083);
        customer.addProperty("longitude", 28.9784);
        // The fix below differs from this point by 0.0001 degree of latitude, about 11 m, so the
        // phone lies within a radius of 100 around the customer.
        customer.addProperty("radius", 100);
        server.addCustomer(customer);
        // Location permission is granted before the fix is simulated, so the app may receive it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.0082);
        location.setLongitude(28.9784);
        location.setAccuracy(5f);
        // An accuracy of 5 and a current time make the fix precise and fresh.
        location.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(location);

        // The screen is built from the launcher intent, exactly as at a real start.
        ActivityController<EnrollmentActivity> first = Robolectric.buildActivity(EnrollmentActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        EnrollmentActivity enrollment = first.get();
        type(enrollment, R.id.serverUrlEditText, server.url());
        type(enrollment, R.id.userNameEditText, TestEnrollment.USER);
        type(enrollment, R.id.passwordEditText, "secret");
        tap(enrollment, R.id.signInButton);
        View step = enrollment.findViewById(R.id.enrollmentStepButton);
        // Sign-in talks to the server in the background; the step button appears only once that
        // has finished.
        TestEnrollment.idleUntil(() -> step.getVisibility() == View.VISIBLE);
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        tap(enrollment, R.id.enrollmentStepButton);
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(MdmDeviceAdmin.getComponentName(context));
        first.pause().resume();
        // Each step tap is followed by granting in the shadows what the step needs, then a pause
        // and resume, as when the person returns to the app.
        tap(enrollment, R.id.enrollmentStepButton);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        first.pause().resume();

        ActivityController<BasicDashboardActivity> main = Robolectric.buildActivity(BasicDashboardActivity.class,
                started(enrollment, BasicDashboardActivity.class)).setup();
        BasicDashboardActivity dashboard = main.get();
        tap(dashboard, R.id.checkinButton);
        Intent forList = started(dashboard, BasicCustomerListActivity.class);
        BasicCustomerListActivity list = Robolectric.buildActivity(BasicCustomerListActivity.class, forList).setup().get();
        SwipeRefreshLayout refresh = list.findViewById(R.id.swipeContainer);
        // The list is filled once refreshing stops.
        TestEnrollment.idleUntil(() -> !refresh.isRefreshing());
        RecyclerView rows = list.findViewById(R.id.jobsRecyclerView);
        // Touches the first row, the single customer the server was seeded with.
        tap(list, rows.getChildAt(0));
        tap(list, R.id.addNewCustomerBtn);
        // The map screen only has to be started; the walk does not enter it.
        assertNotNull(started(list, AddNewCustomerMapActivity.class));
        tap(list, R.id.fab);
        main.pause().stop();
        // The dashboard is paused and stopped while the list is open, then receives the list's
        // result and restarts, as on a real return.
        shadowOf(dashboard).receiveResult(forList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        main.restart().resume();
        // A stored work session ID shows that check-in completed.
        TestEnrollment.idleUntil(() -> new PrefManager(context).getWorkSessionId() != null);

        tap(dashboard, R.id.basicQuickMessageButton);
        BasicQuickMessageActivity messages = Robolectric.buildActivity(BasicQuickMessageActivity.class,
                started(dashboard, BasicQuickMessageActivity.class)).setup().get();
        ViewGroup buttons = messages.findViewById(R.id.buttonsLayout);
        // The last child of the buttons layout is a group; its first child is the control touched.
        tap(messages, ((ViewGroup) buttons.getChildAt(buttons.getChildCount() - 1)).getChildAt(0));
        type(messages, R.id.newMessageText, "On my way");
        tap(messages, R.id.sendNewMessageButton);

        // Advances the clock by 2100 ms before draining the main looper, so work posted with a
        // delay of up to that length has run.
        SystemClock.sleep(2100);
        ShadowLooper.idleMainLooper();
        // The second check-in tap opens a dialog; its first list row is touched.
        tap(dashboard, R.id.checkinButton);
        AlertDialog breaks = ShadowAlertDialog.getLatestAlertDialog();
        // Passing the list view works because tap takes its root view, here the dialog's window.
        tap(breaks.getListView(), breaks.getListView().getChildAt(0));
        // Choosing the row starts an activity only after background work, so the test waits for
        // it.
        TestEnrollment.idleUntil(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        GetDetailActivity detail = Robolectric.buildActivity(GetDetailActivity.class,
                started(dashboard, GetDetailActivity.class)).setup().get();
        type(detail, R.id.detailDescriptionEditText, "Done");
        tap(detail, R.id.detailSignButton);
        CustomerSignActivity sign = Robolectric.buildActivity(CustomerSignActivity.class,
                started(detail, CustomerSignActivity.class)).setup().get();
        type(sign, R.id.authorizedCustomerName, "Ann Smith");
        // Send is touched on the detail screen after the name was typed on the signing screen.
        tap(detail, R.id.detailSendButton);
        assertTrue(detail.isFinishing());
        // Sending closes the detail screen and leaves the dashboard open.
        assertFalse(dashboard.isFinishing());
    }

    private static void type(Activity screen, int id, String text) {
        // The field is tapped first, so a field that cannot be reached fails before any text is
        // set.
        tap(screen, id);
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void tap(Activity screen, int id) {
        tap(screen.getWindow().getDecorView(), screen.findViewById(id));
    }

    private static void tap(Activity screen, View control) {
        tap(screen.getWindow().getDecorView(), control);
    }

    /**
     * Scrolls the control into view as a person would, checks that it is whole on the screen and that no view drawn
     * after it lies on it, then touches its centre and checks that the touch reached it.
     */
    private static void tap(View window, View control) {
        // Names the control by its resource entry name in failure messages; a view with no id is
        // named by its class.
        String name = control.getId() > 0 ? control.getResources().getResourceEntryName(control.getId())
                : control.getClass().getSimpleName();
        // Any view in the window may be passed, since the checks use its root.
        window = window.getRootView();
        // Asks the parents to scroll the whole control into view at once, without animation.
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        ShadowLooper.idleMainLooper();
        Rect shown = new Rect();
        assertTrue(name + " is shown", control.isShown() && control.getWidth() > 0 && control.getHeight() > 0
                && control.getGlobalVisibleRect(shown));
        // The sizes are compared as "WxH" strings, so a failure shows both; a 200x48 button cut to
        // 200x30 fails here.
        assertEquals(name + " is whole on the screen", control.getWidth() + "x" + control.getHeight(),
                shown.width() + "x" + shown.height());
        assertTrue(name + " is within the screen", shown.right <= window.getWidth() && shown.bottom <= window.getHeight());
        List<View> drawn = new ArrayList<>();
        collect(window, drawn);
        // Pre-order order places views drawn later than the control after it, so only those can
        // cover it. The control's own children are skipped through isWithin. Only clickable, shown
        // views count. If the control is not in the list, indexOf gives -1 and every view is
        // checked.
        for (View above : drawn.subList(drawn.indexOf(control) + 1, drawn.size())) {
            Rect other = new Rect();
            if (above.isClickable() && above.isShown() && !isWithin(above, control) && above.getGlobalVisibleRect(other)
                    && Rect.intersects(shown, other)) {
                throw new AssertionError(name + " is covered by " + above);
            }
        }
        // An array, so the lambda can record the touch.
        boolean[] reached = new boolean[1];
        control.setOnTouchListener((view, event) -> {
            reached[0] = true;
            // Returning false leaves the touch to the view's own handling, so clicks still fire.
            return false;
        });
        // The centre of the visible rect, which equals the control's bounds once the checks above
        // have passed.
        float x = shown.exactCenterX();
        float y = shown.exactCenterY();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 50 ms apart, dispatched at the root, so the window
        // decides which view receives the touch.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        control.setOnTouchListener(null);
        // Drains the main looper 500 ms ahead, so delayed click handling runs before the result is
        // checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(name + " is reached by a touch", reached[0]);
    }

    private static void collect(View view, List<View> drawn) {
        drawn.add(view);
        // A group is always listed itself; its children are listed only while the group is
        // visible.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), drawn);
            }
        }
    }

    private static boolean isWithin(View view, View control) {
        // Walks from the view up through its parents and stops where a parent is not a View, at
        // the root.
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at == control) {
                return true;
            }
        }
        return false;
    }

    private static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent found = null;
        // Drains every started Intent and keeps the last one for the given screen; the others are
        // discarded, so each start can be taken only once.
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null;
                next = shadowOf(from).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found = next;
            }
        }
        assertNotNull(screen.getSimpleName() + " started", found);
        return found;
    }
}
