/*
 * Tests the map screen, which centres on the device's fix, switches map type from a popup menu and
 * reports the position, and the calendar picker that returns a chosen date range. fix pushes a GPS
 * fix through the shadow location manager. The map is reached through getMapAsync, and the
 * calendar's day cells by walking its view tree for day numbers. No setUp is shared, so the
 * reporting test enrolls on its own and stops its server in finally.
 */
package com.lannomex.android.bormdm.app.basicmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lannomex.android.bormdm.app.TestEnrollment;
import com.lannomex.android.bormdm.app.activities.CalendarPickerViewActivity;
import com.lannomex.android.bormdm.app.activities.MapsActivity;
import com.lannomex.android.bormdm.app.management.log.LogWriter;
import com.squareup.timessquare.CalendarPickerView;

import de.iotiq.android.gbs.R;

import mdmserver.MdmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The map screen that reports the device's position, and the date range picker of the data usage screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAndCalendarTest {

    /**
     * Enables GPS and delivers one fresh 5 m fix at the given coordinates. Calling it again
     * replaces the position the screen sees.
     */
    private static void fix(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void mapShowsLocationChangesTypeAndReportsIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        MdmServer server = TestEnrollment.enroll(context);
        try {
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            fix(context, 52.52, 13.405);
            MapsActivity screen = Robolectric.buildActivity(MapsActivity.class, new Intent(context, MapsActivity.class)).setup().get();
            // myLocation being enabled and the camera sitting on the fix's latitude show that the
            // screen used the first fix.
            GoogleMap map = getMap(screen);
            assertTrue(map.isMyLocationEnabled());
            assertEquals(52.52, map.getCameraPosition().target.latitude, 1e-9);

            screen.findViewById(R.id.mapTypesButton).performClick();
            PopupMenu types = ShadowPopupMenu.getLatestPopupMenu();
            // Calls the menu's listener directly with the satellite item, as a tap on that entry
            // would.
            shadowOf(types).getOnMenuItemClickListener().onMenuItemClick(types.getMenu().findItem(R.id.map_type_satellite));
            assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

            fix(context, 52.53, 13.41);
            // Eleven seconds of main-looper time pass, so scheduled location work runs and the
            // newer fix is in place before the report.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
            screen.findViewById(R.id.reportLocationButton).performClick();
            assertEquals(screen.getString(R.string.location_success_message), ShadowToast.getTextOfLatestToast());
            // Reported in the event log that is uploaded (once rotated) to the server.
            String log = new String(Files.readAllBytes(new File(LogWriter.getInstance(context).getLogDir(), "lcbor").toPath()),
                    StandardCharsets.UTF_8);
            // The log must hold a location event with the second fix's latitude, 52.53, which
            // shows the report used the newer position.
            assertTrue(log, log.contains("\"type\":\"location\"") && log.contains("52.53"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void reportWithoutLocationFails() {
        Application context = RuntimeEnvironment.getApplication();
        // No permission is granted and no fix is simulated, so the report finds no position and
        // shows the failure toast.
        MapsActivity screen = Robolectric.buildActivity(MapsActivity.class, new Intent(context, MapsActivity.class)).setup().get();
        screen.findViewById(R.id.reportLocationButton).performClick();
        assertEquals(screen.getString(R.string.location_failed_message), ShadowToast.getTextOfLatestToast());
    }

    private static GoogleMap getMap(MapsActivity screen) {
        // A one-element array, because the lambda may only capture effectively final locals. This
        // returns the map only if the callback runs before getMapAsync returns.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    @Test
    public void dateRangeReturned() {
        Application context = RuntimeEnvironment.getApplication();
        CalendarPickerViewActivity picker = Robolectric.buildActivity(CalendarPickerViewActivity.class,
                new Intent(context, CalendarPickerViewActivity.class)).setup().get();
        CalendarPickerView calendar = picker.findViewById(R.id.calendar_view);
        // The calendar is laid out tall so that the month views holding yesterday and today are
        // created as children.
        calendar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, 480, 2400);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        // The first tap starts the range and the second ends it, after which the picker finishes
        // with RESULT_OK.
        cell(calendar, yesterday).performClick();
        cell(calendar, Calendar.getInstance()).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        @SuppressWarnings("unchecked")
        List<Date> range = (List<Date>) shadowOf(picker).getResultIntent().getSerializableExtra("selectedDate");
        assertEquals(2, range.size());
    }

    /** The day's cell of the month views on screen: the one holding its enabled number (the last one for today). */
    private static View cell(View view, Calendar day) {
        // The same day number appears in several month views, so the day of month alone can match
        // more than one cell.
        List<View> cells = new ArrayList<>();
        collect(view, String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cells);
        boolean today = day.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        // The matching text view sits inside the cell, so its parent is returned for the click.
        return (View) (today ? cells.get(cells.size() - 1) : cells.get(0)).getParent();
    }

    private static void collect(View view, String text, List<View> cells) {
        // Only enabled text views count, so disabled cells showing the same number are skipped.
        if (view instanceof TextView && view.isEnabled() && text.equals(((TextView) view).getText().toString())) {
            cells.add(view);
        }
        // Recurses depth-first in child order, so matches come out in layout order and
        // cells.get(0) is the earliest.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, cells);
            }
        }
    }
}
