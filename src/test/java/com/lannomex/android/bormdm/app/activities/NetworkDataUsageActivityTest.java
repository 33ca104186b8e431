/*
 * Checks the sums on the data usage screen. counters sets the traffic counters, a refresh from the
 * menu makes the screen read them again, and list or pickRange open a tab and return its list. The
 * usage shown is the difference between the latest reading and the first one, split into wifi and
 * mobile rows.
 */
package com.lannomex.android.bormdm.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.iotiq.android.gbs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Date;

/**
 * Data usage screen: the traffic counted since the screen first read the counters, shown for this
 * month, today and a chosen range.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDataUsageActivityTest {

    /**
     * Milliseconds in one day, used to place the picked ranges.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * The shadow only has mobile and total counters, so wifi traffic is set as the part of the
     * total that is not mobile.
     */
    private static void counters(int wifiRx, int wifiTx, int mobileRx, int mobileTx) {
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(wifiRx + mobileRx);
        ShadowTrafficStats.setTotalTxBytes(wifiTx + mobileTx);
    }

    private static ListView list(NetworkDataUsageActivity activity, String tab, int listId) {
        activity.selectTab(tab);
        // Runs the pending tab transaction so the fragment and its view exist before the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(listId);
    }

    /** Sent and received of the data row at the position, as shown. */
    private static String shown(ListView list, int position) {
        // Builds the row straight from the adapter, so no layout pass is needed.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.sendData)).getText() + " / "
                + ((TextView) row.findViewById(R.id.receivedData)).getText();
    }

    private static ListView pickRange(NetworkDataUsageActivity activity, long start, long end) {
        ListView list = list(activity, "custom", R.id.networkUsageCustomListView);
        ShadowActivity shadow = shadowOf(activity);
        // The custom tab opens the calendar picker for a result. The start and end dates are then
        // sent back to the screen in selectedDate.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CalendarPickerViewActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<Date> dates = new ArrayList<>();
        dates.add(new Date(start));
        dates.add(new Date(end));
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectedDate", dates));
        return list;
    }

    @Test
    public void usageSinceTheFirstReadingIsShownPerPeriod() {
        counters(200, 150, 100, 50);
        NetworkDataUsageActivity activity = Robolectric.buildActivity(NetworkDataUsageActivity.class).setup().get();

        counters(500, 390, 400, 110);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        counters(500, 390, 500, 110);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        ListView month = list(activity, "month", R.id.periodUsageListView);
        assertEquals(4, month.getAdapter().getCount());
        // Row 1 is wifi. Sent is 390 - 150 = 240 and received is 500 - 200 = 300, both measured
        // from the first reading.
        assertEquals("240 B / 300 B", shown(month, 1));
        // Row 3 is mobile. Sent is 110 - 50 = 60 and received is 500 - 100 = 400, which comes from
        // the latest reading and not the middle one's 400 - 100 = 300.
        assertEquals("60 B / 400 B", shown(month, 3));
        assertEquals("60 B / 400 B", shown(list(activity, "today", R.id.periodUsageListView), 3));

        long now = System.currentTimeMillis();
        ListView range = pickRange(activity, now - DAY, now);
        // A range covering the last day shows the same wifi totals.
        assertEquals("240 B / 300 B", shown(range, 1));
    }

    @Test
    public void wifiUsageWithoutMobileTrafficIsCounted() {
        counters(200, 150, 100, 50);
        NetworkDataUsageActivity activity = Robolectric.buildActivity(NetworkDataUsageActivity.class).setup().get();

        counters(500, 390, 100, 50);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        counters(600, 400, 100, 50);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);

        // Only wifi moved. Sent is 400 - 150 = 250 and received is 600 - 200 = 400.
        assertEquals("250 B / 400 B", shown(list(activity, "today", R.id.periodUsageListView), 1));
    }

    @Test
    public void rangeWithoutTrafficShowsNoUsage() {
        NetworkDataUsageActivity activity = Robolectric.buildActivity(NetworkDataUsageActivity.class).setup().get();
        long now = System.currentTimeMillis();
        // A range from 400 to 390 days back lies before any reading. It yields no rows and shows
        // the no-data view.
        ListView range = pickRange(activity, now - 400 * DAY, now - 390 * DAY);
        assertEquals(0, range.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataUsage).getVisibility());
    }
}
