/*
 * Marks the device as the parent of a work profile in preferences, stops the sync display, shows a
 * final screen, sends AlwaysRunningService a stop request, and then closes itself and its task.
 */
package com.lannomex.android.bormdm.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.services.AlwaysRunningService;

import de.iotiq.android.gbs.R;

public class ActivityParentPmFinal extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PrefManager(this).setParentOfWorkProfile(true);

        new AndroidHelper(this).stopShowingSync();
        setContentView(R.layout.activity_parent_pm_final);

        // The service receives the "stop_service" action as a start command, sent through
        // AppUtils.startServiceCompat.
        Intent intent=new Intent(this, AlwaysRunningService.class);
        intent.setAction("stop_service");
        AppUtils.startServiceCompat(this, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        } else {
            finish();
        }
    }
}
