package com.lannomex.android.bormdm.app.management.networkusage;

/**
 * Tab of NetworkDataUsageActivity: the traffic of the current user today.
 */
public class TodayUsageFragment extends MonthUsageFragment {

    @Override
    protected long getPeriodStart() {
        return todayStart().getTimeInMillis();
    }
}
