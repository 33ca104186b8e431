package com.lannomex.android.bormdm.app.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Periodic job scheduled by AppUtils.scheduleJobs: with a network present it runs the checks and
 * the queues through AvailabilityCheckerService.
 */
@TargetApi(21)
public class QueueJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        AvailabilityCheckerService.start(this);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
