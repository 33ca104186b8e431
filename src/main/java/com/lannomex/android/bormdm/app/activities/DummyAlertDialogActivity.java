package com.lannomex.android.bormdm.app.activities;

import android.app.Activity;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.ManagementFactory;
import com.lannomex.android.bormdm.app.management.app.AppPolicyManager;

/**
 * Empty, translucent host for an alert started from the background (AppPolicyManager
 * startDummyActivity). Type 0 is the agent update alert with the extra url. The activity closes
 * when its window gets the focus back, i.e. once the dialog is gone.
 */
public class DummyAlertDialogActivity extends Activity {

    private boolean dialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("type", -1);
        String url = getIntent().getStringExtra("url");
        if (type == 0) {
            AppPolicyManager appPolicyManager = ManagementFactory.getInstance().getUpdateReminderManager(this);
            appPolicyManager.showUpdateDialog(url != null ? url : "");
            dialogShown = true;
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && dialogShown) {
            finish();
        }
    }
}
