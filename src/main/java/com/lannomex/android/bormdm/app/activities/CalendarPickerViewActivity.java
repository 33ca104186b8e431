/*
 * Shows a date-range picker bounded by the data-usage tracking start and returns the chosen range
 * to the caller once the range is complete.
 */
package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.PrefManager;
import com.lannomex.android.bormdm.app.management.networkusage.DataUsageManager;
import com.squareup.timessquare.CalendarPickerView;

import de.iotiq.android.gbs.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity to show date selector "CalendarPicker"
 */
public class CalendarPickerViewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_picker_view);

        Calendar nextYear = Calendar.getInstance();
        // Despite its name this holds tomorrow, the upper bound of the picker.
        nextYear.add(Calendar.DAY_OF_MONTH, 1);

        final CalendarPickerView calendarView = (CalendarPickerView) findViewById(R.id.calendar_view);

        DataUsageManager dataUsageManager = new DataUsageManager(getApplicationContext());
        PrefManager settings = new PrefManager(getApplicationContext());
        long trackStartDate = dataUsageManager.getTrackStartDate(settings.getUserName());
        // A start date of 0 means no tracking start is stored, so the range begins from now
        // instead.
        if (trackStartDate == 0) {
            trackStartDate = Calendar.getInstance().getTimeInMillis();
        }

        Calendar lastMonth = Calendar.getInstance();
        lastMonth.setTimeInMillis(trackStartDate);
        // The lower bound is one day before the tracking start; e.g. a start on the 10th lets the
        // user pick from the 9th.
        lastMonth.add(Calendar.DAY_OF_MONTH, -1);

        calendarView.init(lastMonth.getTime(), nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE);
        calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                List<Date> selectedDate = calendarView.getSelectedDates();
                // In range mode the first tap selects one date, so two or more dates mean the
                // second tap closed the range; the list then goes back under "selectedDate" with
                // RESULT_OK and the screen closes.
                if (selectedDate.size() >= 2) {
                    Intent backIntent = new Intent();
                    backIntent.putExtra("selectedDate", (Serializable)selectedDate);
                    setResult(Activity.RESULT_OK, backIntent);
                    finish();
                }
            }

            @Override
            public void onDateUnselected(Date date) {

            }
        });
    }
}
