/*
 * Final screen of work-profile setup. On a fresh start it enables the managed profile for this
 * app's admin component, then shows a button that opens EnrollmentActivity and closes this screen.
 */
package com.lannomex.android.bormdm.app;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lannomex.android.bormdm.app.activities.EnrollmentActivity;

import de.iotiq.android.gbs.R;

public class ProfileManagementFinalActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is null only on a fresh start, so enabling runs once and not again
        // when the activity is recreated, for example on rotation.
        if(savedInstanceState == null)
            enableWorkProfile();
        setContentView(R.layout.activity_profile_management_final);
        final ProfileManagementFinalActivity activity = this;
        Button startManagement = (Button) findViewById(R.id.beginWorkProfileSessionButton);
        startManagement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent enrollmentActivity = new Intent(activity, EnrollmentActivity.class);
                // NEW_TASK with SINGLE_TOP reuses an EnrollmentActivity already on top instead of
                // stacking another.
                enrollmentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(enrollmentActivity);
                // Finishing removes this screen so Back from enrollment does not return to it.
                finish();
            }
        });
    }

    private void enableWorkProfile() {
        // Get device policy service
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Get device admin component name
        ComponentName mAdminComponentName = MdmDeviceAdmin.getComponentName(this);
        // setProfileEnabled exists only from API 21 (Lollipop); on older versions the step is
        // skipped.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // enable profile only in version 21 and above
            devicePolicyManager.setProfileEnabled(mAdminComponentName);
        }
    }
}
