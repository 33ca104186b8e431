/*
 * Drives the customer list screen, and the map and form for adding a customer, against an enrolled
 * test server and a simulated GPS fix. setUp enrolls, grants fine location and feeds a fix at
 * LAT/LON, which gives distances and the location query a known origin. The customer helper stores
 * locations on the server before a screen loads them. Screens are built with Robolectric and
 * waited on through the swipe container's refreshing flag, or through finishing. Results are
 * passed between them by hand with receiveResult, because the test host does not deliver them.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.location.Location;
import android.provider.Settings;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.AddNewCustomerActivity;
import com.lannomex.android.bormdm.app.activities.AddNewCustomerMapActivity;
import com.lannomex.android.bormdm.app.activities.BasicCustomerListActivity;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The customer list the dashboard opens for check-in, filled from the server, and a new customer added from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {

    /**
     * The origin of every distance in these tests, because the simulated fix sits exactly here.
     */
    private static final double LAT = 41.0082;
    private static final double LON = 28.9784;

    private Application context;
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestEnrollment.enroll(context);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        // A current, accurate fix with the GPS provider enabled, so the screens have a position to
        // measure from and to put in their queries.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stores one customer on the server with a fixed radius of 100. The list only sees it on its
     * next load, so call this before opening or refreshing the screen.
     */
    private void customer(String id, String name, double latitude, double longitude) {
        JsonObject customer = new JsonObject();
        customer.addProperty("_id", id);
        customer.addProperty("locationName", name);
        customer.addProperty("latitude", latitude);
        customer.addProperty("longitude", longitude);
        customer.addProperty("radius", 100);
        server.addCustomer(customer);
    }

    /** Opened as the dashboard's check-in button opens it. */
    private ActivityController<BasicCustomerListActivity> openForCheckIn() throws InterruptedException {
        // requestCode 1 puts the list in check-in mode, where the action button returns the chosen
        // customer. setup takes the activity through create, start and resume, and that starts the
        // first load.
        ActivityController<BasicCustomerListActivity> controller = Robolectric.buildActivity(BasicCustomerListActivity.class,
                new Intent(context, BasicCustomerListActivity.class).putExtra("requestCode", 1)).setup();
        SwipeRefreshLayout swipe = controller.get().findViewById(R.id.swipeContainer);
        // The load finishes asynchronously. Waiting until the spinner it sets has cleared means
        // the server's rows are in the adapter before anything reads them.
        TestEnrollment.idleUntil(() -> !swipe.isRefreshing());
        return controller;
    }

    /**
     * RecyclerView creates row views only on layout. Measuring and laying it out at a fixed
     * 480x800 makes the rows its children in top-to-bottom order, so getChildAt(0) is the first
     * row.
     */
    private RecyclerView rows(Activity list) {
        RecyclerView rows = list.findViewById(R.id.jobsRecyclerView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        return rows;
    }

    /**
     * Reads the text of one view inside the row at the given child position. The list must be laid
     * out first, as rows does, or getChildAt returns null.
     */
    private String row(RecyclerView rows, int position, int view) {
        return ((TextView) rows.getChildAt(position).findViewById(view)).getText().toString();
    }

    /**
     * Lays the list out again first, because a reload may have replaced its rows since the last
     * layout.
     */
    private void tap(RecyclerView rows, int position) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        View row = rows.getChildAt(position);
        // The row's centre in the list's coordinates: a row at left 0 that is 480 wide gives x =
        // 240.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, sent through the list as a finger tap
        // would be.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void customersByDistanceAndNearOneChosenForCheckIn() throws Exception {
        // 0.05 degrees of latitude is several kilometres north and 0.002 is a few hundred metres,
        // so the near customer must come first even though it is added second.
        customer("far", "Far Ltd", LAT + 0.05, LON);
        customer("near", "Near Co", LAT + 0.002, LON);
        BasicCustomerListActivity list = openForCheckIn().get();

        MdmServer.Received get = server.last("GET", "/locations");
        // The list asks the server for customers around the device's fix, with both coordinates in
        // the query.
        assertEquals("latitude=" + LAT + "&longitude=" + LON, get.query);
        RecyclerView rows = rows(list);
        assertEquals(2, rows.getChildCount());
        assertEquals("Near Co", row(rows, 0, R.id.locationName));
        // A distance under a kilometre is shown in whole metres with an "m" suffix, and the far
        // one in kilometres.
        assertEquals("122m", row(rows, 0, R.id.distanceStr));
        assertEquals("Far Ltd", row(rows, 1, R.id.locationName));
        assertTrue(row(rows, 1, R.id.distanceStr).endsWith("km"));
        // The action button stays hidden until a customer close enough has been chosen.
        assertEquals(View.GONE, list.findViewById(R.id.fab).getVisibility());

        // Tapping the far customer is refused with a toast, and the button stays hidden.
        tap(rows, 1);
        assertEquals(list.getString(R.string.job_is_too_far), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.fab).getVisibility());

        tap(rows, 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.fab).getVisibility());
        list.findViewById(R.id.fab).performClick();
        // In check-in mode the button finishes the list with RESULT_OK and puts the chosen
        // customer, as JSON, in the selectedCustomer extra.
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        JsonObject chosen = JsonParser.parseString(shadowOf(list).getResultIntent().getStringExtra("selectedCustomer")).getAsJsonObject();
        assertEquals("near", chosen.get("_id").getAsString());
    }

    @Test
    public void myJobsMapButtonShowsTheChosenCustomersPlace() throws Exception {
        customer("near", "Near Co", LAT + 0.002, LON);
        // as the dashboard's my-jobs button opens it
        BasicCustomerListActivity list = Robolectric.buildActivity(BasicCustomerListActivity.class,
                new Intent(context, BasicCustomerListActivity.class).putExtra("requestCode", 2)).setup().get();
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeContainer);
        TestEnrollment.idleUntil(() -> !swipe.isRefreshing());

        // In my-jobs mode (requestCode 2) the action button returns no result. It starts a geo
        // intent with the chosen customer's coordinates, labelled with its name, URL-encoded.
        tap(rows(list), 0);
        list.findViewById(R.id.fab).performClick();
        assertEquals("geo:41.010201,28.978399?q=41.010201,28.978399(Near%20Co)",
                shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void emptyListShowsEmptyViewAndSwipeLoadsAgain() throws Exception {
        BasicCustomerListActivity list = openForCheckIn().get();
        // With no customers on the server, the empty view shows in place of rows.
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_result_view).getVisibility());

        customer("new", "New One", LAT + 0.002, LON);
        // The pull gesture ends in an animation that the test host does not draw; its end hands on to the listener
        // the screen set, as here.
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeContainer);
        // mListener is private in SwipeRefreshLayout, so reflection is how the test reaches the
        // listener the screen registered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting refreshing first puts the view in the gesture's state, so the waits below see
        // the spinner clear when the load ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The empty view hides only once the reloaded data holds the new customer.
        TestEnrollment.idleUntil(() -> list.findViewById(R.id.empty_result_view).getVisibility() == View.GONE);

        assertEquals(View.GONE, list.findViewById(R.id.empty_result_view).getVisibility());
        assertEquals("New One", row(rows(list), 0, R.id.locationName));

        // A customer added on the server shows, nearest first, after the next pull.
        customer("nearest", "Nearest", LAT, LON);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestEnrollment.idleUntil(() -> !swipe.isRefreshing());
        RecyclerView rows = rows(list);
        // Nearest sits at the fix itself, distance zero, so after the pull it moves above New One.
        assertEquals("Nearest", row(rows, 0, R.id.locationName));
        assertEquals("New One", row(rows, 1, R.id.locationName));
    }

    @Test
    public void newCustomerPickedOnMapIsSentAndSelected() throws Exception {
        ActivityController<BasicCustomerListActivity> controller = openForCheckIn();
        BasicCustomerListActivity list = controller.get();
        // The add button starts the map screen. The captured intent is then built into a real
        // activity here, because the test host does not start it.
        list.findViewById(R.id.addNewCustomerBtn).performClick();
        Intent mapIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(AddNewCustomerMapActivity.class.getName(), mapIntent.getComponent().getClassName());

        ActivityController<AddNewCustomerMapActivity> mapController = Robolectric.buildActivity(AddNewCustomerMapActivity.class, mapIntent).setup();
        AddNewCustomerMapActivity map = mapController.get();
        // The send button stays hidden until a place is picked on the map.
        assertEquals(View.GONE, map.findViewById(R.id.sendDetailBtn).getVisibility());
        // A click on the map fragment's view picks the place, after which the send button shows.
        map.getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.sendDetailBtn).getVisibility());
        map.findViewById(R.id.sendDetailBtn).performClick();
        Intent formIntent = shadowOf(map).getNextStartedActivity();
        assertEquals(AddNewCustomerActivity.class.getName(), formIntent.getComponent().getClassName());

        // The form is built from the intent the map screen produced, so it carries the picked
        // coordinates.
        AddNewCustomerActivity form = Robolectric.buildActivity(AddNewCustomerActivity.class, formIntent).setup().get();
        ((EditText) form.findViewById(R.id.customerName)).setText("Corner Shop");
        ((EditText) form.findViewById(R.id.customerAddress)).setText("Main St 1");
        form.findViewById(R.id.saveButton).performClick();
        // The form finishes only after the server has answered, so waiting for that ensures the
        // POST has been recorded.
        TestEnrollment.idleUntil(form::isFinishing);

        JsonObject sent = server.last("POST", "/locations").json();
        assertEquals("Corner Shop", sent.get("locationName").getAsString());
        // The sent coordinates come from the map pick and match the simulated fix to within 1e-4
        // degrees, which is roughly ten metres.
        assertEquals(LAT, sent.get("latitude").getAsDouble(), 1e-4);
        assertEquals(LON, sent.get("longitude").getAsDouble(), 1e-4);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Results are passed back by hand. The form's OK result finishes the map, and the map's
        // result is then given to the list.
        shadowOf(map).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(map.isFinishing());
        shadowOf(list).receiveResult(mapIntent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeContainer);
        // On that result the list reloads and selects the new customer, which shows the action
        // button.
        TestEnrollment.idleUntil(() -> list.findViewById(R.id.fab).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, list.findViewById(R.id.fab).getVisibility());
        list.findViewById(R.id.fab).performClick();
        String chosen = shadowOf(list).getResultIntent().getStringExtra("selectedCustomer");
        // The returned customer is the one just created, found by its name.
        assertTrue(chosen, chosen.contains("Corner Shop"));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        // Builds the form directly from an intent with the extras the map passes, without going
        // through the list or the map.
        Intent intent = new Intent(context, AddNewCustomerActivity.class)
                .putExtra("NewCustomerName", "").putExtra("NewCustomerAddress", "")
                .putExtra("NewCustomerLatitude", LAT).putExtra(" NewCustomerLongitude", LON);
        AddNewCustomerActivity form = Robolectric.buildActivity(AddNewCustomerActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.customerName)).setText("   ");
        // A name made only of spaces counts as empty. A toast warns and the form stays open.
        form.findViewById(R.id.saveButton).performClick();

        assertEquals(form.getString(R.string.customer_name_warn_text), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // The condition never holds, so the wait runs its full length and gives any send that was
        // wrongly started time to reach the server before the check below.
        TestEnrollment.idleUntil(() -> false);
        assertEquals(null, server.last("POST", "/locations"));
    }

    @Test
    public void serverFailureCancelsFormMapAndList() throws Exception {
        ActivityController<BasicCustomerListActivity> controller = openForCheckIn();
        BasicCustomerListActivity list = controller.get();
        // The server is stopped after the list has loaded, so only the form's send fails.
        server.stop();
        Intent intent = new Intent(context, AddNewCustomerActivity.class)
                .putExtra("NewCustomerName", "Kiosk").putExtra("NewCustomerAddress", "")
                .putExtra("NewCustomerLatitude", LAT).putExtra(" NewCustomerLongitude", LON);
        AddNewCustomerActivity form = Robolectric.buildActivity(AddNewCustomerActivity.class, intent).setup().get();
        form.findViewById(R.id.saveButton).performClick();
        // The form still finishes when the send fails, with RESULT_CANCELED and an error toast.
        TestEnrollment.idleUntil(form::isFinishing);

        assertEquals(form.getString(R.string.customer_response_error_text), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        list.findViewById(R.id.addNewCustomerBtn).performClick();
        // A canceled result from the map screen also finishes the list as canceled, so the failure
        // reaches whoever opened the list.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    @Test
    public void mapWithGpsOffOffersLocationSettingsAndCloses() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the map screen shows a dialog as soon as it is set up.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AddNewCustomerMapActivity map = Robolectric.buildActivity(AddNewCustomerMapActivity.class,
                new Intent(context, AddNewCustomerMapActivity.class)).setup().get();
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button starts the location settings screen, and the map screen finishes
        // after that.
        gpsOff.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        TestEnrollment.idleUntil(map::isFinishing);
        assertTrue(map.isFinishing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutLocationPermissionListAsksForIt() throws Exception {
        // With fine location denied, the list must not load anything.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(BasicCustomerListActivity.class,
                new Intent(context, BasicCustomerListActivity.class).putExtra("requestCode", 1)).setup();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Instead of loading, the list posts a notification under id 77, and no GET reaches the
        // server.
        assertNotNull(shadowOf(notifications).getNotification(77));
        assertNull(server.last("GET", "/locations"));
    }
}
