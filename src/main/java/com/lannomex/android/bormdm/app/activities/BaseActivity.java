package com.lannomex.android.bormdm.app.activities;

import android.support.v7.app.AppCompatActivity;

import com.lannomex.android.bormdm.app.BorSecureApp;

/**
 * Base of the app's screens. While resumed, the screen is BorSecureApp's current activity, which
 * PolicyManager.refreshVisibleActivity redraws.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if (getApplication() instanceof BorSecureApp) {
            ((BorSecureApp) getApplication()).setCurrentActivity(this);
        }
    }

    @Override
    protected void onPause() {
        if (getApplication() instanceof BorSecureApp) {
            BorSecureApp app = (BorSecureApp) getApplication();
            if (app.getCurrentActivity() == this) {
                app.setCurrentActivity(null);
            }
        }
        super.onPause();
    }
}
