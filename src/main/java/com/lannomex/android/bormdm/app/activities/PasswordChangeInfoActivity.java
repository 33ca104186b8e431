package com.lannomex.android.bormdm.app.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lannomex.android.bormdm.app.ManagementFactory;

import de.iotiq.android.gbs.R;

/**
 * Tells the user that the screen lock password must be changed; the button opens the system screen
 * for it (the parent profile's one when started with extra ParentProfileFlag).
 */
public class PasswordChangeInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change_info);

        final boolean parentProfile = getIntent().getBooleanExtra("ParentProfileFlag", false);
        Button changeButton = (Button) findViewById(R.id.changePasswordButton);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManagementFactory.getInstance().getScreenLockManager(PasswordChangeInfoActivity.this)
                        .openChangePasswordSettings(parentProfile);
                finish();
            }
        });
    }
}
