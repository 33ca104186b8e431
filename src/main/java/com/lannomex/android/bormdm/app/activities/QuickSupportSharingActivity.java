/*
 * Bridges a quick support request to the system screen capture consent dialog. onCreate launches
 * the consent intent once. onActivityResult forwards a granted result, together with every extra
 * of the launching intent, to ScreenShareService under the start action. It then finishes whether
 * consent was given or not; the activity has no layout of its own.
 */
package com.lannomex.android.bormdm.app.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.lannomex.android.bormdm.app.AppLogger;
import com.lannomex.android.bormdm.app.quicksupport.ScreenShareService;

/**
 * Asks the user for screen capture consent for a quick support session (started by
 * DeviceFeatureManager.setScreenSharing with the session params extra). On consent it starts
 * ScreenShareService with the params and the MediaProjection result, then closes.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QuickSupportSharingActivity extends Activity {

    private static final String TAG = "QuickSupportSharing";
    /**
     * Only this request code is handled; onActivityResult ignores results for any other code.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 1;

    /**
     * The action set on the service intent; the two keys below carry the consent result code and
     * data to the service.
     */
    public static final String ACTION_START_SCREEN_SHARING = "com.lannomex.android.bormdm.app.START_SCREEN_SHARING";
    public static final String EXTRA_RESULT_CODE = "com.lannomex.android.bormdm.app.screen_capture_result_code";
    public static final String EXTRA_RESULT_DATA = "com.lannomex.android.bormdm.app.screen_capture_result_data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, the consent request from the first instance is already pending and its
        // result still arrives in onActivityResult, so launching it again would show a second
        // dialog.
        if (savedInstanceState != null) {
            return;
        }
        // MediaProjection exists only from Lollipop on; older systems just close the activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
            return;
        }
        MediaProjectionManager projectionManager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } catch (ActivityNotFoundException e) {
            AppLogger.error(TAG, "Screen capture is not available: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            // Both the OK code and the data intent are needed to start a projection; a denial or
            // missing data only logs a warning.
            if (resultCode == RESULT_OK && data != null) {
                Intent serviceIntent = new Intent(this, ScreenShareService.class);
                serviceIntent.setAction(ACTION_START_SCREEN_SHARING);
                // Carries the session params extra over unchanged.
                serviceIntent.putExtras(getIntent());
                serviceIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
                serviceIntent.putExtra(EXTRA_RESULT_DATA, data);
                startService(serviceIntent);
            } else {
                AppLogger.warn(TAG, "Screen capture was not allowed");
            }
            // Finishes on both branches, so the activity does not stay on screen after the dialog.
            finish();
        }
    }
}
