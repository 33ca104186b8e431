package com.lannomex.android.bormdm.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.lannomex.android.bormdm.app.AppLogger;

import de.iotiq.android.gbs.R;

/**
 * Shown by LocationAdministrator.openGpsSettings when location is off: the button opens the
 * location settings.
 */
public class GpsInfoActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_info);
        setTitle(R.string.gps_info_notification_title);

        Button openSettingsButton = (Button) findViewById(R.id.openGpsSettingsButton);
        openSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLogger.error("GpsInfoActivity", "ActivityNotFoundException while starting gps settings: " + e.getMessage());
                }
                finish();
            }
        });
    }
}
